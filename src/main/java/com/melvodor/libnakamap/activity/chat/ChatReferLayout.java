package com.melvodor.libnakamap.activity.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.value.ChatReferValue;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * A row under a chat that shows what the chat refers to: its title over its description.
 */
public class ChatReferLayout extends LinearLayout {
    private final TextView title;
    private final TextView description;

    public ChatReferLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(ResourceLookup.getId("color", "lobi_chat_refer"));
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

    public void setChatRefer(ChatReferValue refer) {
        title.setText(refer.getTitle());
        description.setText(refer.getDescription());
    }
}
