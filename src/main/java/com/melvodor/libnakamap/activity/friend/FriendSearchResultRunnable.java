package com.melvodor.libnakamap.activity.friend;

import com.melvodor.nakamap.sdk.ApiResponses;

/**
 * Replaces the friend list with a response's users. It must run on the UI thread.
 */
final class FriendSearchResultRunnable implements Runnable {

  final ApiResponses.UserSearchResponse response;
  final FriendSearchCallback callback;

  FriendSearchResultRunnable(FriendSearchCallback callback, ApiResponses.UserSearchResponse response) {
    this.callback = callback;
    this.response = response;
  }

  @Override
  public final void run() {
    // Only the reply to the query searched last is shown, so a slow older one can't overwrite it.
    if (this.callback.query.equals(this.callback.activity.lastQuery)) {
      this.callback.activity.friendAdapter.setUsers(this.response.users);
    }
  }
}
