package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A topic's tile: its title over its groups' icons. The tile itself takes the taps.
 */
public class GroupWrapper extends LinearLayout {
    private final TextView title;

    public GroupWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        addView(title);
    }

    /** Shows an icon for each URL, in place of the icons shown before. */
    public void setData(List<String> icons) {
        // The title stays at index 0 and every icon after it goes. With no icons, only the title
        // is left. icons must not be null.
        removeViews(1, getChildCount() - 1);
        for (String url : icons) {
            ImageLoaderView icon = new ImageLoaderView(getContext());
            icon.loadImage(url);
            addView(icon);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * The tile itself is returned, since the tile takes the taps.
     */
    public View getBase() {
        return this;
    }
}
