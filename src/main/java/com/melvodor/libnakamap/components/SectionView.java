package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A section's header: the layout gives it its title (lobi_section_view_text) and the image of its
 * action (lobi_section_view_sub_image).
 */
public class SectionView extends LinearLayout {

    /**
     * Adds nothing of its own; the layout supplies the title and the image.
     */
    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
