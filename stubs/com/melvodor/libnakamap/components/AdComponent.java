/*
 * Stand-in for the community part's ad slot: the ad service behind it is not rebuilt here (no ad
 * call of its own appears in the code), so the slot takes its page's id and stays empty.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdComponent extends FrameLayout {

    public AdComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageId(String pageId) {
    }

    /** No ad comes: the slot is hidden. */
    public void load() {
        setVisibility(GONE);
    }
}
