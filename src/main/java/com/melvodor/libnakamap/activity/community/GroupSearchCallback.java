/*
 * Carries one public-group search reply back to SearchCommunityActivity. The activity sets query
 * before sending the request, and onResponse hands the result to GroupSearchResultRunnable on the
 * UI thread, which checks it against lastQuery.
 */
package com.melvodor.libnakamap.activity.community;

import android.content.Context;

import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.NakamapApi;

final class GroupSearchCallback extends NakamapApi.BaseCallback<ApiResponses.PublicGroupSearchResponse> {

  final SearchCommunityActivity activity;
  String query;

  GroupSearchCallback(SearchCommunityActivity activity, Context context) {
    super(context);
    this.activity = activity;
  }

  @Override
  public final void onResponse(ApiResponses.PublicGroupSearchResponse result) {
    runOnUiThread(new GroupSearchResultRunnable(this, result));
  }
}
