package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a taken or picked picture ready to upload: at most size pixels wide (and, for an
 * otherBound above 0, its height cropped to that around its middle), written as a JPEG file.
 */
public final class ImageCropper {

	/** The file to upload; null when the picture couldn't be read or written. */
	public static final class CropResult {
		public final File file;

		CropResult(File file) {
			this.file = file;
		}
	}

	/** The camera's picture, which it wrote to imageUri. */
	public static CropResult cropCameraImage(Activity activity, Intent data, Uri imageUri, int size, int otherBound) {
		// data is not read; the camera wrote its picture to imageUri.
		return crop(activity, imageUri, size, otherBound);
	}

	/** The picture that the gallery handed back. */
	public static CropResult cropGalleryImage(Activity activity, Intent data, int size, int otherBound) {
		// No intent or no uri gives a CropResult with a null file.
		return crop(activity, data == null ? null : data.getData(), size, otherBound);
	}

	private static CropResult crop(Activity activity, Uri uri, int size, int otherBound) {
		if (uri == null) {
			return new CropResult(null);
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Bounds only: this fills outWidth without making a bitmap, and the sample size needs
			// that width.
			decode(activity, uri, options);
			options.inJustDecodeBounds = false;
			// size must be above 0. Example: 3000 wide with size 640 gives 4, decoding about 750
			// wide, which is then scaled to 640.
			options.inSampleSize = Math.max(1, options.outWidth / size);
			Bitmap bitmap = decode(activity, uri, options);
			if (bitmap == null) {
				return new CropResult(null);
			}
			// Only a file uri has a path to read the orientation from.
			if ("file".equals(uri.getScheme())) {
				bitmap = BitmapUtil.fixOrientation(uri.getPath(), bitmap);
			}
			if (bitmap.getWidth() > size) {
				bitmap = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(), true);
			}
			if (otherBound > 0 && bitmap.getHeight() > otherBound) {
				// Keeps the middle: a height of 900 with otherBound 640 crops from y 130.
				bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - otherBound) / 2, bitmap.getWidth(), otherBound);
			}
			// The file name is the same on every call, so each call overwrites the last file.
			File file = new File(activity.getCacheDir(), "profile_upload.jpg");
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return new CropResult(file);
		} catch (IOException e) {
			// Only an IOException gives a null file; other exceptions reach the caller.
			return new CropResult(null);
		}
	}

	private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
