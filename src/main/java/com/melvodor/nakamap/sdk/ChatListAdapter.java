/*
 * Shows the recommended apps as ad rows ahead of the chats, so positions below ads.size() are ads
 * and the rest are chats shifted down by that count. setApps, setChats and setGroupDetail replace
 * the adapter's state and refresh the list. getView asks getItemViewType for each row's kind,
 * inflates a layout and tags it with a holder only when no recycled view is handed in, then fills
 * the row. For a chat row it sets the bubble, writer, image and time itself and leaves replies and
 * refers to ChatRowCallbacks. The current user's uid is read once, when the adapter is made, and
 * used for every row after that.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.components.ImageLoaderView;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupPermissionValue;
import com.melvodor.libnakamap.value.GroupValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's list: the recommended apps' rows, then the chats (a group's, or a chat and
 * its replies). The row callbacks pick a chat's kind of row (ChatListItem.ViewType) and draw its
 * replies and refers; an ad's row is drawn by its AdItem's binder. No join conditions come from
 * the server, so the list hands on none.
 */
public class ChatListAdapter extends BaseAdapter {

	/**
	 * Fills an ad's row. setApps gives this adapter's binder to each AdItem, and getView calls the
	 * binder that the item holds.
	 */
	public interface ViewBinder {
		void bindView(Context context, AdItem adItem, View view, ChatRowItem item, List<GroupValue.JoinCondition> joinConditions);
	}

	/**
	 * The parts of a chat row's drawing that the screen supplies. getView calls them after it has
	 * set the row's own views, in this order: visibility, padding, replies, refers.
	 */
	public interface ChatRowCallbacks {
		/** The row's view type, a ChatListItem.ViewType ordinal, from the chat's type and writer. */
		int resolveChatType(int position, String userId, boolean isMyComment);

		void applyVisibility(View target, int visibility);

		void applyPadding(View target);

		void bindReplies(View view, ChatRowItem item, String text, GroupDetailValue groupDetail, boolean isMyComment,
				List<GroupValue.JoinCondition> joinConditions);

		void bindRefers(ChatValue chat, LinearLayout chat_refers);
	}

	/** A row's data: a ChatValue, or an ad's AdResponse.RecommendedApp (in an AdItem). */
	public static class ChatRowItem {
		/**
		 * A ChatValue for a chat row; getView casts it without a check once it knows the item is
		 * not an AdItem.
		 */
		public final Object data;

		public ChatRowItem(Object data) {
			this.data = data;
		}
	}

	/** The views of an ad's row (layout lobi_chat_list_item_ad). */
	public static final class ViewHolder {
		public final TextView title;
		public final TextView description;
		public final TextView label;
		public final TextView installButton;
		public final ImageLoaderView icon;
		public final ImageLoaderView banner;

		/**
		 * Looks up the ad row's views by resource name once, when the row is first inflated, and
		 * is stored as that view's tag.
		 */
		ViewHolder(View view) {
			title = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_title"));
			description = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_description"));
			label = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_label"));
			installButton = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_install"));
			icon = (ImageLoaderView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_icon"));
			banner = (ImageLoaderView) view.findViewById(ResourceLookup.getId("id", "lobi_ad_banner"));
		}
	}

	/**
	 * The views of a chat's row (layout lobi_chat_list_item); a system row (lobi_chat_list_item_system)
	 * has the message alone.
	 */
	public static final class ChatRowViewHolder {

		/** A reply's preview (layout lobi_chat_reply); ChatReplyLayout finds its texts when it first binds it. */
		public static final class ReplyViewHolder {
			public final View view;
			public TextView name;
			public TextView message;

			ReplyViewHolder(View view) {
				this.view = view;
			}
		}

		public final ImageLoaderView icon;
		public final TextView name;
		public final View bubble;
		public final TextView message;
		public final ImageLoaderView image;
		public final TextView time;
		public final LinearLayout refers;
		public final View replyContainer;
		public final View firstReply;
		public final View secondReply;
		public final ReplyViewHolder firstReplyHolder;
		public final ReplyViewHolder secondReplyHolder;

