package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The files that go with a chat: a picked picture is copied into the app's cache, where it waits
 * to be sent (AttachmentCache).
 */
public final class AttachmentFiles {

	/** A file to send with a chat: its type ("image") and path. */
	public static final class Attachment implements Serializable {
		public final String type;
		public final String path;

		public Attachment(String type, String path) {
			this.type = type;
			this.path = path;
		}
	}

	/** Copies the picture at the Uri, as a picker hands it back, into the cache. */
	public static Attachment copyImage(Context context, Uri uri) throws IOException {
		// The file name is always the same, so each copy overwrites the previous picture. Only one
		// attachment file exists at a time.
		File file = new File(context.getCacheDir(), "attachment");
		InputStream in = context.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop. With a non-empty
			// buffer it never returns 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		// The type is always "image", whatever the Uri held.
		return new Attachment("image", file.getPath());
	}
}
