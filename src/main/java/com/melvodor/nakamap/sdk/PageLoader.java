package com.melvodor.nakamap.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the next page of a category's items (NakamapApi.getPublicGroupTree from the cursor), one
 * request at a time, and hands the reply on to the callback. The cursor, "-1" after the last page,
 * is the last reply's; it is read and written under lock.
 */
public final class PageLoader {
	public final Object lock = new Object();
	public String cursor;

	private final NakamapApi.Callback<ApiResponses.PublicGroupTreeResponse> callback;
	private boolean loading;

	public PageLoader(NakamapApi.Callback<ApiResponses.PublicGroupTreeResponse> callback) {
		this.callback = callback;
	}

	/** Starts the request for the category's next page: false while one is under way, or after the last page. */
	public boolean tryLoad(String categoryId) {
		Map<String, String> params = new HashMap<String, String>();
		synchronized (lock) {
			if (loading || TextUtils.isEmpty(cursor) || "-1".equals(cursor)) {
				return false;
			}
			loading = true;
			params.put("cursor", cursor);
		}
		params.put("token", UserSession.getCurrentUser().getToken());
		params.put("category", categoryId);
		NakamapApi.getPublicGroupTree(params, new NakamapApi.Callback<ApiResponses.PublicGroupTreeResponse>() {
			@Override
			public void onResponse(ApiResponses.PublicGroupTreeResponse response) {
				synchronized (lock) {
					cursor = response.category.getCursor();
					loading = false;
				}
				callback.onResponse(response);
			}

			@Override
			public void onError(int code, String message) {
				synchronized (lock) {
					loading = false;
				}
				callback.onError(code, message);
			}

			@Override
			public void onError(Throwable t) {
				synchronized (lock) {
					loading = false;
				}
				callback.onError(t);
			}
		});
		return true;
	}
}