		/**
		 * A system row's layout lacks most of these ids, so the unmatched fields are null there;
		 * getView reads only message before it returns for a system row.
		 */
		ChatRowViewHolder(View view) {
			icon = (ImageLoaderView) view.findViewById(ResourceLookup.getId("id", "lobi_chat_icon"));
			name = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_chat_name"));
			bubble = view.findViewById(ResourceLookup.getId("id", "lobi_chat_bubble"));
			message = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_chat_message"));
			image = (ImageLoaderView) view.findViewById(ResourceLookup.getId("id", "lobi_chat_image"));
			time = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_chat_time"));
			refers = (LinearLayout) view.findViewById(ResourceLookup.getId("id", "lobi_chat_refers"));
			replyContainer = view.findViewById(ResourceLookup.getId("id", "lobi_chat_replies"));
			firstReply = view.findViewById(ResourceLookup.getId("id", "lobi_chat_first_reply"));
			secondReply = view.findViewById(ResourceLookup.getId("id", "lobi_chat_second_reply"));
			// Reply holders are made only when the layout has the reply views.
			firstReplyHolder = firstReply == null ? null : new ReplyViewHolder(firstReply);
			secondReplyHolder = secondReply == null ? null : new ReplyViewHolder(secondReply);
		}
	}

	private final Context context;
	private final ChatRowCallbacks callbacks;
	private final ViewBinder adBinder;
	/**
	 * The uid that isMine compares every chat's writer with; it is fixed at construction.
	 */
	private final String myUid;
	/**
	 * Owned by the adapter and passed by reference to the ad binder and to bindReplies on each
	 * getView.
	 */
	private final List<GroupValue.JoinCondition> joinConditions = new ArrayList<GroupValue.JoinCondition>();
	/**
	 * Ad rows, which always take the first list positions.
	 */
	private final List<ChatRowItem> ads = new ArrayList<ChatRowItem>();
	private final List<ChatRowItem> chats = new ArrayList<ChatRowItem>();
	/**
	 * Null until setGroupDetail is called; the writer click listener reads it when the tap
	 * happens, not when the row is bound, so it must be set by then.
	 */
	private GroupDetailValue groupDetail;

	public ChatListAdapter(Context context, ChatRowCallbacks callbacks, ViewBinder adBinder) {
		this.context = context;
		this.callbacks = callbacks;
		this.adBinder = adBinder;
		// A current user must exist when the adapter is made, since its uid is read here.
		this.myUid = UserSession.getCurrentUser().getUid();
	}

	public void setGroupDetail(GroupDetailValue groupDetail) {
		this.groupDetail = groupDetail;
		notifyDataSetChanged();
	}

	/**
	 * Replaces every chat; the ads keep their place at the top.
	 */
	public void setChats(List<ChatValue> values) {
		chats.clear();
		for (ChatValue chat : values) {
			chats.add(new ChatRowItem(chat));
		}
		notifyDataSetChanged();
	}

	/**
	 * Each app is wrapped in an AdItem that carries adBinder, which is how getItemViewType and
	 * getView tell ad rows from chat rows.
	 */
	public void setApps(List<AdResponse.RecommendedApp> apps) {
		ads.clear();
		for (AdResponse.RecommendedApp app : apps) {
			ads.add(new AdItem(app, adBinder));
		}
		notifyDataSetChanged();
	}

	/** Whether the user is a member: the group is not one that the user may still join. */
	public static boolean isJoined(GroupDetailValue groupDetail) {
		// A null permission counts as joined. Otherwise the user is joined only when canJoin is
		// false; for example, canJoin true gives false.
		GroupPermissionValue permission = groupDetail.getPermission();
		return permission == null || !permission.canJoin;
	}

	/** Opens the chat screen on the chat's replies. */
	public static void openChat(String chatId, GroupDetailValue groupDetail) {
		// Uses the same path and group keys as GroupListFragment.openChat, plus chatId, so the
		// chat screen opens on that chat.
		Bundle args = new Bundle();
		args.putString("path", "/chat");
		args.putString("gid", groupDetail.getUid());
		args.putString("streamHost", groupDetail.getStreamHost());
		args.putString("chatId", chatId);
		Navigator.navigate(args);
	}

	@Override
	public int getCount() {
		// Ads count first: with 2 ads and 5 chats there are 7 rows.
		return ads.size() + chats.size();
	}

