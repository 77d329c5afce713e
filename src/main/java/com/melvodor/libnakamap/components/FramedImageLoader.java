/*
 * Shows an ImageLoaderView inside a frame whose gray background shows around it as a border.
 * loadImage, setImage and setUrl all pass the URL to the inner view.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.ResourceLookup;

/** An ImageLoaderView in a frame. */
public class FramedImageLoader extends FrameLayout {
    private final ImageLoaderView imageLoaderView;

    public FramedImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(ResourceLookup.getResourceId("color", "lobi_gray"));
        // One pixel of padding on each side leaves a one-pixel gray border visible around the
        // image.
        setPadding(1, 1, 1, 1);
        imageLoaderView = new ImageLoaderView(context);
        // MATCH_PARENT makes the image fill everything inside the padding.
        addView(imageLoaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageLoaderView getImageLoaderView() {
        return imageLoaderView;
    }

    public void loadImage(String url) {
        imageLoaderView.loadImage(url);
    }

    public void setImage(String url) {
        loadImage(url);
    }

    public void setUrl(String url) {
        loadImage(url);
    }
}
