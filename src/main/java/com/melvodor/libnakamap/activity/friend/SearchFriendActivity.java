/*
 * Lets the user search other users by text and open a profile by tapping a row. Each text change
 * restarts a 200 ms delay on searchHandler. When it fires, searchFriends sets lastQuery, stamps
 * the query on a new FriendSearchCallback and calls the user-search API.
 * FriendSearchResultRunnable, run on the UI thread, loads the reply into FriendAdapter only if its
 * query still equals lastQuery. Row clicks take the user from the row's FriendViewHolder and pass
 * it, with the "gid" extra, to ProfileActivity.
 */
package com.melvodor.libnakamap.activity.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.components.UIEditText;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFriendActivity extends Activity {

  private final UserValue currentUser = UserSession.getCurrentUser();

  /**
   * Package-visible so FriendSearchResultRunnable can replace its rows.
   */
  FriendAdapter friendAdapter;
  private final ActivityLifecycleHelper receiver = new ActivityLifecycleHelper(this) {
    @Override
    public final void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
    }
  };

  /**
   * Message code 2000 carries the query string in obj; other codes start no search.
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
          searchFriends((String) msg.obj);
          break;
      }
    }
  };

  /** The query searched last; a reply to an older one is dropped. */
  String lastQuery;

  /**
   * Attached to every row view when it is inflated. The row's tag holds the FriendViewHolder whose
   * user field getView rebinds on each call, so a recycled row opens the user it currently shows.
   */
  private final View.OnClickListener profileClickListener = new View.OnClickListener() {

    @Override
    public final void onClick(View v) {
      FriendViewHolder holder = (FriendViewHolder) v.getTag();
      // Needs the launching intent to carry an extras bundle; without a "gid" entry, the groupId
      // passed on is null.
      String groupId = SearchFriendActivity.this.getIntent().getExtras().getString("gid");
      UserValue resolvedUser = holder.user;
      ProfileActivity.startProfileFromContactList(UserSession.getCurrentUser(), resolvedUser, groupId);
    }
  };

  @Override
  public void finish() {
    super.finish();
    this.receiver.unregister();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceLookup.getIdentifier("layout", "lobi_add_friend_search_friend"));
    ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getIdentifier("id", "lobi_action_bar"));
    ((ActionBar.BackableContent) actionBar.getContent()).setOnBackButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    SearchBox searchBox = (SearchBox) findViewById(ResourceLookup.getIdentifier("id", "lobi_search_box"));
    searchBox.getEditText().setHint(ResourceLookup.getIdentifier("string", "lobi_sdk_friend_search_hint"));
    searchBox.getEditText().setOnTextChangedListener(new UIEditText.OnTextChangedListener() {

      @Override
      public void onTextChanged(UIEditText s, CharSequence text) {
        // Unlike the group search, there is no empty check here, so clearing the box still
        // schedules a search with an empty query.
        final String query = s.getText().toString();
        // Search 200 ms after the last change, dropping any pending search
        searchHandler.removeMessages(2000);
        Message message = searchHandler.obtainMessage(2000, query);
        searchHandler.sendMessageDelayed(message, 200L);
      }
    });
    this.friendAdapter = new FriendAdapter(this, this.profileClickListener);
    ListView listView = (ListView) findViewById(ResourceLookup.getIdentifier("id", "lobi_search_friend_list"));
    listView.setAdapter(this.friendAdapter);
    // Paired with unregister in finish and onDestroy.
    this.receiver.register();
  }

  @Override
  protected void onDestroy() {
    this.receiver.unregister();
    super.onDestroy();
  }

  /**
   * Called from handleMessage after the delay. For "ann" the params are token and q=ann, with no
   * category filter.
   */
  protected final void searchFriends(String query) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("token", this.currentUser.getToken());
    params.put("q", query);
    FriendSearchCallback callback = new FriendSearchCallback(this, this);
    // Setting lastQuery before sending makes any older reply still in flight fail the check in
    // FriendSearchResultRunnable.
    callback.query = this.lastQuery = query;
    NakamapApi.searchUsers(params, callback);
  }

  /**
   * Caches the row's two child components and the user currently bound to that row.
   */
  static final class FriendViewHolder {

    final FramedImageLoader icon;
    UserValue user;
    final ListRow.TwoLine text;

    FriendViewHolder(ListRow parent) {
      // Relies on the row layout placing the image loader at component 0 and the two-line text at
      // component 1; any other order makes these casts fail.
      this.icon = ((FramedImageLoader) parent.getComponent(0));
      this.text = ((ListRow.TwoLine) parent.getComponent(1));
    }
  }

  /**
   * Shows the latest accepted user list. Positions are list indexes, so getItemId simply returns
   * the position.
   */
  static final class FriendAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final View.OnClickListener itemClickListener;
    private final List<UserValue> users = new ArrayList<UserValue>();

    FriendAdapter(Context context, View.OnClickListener itemClickListener) {
      this.inflater = LayoutInflater.from(context);
      this.itemClickListener = itemClickListener;
    }

    private UserValue getUser(int position) {
      return this.users.get(position);
    }

    @Override
    public final int getCount() {
      return this.users.size();
    }

    @Override
    public final Object getItem(int position) {
      return getUser(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = this.inflater.inflate(
            ResourceLookup.getIdentifier("layout", "lobi_search_friend_list_item"), null);
        // The holder and click listener are attached only when a view is inflated; recycled views
        // keep both.
        view.setTag(new FriendViewHolder((ListRow) view));
        view.setOnClickListener(this.itemClickListener);
      }
      UserValue user = getUser(position);
      FriendViewHolder holder = (FriendViewHolder) view.getTag();
      // Rebinding the user on every call keeps the click handler in step with what the row shows.
      holder.user = user;
      holder.icon.setUrl(user.getIcon());
      holder.text.setLineText(0, user.getName());
      holder.text.setLineText(1, user.getDescription());
      return view;
    }

    /**
     * Clears the list before adding, so each reply replaces the previous results instead of
     * extending them.
     */
    public final void setUsers(List<UserValue> users) {
      this.users.clear();
      this.users.addAll(users);
      notifyDataSetChanged();
    }
  }
}
