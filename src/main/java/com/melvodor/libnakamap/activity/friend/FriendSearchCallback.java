/*
 * Carries one user-search reply back to SearchFriendActivity. The activity sets query before
 * sending the request, and onResponse posts FriendSearchResultRunnable to the UI thread, which
 * checks it against lastQuery.
 */
package com.melvodor.libnakamap.activity.friend;

import android.content.Context;

import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.NakamapApi;

final class FriendSearchCallback extends NakamapApi.BaseCallback<ApiResponses.UserSearchResponse> {

  final SearchFriendActivity activity;
  String query;

  FriendSearchCallback(SearchFriendActivity activity, Context context) {
    super(context);
    this.activity = activity;
  }

  @Override
  public final void onResponse(ApiResponses.UserSearchResponse result) {
    runOnUiThread(new FriendSearchResultRunnable(this, result));
  }
}
