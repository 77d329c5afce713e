/*
 * Lets the user search public groups while typing and join one by tapping its row. Each text
 * change posts a delayed message to searchHandler. When the message fires, searchGroups records
 * the query in lastQuery, stamps it on a new GroupSearchCallback and calls the API. The reply
 * comes back through GroupSearchResultRunnable on the UI thread, which fills PublicGroupAdapter
 * only if its query still equals lastQuery. The optional "gid" extra narrows searches to one
 * category, and the receiver is registered in onCreate and unregistered in finish and onDestroy.
 */
package com.melvodor.libnakamap.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.components.UIEditText;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.GroupItem;
import com.melvodor.nakamap.sdk.GroupItemHolder;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TimeFormatter;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommunityActivity extends Activity {

  /**
   * Read once, when the activity object is constructed; its token is sent with every search.
   */
  private final UserValue currentUser = UserSession.getCurrentUser();
  private String categoryId;

  /**
   * Package-visible so GroupSearchResultRunnable can replace its rows.
   */
  PublicGroupAdapter groupAdapter;
  private final ActivityLifecycleHelper receiver = new ActivityLifecycleHelper(this) {
    @Override
    public final void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
    }
  };

  /**
   * Bound to the looper of the thread that constructs the activity, so handleMessage, and with it
   * searchGroups, runs there. Only message code 2000 starts a search, and it carries the query
   * string in obj.
   */
  private final Handler searchHandler = new Handler() {
    private long lastTime = System.currentTimeMillis();

    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      long time = System.currentTimeMillis();
      this.lastTime = time;
      switch (msg.what) {
        case 2000:
          searchGroups((String) msg.obj);
          break;
      }
    }
  };

  /** The query searched last; a reply to an older one is dropped. */
  String lastQuery;

  @Override
  public void finish() {
    super.finish();
    this.receiver.unregister();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getExtras() must be non-null, so this activity always needs an extras bundle even when "gid"
    // is absent. A missing "gid" leaves categoryId null and searches all categories.
    this.categoryId = getIntent().getExtras().getString("gid");

    setContentView(ResourceLookup.getIdentifier("layout", "lobi_public_groups_search"));
    ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getIdentifier("id", "lobi_action_bar"));
    ActionBar.BackableContent content = (ActionBar.BackableContent) actionBar.getContent();
    actionBar.prepare();
    content.setText(ResourceLookup.getIdentifier("string", "lobi_search_public_groups"));
    content.setOnBackButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    SearchBox searchBox = (SearchBox) findViewById(ResourceLookup.getIdentifier("id", "lobi_search_box"));
    searchBox.getEditText().setOnTextChangedListener(new UIEditText.OnTextChangedListener() {

      @Override
      public void onTextChanged(UIEditText s, CharSequence text) {
        final String query = s.getText().toString();
        // Empty text schedules nothing and leaves any pending search in place: typing "ab" and
        // then clearing the box within 200 ms still searches "ab".
        if (!TextUtils.isEmpty(query)) {
          // Search 200 ms after the last change, dropping any pending search
          searchHandler.removeMessages(2000);
          Message message = searchHandler.obtainMessage(2000, query);
          searchHandler.sendMessageDelayed(message, 200L);
        }
      }
    });

    this.groupAdapter = new PublicGroupAdapter(this);
    ListView listView = (ListView) findViewById(ResourceLookup.getIdentifier("id", "lobi_search_friend_list"));
    listView.setAdapter(this.groupAdapter);
    // Captured for the anonymous listener, where this would refer to the listener itself.
    final SearchCommunityActivity activity = this;
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows map one-to-one to adapter items, so the clicked position is the list index.
        GroupItem groupItem = groupAdapter.getGroupItem(position);
        if (groupItem != null) CommunityActivity.joinGroup(groupItem.detail, activity);
      }
    });
    // Paired with unregister in finish and onDestroy.
    this.receiver.register();
  }

  @Override
  protected void onDestroy() {
    this.receiver.unregister();
    super.onDestroy();
  }

  /**
   * Runs on the handler's thread once the 200 ms delay has passed. For query "cat" with categoryId
   * "7" the params are token, category=7 and q=cat. Without a category, the key is left out.
   */
  protected final void searchGroups(String query) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("token", this.currentUser.getToken());
    if (this.categoryId != null) params.put("category", this.categoryId);
    params.put("q", query);
    GroupSearchCallback callback = new GroupSearchCallback(this, this);
    // lastQuery is updated before the request is sent, so any reply still in flight for an older
    // query fails the equality check in GroupSearchResultRunnable and is dropped.
    callback.query = this.lastQuery = query;
    NakamapApi.searchPublicGroups(params, callback);
  }

  /**
   * Holds GroupItem wrappers built from the latest accepted reply and draws each one through a
   * GroupItemHolder kept in the row's tag.
   */
  static final class PublicGroupAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Pixel size of lobi_padding_low, read once; it sets the top padding of each row.
     */
    private final int padding;
    private final LayoutInflater inflater;
    private final List<GroupItem> items = new ArrayList<GroupItem>();

    PublicGroupAdapter(Context context) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.padding = context.getResources().getDimensionPixelSize(
          ResourceLookup.getIdentifier("dimen", "lobi_padding_low"));
    }

    @Override
    public final int getCount() {
      return this.items.size();
    }

    public final GroupItem getGroupItem(int position) {
      return this.items.get(position);
    }

    @Override
    public final Object getItem(int position) {
      return getGroupItem(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        // The holder is created only for a newly inflated view and stored as its tag, so recycled
        // views reuse their looked-up children.
        view = this.inflater.inflate(ResourceLookup.getIdentifier("layout", "lobi_group_public_list_item"),
            null);
        view.setTag(new GroupItemHolder(view));
      }
      int padding;
      // The first row gets twice the top padding of the others: 8 px becomes 16 px. The left,
      // right and bottom padding are kept as they are.
      if (position == 0) padding = this.padding * 2;
      else padding = this.padding;
      view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(),
          view.getPaddingBottom());
      GroupItem item = getGroupItem(position);
      GroupDetailValue detail = item.detail;
      GroupItemHolder holder = (GroupItemHolder) view.getTag();
      holder.icon.loadImage(detail.getIcon());
      holder.name.setText(item.title);
      holder.time.setText(TimeFormatter.format(detail.getLastUpdatedAt()));
      holder.memberCount.setText(String.valueOf(detail.getMemberCount()));
      return view;
    }

    /**
     * Replaces rather than appends. The old rows are cleared, then each group is wrapped with the
     * adapter's context, and notifyDataSetChanged redraws the list.
     */
    public final void setGroups(List<GroupDetailValue> groups) {
      this.items.clear();
      for (GroupDetailValue group : groups) {
        this.items.add(new GroupItem(this.context, group));
      }
      notifyDataSetChanged();
    }
  }
}
