package com.melvodor.libnakamap.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.ChatReferValue;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * A row under a chat that shows what the chat refers to: its title over its description; tapped,
 * one with app-link data sends it to the game.
 */
public class ChatReferLayout extends LinearLayout {
    private final TextView title;
    private final TextView description;

    public ChatReferLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(ResourceLookup.getId("color", "lobi_chat_refer"));
        // The same padding goes on all four sides.
        int padding = getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_padding_low"));
        setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(getResources().getColor(ResourceLookup.getId("color", "lobi_black")));
        description = new TextView(context);
        description.setTextColor(getResources().getColor(ResourceLookup.getId("color", "lobi_gray")));
        addView(title);
        addView(description);
    }

    /**
     * Called for each refer shown. Title, description and listener are all replaced, so nothing
     * stays from an earlier refer.
     */
    public void setChatRefer(final ChatReferValue refer) {
        title.setText(refer.getTitle());
        description.setText(refer.getDescription());
        // A refer with app-link data hands it to the game when tapped (NakamapSDKApplication receives it).
        setOnClickListener(refer.getAppLinkData() == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                NakamapBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("app_link_clicked").putExtra("app_link_data", refer.getAppLinkData()));
            }
        });
    }
}