	@Override
	public ChatRowItem getItem(int position) {
		// For example, with 2 ads, position 1 is the second ad and position 4 is chats.get(2).
		return position < ads.size() ? ads.get(position) : chats.get(position - ads.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per ChatListItem.ViewType, so every ordinal that getItemViewType returns,
		// AD included, is in range.
		return ChatListItem.ViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		ChatRowItem item = getItem(position);
		if (item instanceof AdItem) {
			return ChatListItem.ViewType.AD.ordinal();
		}
		ChatValue chat = (ChatValue) item.data;
		// resolveChatType must answer with a ViewType ordinal, since getViewTypeCount allows no
		// other value.
		return callbacks.resolveChatType(position, chat.getType(), isMine(chat));
	}

	private boolean isMine(ChatValue chat) {
		// A chat with no user is never counted as the current user's.
		return chat.getUser() != null && myUid.equals(chat.getUser().getUid());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatRowItem item = getItem(position);
		// The type also picks the layout, and the list only recycles a view of the same type, so a
		// convertView that comes in already fits this row.
		int type = getItemViewType(position);
		View view = convertView;
		if (item instanceof AdItem) {
			if (view == null) {
				view = inflate("lobi_chat_list_item_ad", parent);
				view.setTag(new ViewHolder(view));
			}
			((AdItem) item).binder.bindView(context, (AdItem) item, view, item, joinConditions);
			return view;
		}
		// Only CHAT_SYSTEM gets the system layout; CHAT_LEFT, CHAT_RIGHT and CHAT_REPLY share the
		// chat layout.
		boolean system = type == ChatListItem.ViewType.CHAT_SYSTEM.ordinal();
		if (view == null) {
			view = inflate(system ? "lobi_chat_list_item_system" : "lobi_chat_list_item", parent);
			view.setTag(new ChatRowViewHolder(view));
		}
		ChatRowViewHolder holder = (ChatRowViewHolder) view.getTag();
		final ChatValue chat = (ChatValue) item.data;
		// Set before the system check, because the message is the one view a system row has.
		holder.message.setText(chat.getMessage());
		if (system) {
			return view;
		}
		boolean mine = isMine(chat);
		// The side comes from the view type, not from whether the chat is the user's own. Any type
		// but CHAT_LEFT, CHAT_REPLY included, gets right gravity and the right bubble.
		boolean left = type == ChatListItem.ViewType.CHAT_LEFT.ordinal();
		((LinearLayout) view).setGravity(left ? Gravity.LEFT : Gravity.RIGHT);
		holder.bubble.setBackgroundResource(ResourceLookup.getId("color", left ? "lobi_chat_bubble_left" : "lobi_chat_bubble_right"));
		// Hidden for the user's own chats. It is set on every bind because a recycled row may have
		// been hidden for an earlier chat.
		callbacks.applyVisibility(holder.icon, mine ? View.GONE : View.VISIBLE);
		callbacks.applyVisibility(holder.name, mine ? View.GONE : View.VISIBLE);
		holder.icon.loadImage(chat.getUser().getIcon());
		holder.name.setText(chat.getUser().getName());
		// The writer's icon and name open the writer's profile for the group, where the group's owner can remove the writer.
		View.OnClickListener writer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileActivity.startProfileFromChatGroup(UserSession.getCurrentUser(), chat.getUser(), groupDetail.getUid());
			}
		};
		holder.icon.setOnClickListener(writer);
		holder.name.setOnClickListener(writer);
		// Set on every bind so that a recycled row does not keep the previous chat's message or
		// image visibility.
		holder.message.setVisibility(TextUtils.isEmpty(chat.getMessage()) ? View.GONE : View.VISIBLE);
		holder.image.setVisibility(TextUtils.isEmpty(chat.getImage()) ? View.GONE : View.VISIBLE);
		holder.image.loadImage(chat.getImage());
		holder.time.setText(TimeFormatter.format(chat.getCreatedDate()));
		// The callbacks run last, after the row's own views are set.
		callbacks.applyPadding(view);
		callbacks.bindReplies(view, item, chat.getMessage(), groupDetail, mine, joinConditions);
		callbacks.bindRefers(chat, holder.refers);
		return view;
	}

	private View inflate(String layout, ViewGroup parent) {
		// Uses the parent for layout parameters but does not attach the row; the ListView adds it
		// itself.
		return LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", layout), parent, false);
	}
}
