/*
 * Provides the shared base for group list screens. Subclasses supply reload and setRefreshing,
 * while this class handles a keyed progress dialog, the pull-down "last updated" text, a footer
 * spacer and list-item building. The lifecycle callbacks register the fragment with a
 * GroupListActivity host while attached, reload after a pause, and close all dialogs when the view
 * is destroyed. The static helpers wrap group values into ContactItem pairs, then turn those pairs
 * into GroupListItem rows whose times come from the last-chat cache.
 */
package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.components.PullDownOverScrollComponent;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGroupListFragment extends Fragment {
    protected PullDownController adapter;
    protected PullDownOverScrollComponent pullDownComponent;
    public ListView listView;
    protected View footerView;
    public String title;
    public Context context;
    /**
     * Dialogs are shown and dismissed under string keys, so any method below can replace or close
     * the progress dialog by its key.
     */
    private final TaskHelper dialogManager = new TaskHelper();
    /**
     * Set in onPause and cleared in onResume, so the first resume after creation does not call
     * reload.
     */
    private boolean paused = false;

    /**
     * Row value for the list. Its identity is the group uid alone, so two items for the same group
     * with different times, labels or subtitles are equal and hash alike.
     */
    public static final class GroupListItem {
        public final GroupDetailValue group;
        public final long lastChatAt;
        public final String label;
        public final String subtitle;

        GroupListItem(GroupDetailValue value, long lastChatAt, String label, String subtitle) {
            this.group = value;
            this.lastChatAt = lastChatAt;
            this.label = label;
            this.subtitle = subtitle;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof GroupListItem) {
                GroupListItem item = (GroupListItem) o;
                return TextUtils.equals(item.group.getUid(), this.group.getUid());
            }
            // For any object that is not a GroupListItem this is Object identity, which is false
            // here because o cannot be this.
            return super.equals(o);
        }

        @Override
        public final int hashCode() {
            // Needs a non-null uid, while equals accepts null uids through TextUtils.equals.
            return this.group.getUid().hashCode();
        }
    }

    /**
     * Does nothing by default; subclasses override it to act on the given position.
     */
    public void onPageSelected(int pos) {
    }

    protected abstract void reload();

    /**
     * Appends a blank, non-selectable footer as tall as the lobi_margin_extra_large dimension;
     * listView must already be set.
     */
    protected final void addFooterSpace() {
        View footerView = new View(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(ResourceLookup.getIdentifier("dimen", "lobi_margin_extra_large")));
        footerView.setLayoutParams(lp);
        this.listView.addFooterView(footerView, null, false);
    }

    protected abstract void setRefreshing(boolean refreshing);

    /**
     * Stamps the current time as the last refresh: the formatted date is shown in the pull-down
     * text and saved per user under LAST_GROUPS_REFRESH_AT. Both pullDownComponent and a current
     * user must be present, since both are dereferenced.
     */
    public final void refreshLastUpdated() {
        setRefreshing(true);
        String lastAt = TimeFormatter.formatDate(System.currentTimeMillis());
        String formatted = getString(ResourceLookup.getIdentifier("string", "lobi_last"), lastAt);
        this.pullDownComponent.getUpdateTextView().setText(formatted);
        ContactDbHelper.saveValue("LAST_GROUPS_REFRESH_AT", UserSession.getCurrentUser().getUid(), lastAt);
    }

    /**
     * Closes any dialog already open under the same key before showing a new cancelable one, so
     * repeated calls replace the dialog rather than stack it. Nothing happens while context is
     * null.
     */
    public final void showProgressDialog() {
        if (this.context != null) {
            this.dialogManager.dismiss("PROGRESS_DIALOG");
            LoadingDialog dialog = new LoadingDialog(this.context);
            dialog.setCancelable(true);
            dialog.setMessage(getString(ResourceLookup.getIdentifier("string", "lobi_loading_loading")));
            this.dialogManager.show("PROGRESS_DIALOG", dialog);
        }
    }

    /**
     * Dismissal is posted to the UI thread so that background work can call this. If the fragment
     * is detached, getActivity returns null and nothing is dismissed.
     */
    public final void hideProgressDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    BaseGroupListFragment.this.dialogManager.dismiss("PROGRESS_DIALOG");
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a GroupListActivity host is told about the fragment; onDetach undoes this
        // registration.
        if (activity instanceof GroupListActivity) {
            ((GroupListActivity) activity).registerListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Dialogs are closed before the view is torn down, so none stays attached to a destroyed
        // view.
        this.dialogManager.dismissAll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (activity instanceof GroupListActivity) {
            ((GroupListActivity) activity).unregisterListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only when coming back from a paused state.
        if (this.paused) {
            reload();
            this.paused = false;
        }
    }

    /**
     * Pairs each group with a null second value, so rows built from this list in createGroupItems
     * get no subtitle.
     */
    public static final List<ContactItem<GroupDetailValue, UserValue>> wrapGroups(List<GroupDetailValue> groups) {
        List<ContactItem<GroupDetailValue, UserValue>> wrapped = new ArrayList();
        for (GroupDetailValue group : groups) {
            wrapped.add(new ContactItem(group, null));
        }
        return wrapped;
    }

    /**
     * Returns an empty list when context or groupItems is null. Otherwise it builds one cache key
     * per group (user "u1" and group "g9" give "u1:g9") and fetches every last-chat time in one
     * call. The stored LAST_SIGNUP time, or 0 when none is stored, is passed as the default value.
     */
    public static final List<GroupListItem> createGroupItems(Context context, List<ContactItem<GroupDetailValue, UserValue>> groupItems, String label) {
        List<GroupListItem> list = new ArrayList();
        if (!(context == null || groupItems == null)) {
            UserValue meInfo = UserSession.getCurrentUser();
            List<String> groupUids = new ArrayList();
            int len = groupItems.size();
            for (int i = 0; i < len; i++) {
                GroupDetailValue value = groupItems.get(i).first;
                groupUids.add(meInfo.getUid() + ":" + value.getUid());
            }
            List<ContactItem<String, Long>> timeResults = CacheStore.getValues("LAST_CHAT_AT", groupUids,
                    (Long) CacheStore.getValue("SIGNUP", "LAST_SIGNUP", 0L));
            len = groupItems.size();
            for (int i = 0; i < len; i++) {
                String subtitle = null;
                ContactItem<GroupDetailValue, UserValue> item = groupItems.get(i);
                if (item.second != null) {
                    subtitle = item.second.getName();
                }
                // timeResults is read by position, so it has to line up one-to-one with
                // groupItems. The subtitle is the name of the paired user when there is one.
                list.add(new GroupListItem(item.first, timeResults.get(i).second.longValue(), label, subtitle));
            }
        }
        return list;
    }
}
