package com.melvodor.libnakamap.activity.chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.nakamap.sdk.ChatListAdapter;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * A reply's preview under its chat, drawn into the views of a ReplyViewHolder; the row makes a new
 * one each time it binds. The preview shows the reply's writer and text, neither the chat's own
 * text (text) nor whose chat it is (isMyComment).
 */
public class ChatReplyLayout {
    private final ChatListAdapter.ChatRowViewHolder.ReplyViewHolder holder;

    /**
     * Only the holder is kept. The reply to show is passed to bind.
     */
    public ChatReplyLayout(Context context, ChatListAdapter.ChatRowViewHolder.ReplyViewHolder holder, String text, ChatValue reply) {
        this.holder = holder;
    }

    /** Finds the preview's texts the first time that its holder is used. */
    public void init() {
        // A null message view marks a holder not yet set up. Both views are found together, so
        // name is then set too.
        if (holder.message == null) {
            holder.name = (TextView) holder.view.findViewById(ResourceLookup.getId("id", "lobi_chat_reply_name"));
            holder.message = (TextView) holder.view.findViewById(ResourceLookup.getId("id", "lobi_chat_reply_message"));
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        holder.view.setOnClickListener(listener);
    }

    public void bind(ChatValue reply, boolean isMyComment) {
        // A reply with no user shows an empty name.
        holder.name.setText(reply.getUser() == null ? "" : reply.getUser().getName());
        holder.message.setText(reply.getMessage());
    }
}
