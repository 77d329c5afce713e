/*
 * Builds a frame with a centred label that fills it and, stacked over the label, a centre-cropped
 * thumbnail that starts hidden. Callers set the bitmap and show the thumbnail, and hidePicture
 * both clears and hides it.
 */
package com.melvodor.libnakamap.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * The chat box's picture button: its word, or the thumbnail of the picture that waits to be sent.
 */
public class ChatEditPictureButton extends FrameLayout {
    private final ImageView picture;

    public ChatEditPictureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText(ResourceLookup.getId("string", "lobi_chat_picture"));
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getResources().getColor(ResourceLookup.getId("color", "lobi_white")));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the label, so the picture is drawn on top and covers the word while it is
        // visible.
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hidePicture();
    }

    public void setImageBitmap(Bitmap bitmap) {
        picture.setImageBitmap(bitmap);
    }

    public void showPicture() {
        picture.setVisibility(VISIBLE);
    }

    public void hidePicture() {
        // The bitmap is cleared as well as hidden, so the view keeps no image after hiding and the
        // next showPicture needs a new setImageBitmap first.
        picture.setImageBitmap(null);
        picture.setVisibility(GONE);
    }
}
