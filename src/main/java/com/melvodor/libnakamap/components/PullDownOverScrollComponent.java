/*
 * Inflates the pull-down over-scroll layout into itself and looks up its update TextView once in
 * the constructor, so callers can set the status text directly through the getter.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

public class PullDownOverScrollComponent extends FrameLayout {

    private final TextView updateView;

    public PullDownOverScrollComponent(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the layout to this frame makes its views children of this component, so the
        // findViewById call below can reach them.
        inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_pull_down_over_scroll_component"), this);
        updateView = (TextView) findViewById(ResourceLookup.getResourceId("id", "lobi_pull_down_over_scroll_update"));
    }

    public TextView getUpdateTextView() {
        return updateView;
    }
}
