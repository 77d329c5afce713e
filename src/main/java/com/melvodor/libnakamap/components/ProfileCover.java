/*
 * Inflates lobi_profile_cover into this vertical layout and looks up its views by id on every
 * call. That layout must therefore hold each id used here, with the matching view type.
 * setContentLayout puts a caller's layout into the content area, and getContentView returns null
 * until setContentLayout has been called.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * A profile's top (lobi_profile_cover): the cover picture (lobi_profile_container_image_area), the
 * icon (lobi_profile_cover_icon_area), each with its change mark, and a content layout below them.
 */
public class ProfileCover extends LinearLayout {
    private View contentView;

    public ProfileCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(ResourceLookup.getResourceId("layout", "lobi_profile_cover"), this);
    }

    /**
     * Clearing the area first means a repeated call replaces the earlier content rather than
     * stacking a second copy. The layout is inflated with attachToRoot false and then added, so it
     * takes the area's layout params and the kept reference is the inflated root itself.
     */
    public void setContentLayout(int layoutRes) {
        ViewGroup content = (ViewGroup) findViewById(ResourceLookup.getResourceId("id", "lobi_profile_cover_content"));
        content.removeAllViews();
        contentView = LayoutInflater.from(getContext()).inflate(layoutRes, content, false);
        content.addView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The view with this id must be an ImageLoaderView; any other type makes this cast throw a
     * ClassCastException.
     */
    public void setCoverImage(String url) {
        ((ImageLoaderView) findViewById(ResourceLookup.getResourceId("id", "lobi_profile_cover_image"))).loadImage(url);
    }

    /**
     * Here the icon view must be a FramedImageLoader, so its gray frame surrounds the loaded icon.
     */
    public void setIconImage(String url) {
        ((FramedImageLoader) findViewById(ResourceLookup.getResourceId("id", "lobi_profile_cover_icon"))).loadImage(url);
    }

    /**
     * Hiding uses GONE, so the change mark also gives up its space in the layout.
     */
    public void setIconChangeButtonVisible(boolean visible) {
        findViewById(ResourceLookup.getResourceId("id", "lobi_profile_cover_icon_change")).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCoverChangeButtonVisible(boolean visible) {
        findViewById(ResourceLookup.getResourceId("id", "lobi_profile_cover_image_change")).setVisibility(visible ? VISIBLE : GONE);
    }
}
