package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The search field of a screen: one UIEditText, which a layout gives as its child.
 */
public class SearchBox extends FrameLayout {

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first child must be a UIEditText or the cast throws; with no child this gives null.
     */
    public UIEditText getEditText() {
        return (UIEditText) getChildAt(0);
    }
}
