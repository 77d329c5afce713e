/*
 * Binds chat rows through the adapter's ChatRowCallbacks. It picks a left, right or system layout
 * for each row and fills at most two reply previews under a message. It also keeps a reusable pool
 * of reference views in a LinearLayout, matched to the message's reference list. A click on a
 * reply preview opens the parent chat if the user has joined the group; otherwise it starts the
 * public-group join flow.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.activity.chat.ChatReferLayout;
import com.melvodor.libnakamap.activity.chat.ChatReplyLayout;
import com.melvodor.libnakamap.value.ChatReferValue;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

import java.util.List;

public final class ChatRowBinder implements ChatListAdapter.ChatRowCallbacks {

    /**
     * Used to build the reply and reference layouts and to read the reference margin.
     */
    final Context context;

    public ChatRowBinder(Context context) {
        this.context = context;
    }

    @Override
    public final int resolveChatType(int position, String userId, boolean isMyComment) {
        // Only "shout" and "normal" get a side layout: CHAT_LEFT for the user's own comment and
        // CHAT_RIGHT otherwise. Any other value, null included, falls through to CHAT_SYSTEM.
        if ("shout".equals(userId) || "normal".equals(userId)) {
            return isMyComment ? ChatListItem.ViewType.CHAT_LEFT.ordinal() : ChatListItem.ViewType.CHAT_RIGHT.ordinal();
        }
        return ChatListItem.ViewType.CHAT_SYSTEM.ordinal();
    }

    @Override
    public final void applyVisibility(View target, int visibility) {
        target.setVisibility(visibility);
    }

    @Override
    public final void applyPadding(View target) {
    }

    @Override
    public final void bindReplies(View view, ChatListAdapter.ChatRowItem item, final String text,
            final GroupDetailValue groupDetail, boolean isMyComment, final List<GroupValue.JoinCondition> joinConditions) {

        // The row view's tag must hold a ChatRowViewHolder, and item.data must be a ChatValue, or
        // these casts throw.
        ChatListAdapter.ChatRowViewHolder holder = (ChatListAdapter.ChatRowViewHolder) view.getTag();

        final ChatValue chat = (ChatValue) item.data;

        final ChatValue.Replies replies = chat.getReplies();

        // Caps the previews at two. Five replies give 2, one reply gives 1, and none hides the
        // whole container.
        int show = replies.getChats().size() <= 2 ? replies.getChats().size() : 2;
        int replyCount = Math.min(2, show);

        holder.replyContainer.setVisibility(show > 0 ? View.VISIBLE : View.GONE);
        // Both slots are hidden first, so a recycled row does not keep a second reply from the
        // message it showed before.
        holder.firstReply.setVisibility(View.GONE);
        holder.secondReply.setVisibility(View.GONE);

        for (int i = 0; i < show; i++) {
            if (i < replyCount) {
                View line = holder.firstReply;
                ChatListAdapter.ChatRowViewHolder.ReplyViewHolder replyHolder = holder.firstReplyHolder;
                // Index 0 fills the first slot and index 1 fills the second.
                if (i == 1) {
                    line = holder.secondReply;
                    replyHolder = holder.secondReplyHolder;
                }

                line.setVisibility(View.VISIBLE);

                final ChatValue reply = replies.getChats().get(i);
                ChatReplyLayout replyLayout = new ChatReplyLayout(context,
                        replyHolder,
                        text,
                        replies.getChats().get(i));
                replyLayout.init();
                replyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A joined user goes to the parent message's chat (chat's id, not the
                        // reply's). Anyone else is sent into the join flow for that same chat,
                        // with the group's join conditions.
                        if (ChatListAdapter.isJoined(groupDetail)) {
                            if (reply != null) {
                                ChatListAdapter.openChat(chat.getId(), groupDetail);
                            }
                            return;
                        }
                        
                        ChatActivity.joinPublicGroup(context,
                                groupDetail,
                                chat.getId(),
                                true,
                                true,
                                joinConditions,
                                true);
                    }
                });
                replyLayout.bind(reply, isMyComment);
            }
        }
    }

    @Override
    public final void bindRefers(ChatValue chat, LinearLayout chat_refers) {
        // Without a container there is nothing to bind.
        if (chat_refers == null) {
            return;
        }

        List<ChatReferValue> refers = chat.getRefers();
        // A null list hides the container. An empty list keeps it visible and hides every child in
        // the last loop.
        if (refers == null) {
            chat_refers.setVisibility(View.GONE);
            return;
        }

        chat_refers.setVisibility(View.VISIBLE);

        final int childCount = chat_refers.getChildCount();
        final int referCount = refers.size();

        // The pool only grows. With 1 existing child and 3 references, two layouts are added.
        // Every child after the first gets a top margin.
        for (int i = childCount; i < referCount; i++) {
            ChatReferLayout referLayout = new ChatReferLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.topMargin = context.getResources().getDimensionPixelSize(
                        com.melvodor.nakamap.sdk.ResourceLookup.getIdentifier("dimen", "lobi_margin_middle"));
            }
            chat_refers.addView(referLayout, params);
        }

        for (int i = 0; i < referCount; i++) {
            ChatReferValue refer = refers.get(i);
            // Children at indexes below referCount must be ChatReferLayout instances; the loop
            // above guarantees this only for the children it added.
            ChatReferLayout referLayout = (ChatReferLayout) chat_refers.getChildAt(i);
            referLayout.setChatRefer(refer);
            referLayout.setVisibility(View.VISIBLE);
        }

        // Extra children are hidden, not removed, so later binds can reuse them. With 4 children
        // and 2 references, children 2 and 3 are hidden.
        for (int i = referCount; i < childCount; i++) {
            chat_refers.getChildAt(i).setVisibility(View.GONE);
        }
    }
}
