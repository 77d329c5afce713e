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
    // Replies are applied in the order they arrive, so a slow older query can overwrite newer
    // results.
    this.callback.activity.friendAdapter.setUsers(this.response.users);
  }
}
