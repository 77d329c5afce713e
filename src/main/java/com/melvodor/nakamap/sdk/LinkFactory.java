package com.melvodor.nakamap.sdk;

import android.os.Bundle;

import com.melvodor.libnakamap.components.CustomTextView;

/** Listeners for the links tapped in a text. */
public final class LinkFactory {

	/** A tapped link opens the path's screen with the link ("url") and the title ("title"). */
	public static CustomTextView.OnTextLinkClickedListener createListener(final String path, final String title) {
		return new CustomTextView.OnTextLinkClickedListener() {
			@Override
			public void onTextLinkClicked(String url) {
				Bundle args = new Bundle();
				args.putString("path", path);
				args.putString("url", url);
				args.putString("title", title);
				Navigator.open(args);
			}
		};
	}
}
