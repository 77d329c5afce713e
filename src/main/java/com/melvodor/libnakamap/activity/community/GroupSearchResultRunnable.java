package com.melvodor.libnakamap.activity.community;

import com.melvodor.nakamap.sdk.ApiResponses;

/**
 * Replaces the group list with a response's groups. It must run on the UI thread.
 */
final class GroupSearchResultRunnable implements Runnable {

  final ApiResponses.PublicGroupSearchResponse response;
  final GroupSearchCallback callback;

  GroupSearchResultRunnable(GroupSearchCallback callback, ApiResponses.PublicGroupSearchResponse response) {
    this.callback = callback;
    this.response = response;
  }

  @Override
  public final void run() {
    // Only the reply to the query searched last is shown, so a late older one can't overwrite it.
    if (this.callback.query.equals(this.callback.activity.lastQuery)) {
      this.callback.activity.groupAdapter.setGroups(this.response.groups);
    }
  }
}
