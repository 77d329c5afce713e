/*
 * Implements ChatRowCallbacks for a reply-thread list. The row at position 0 takes the left or
 * right layout, and every later row takes the reply layout. Visibility changes, reply binding and
 * reference binding are ignored, and each row gets fixed vertical padding.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

import java.util.List;

public final class DefaultChatListener implements ChatListAdapter.ChatRowCallbacks {
    
    @SuppressWarnings("unused")
    private final Context context;

    public DefaultChatListener(Context context) {
        this.context = context;
    }

    @Override
    public final int resolveChatType(int position, String userId, boolean isMyComment) {
        // The first row shows the own-comment or other-comment layout; every row after it is a
        // reply.
        if (position == 0) {
            return isMyComment ? ChatListItem.ViewType.CHAT_LEFT.ordinal() : ChatListItem.ViewType.CHAT_RIGHT.ordinal();
        }
        
        return ChatListItem.ViewType.CHAT_REPLY.ordinal();
    }
    
    @Override
    public final void applyVisibility(final View target, final int visibility) {
    }
    
    @Override
    public final void applyPadding(final View target) {
        // Raw pixel values, 40 at the top and 40 at the bottom, not scaled for screen density.
        target.setPadding(0, 40,0, 40);
    }
    
    @Override
    public final void bindReplies(View view, ChatListAdapter.ChatRowItem item, String text, GroupDetailValue groupDetail, boolean isMyComment, List<GroupValue.JoinCondition> joinConditions) {
    }
    
    @Override
    public final void bindRefers(ChatValue chat, LinearLayout chat_refers) {
    }
}
