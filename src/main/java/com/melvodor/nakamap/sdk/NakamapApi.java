/*
 * Turns each server endpoint into a static method that takes a parameter map and a Callback, wraps
 * the HTTP work in a Runnable and hands it to one shared cached thread pool, so every call returns
 * at once. Inside each task the registered TokenChecker is consulted first (signupFree skips it).
 * ApiClient then builds the URI and request from the current RequestFactory and runs it with a
 * fresh response holder and a parser tied to the response type. The task routes the outcome to one
 * of the three Callback methods on the pool thread. BaseCallback posts dialog dismissal and error
 * toasts to the shared Handler, and the factory, token checker, pool and Handler are static state
 * shared by all requests.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so callers use the class directly; it is final and never
 * subclassed.
 */
public final class NakamapApi {
	/**
	 * Result sink for a single request, invoked directly from the pool thread rather than the UI
	 * thread. Implementations that touch views must switch threads themselves, as BaseCallback
	 * does through runOnUiThread.
	 */
	public static interface Callback<T> {
		public void onResponse(T response);

		/**
		 * Called when execute returned no parsed object and the holder recorded no throwable; the
		 * code and raw body come straight from the holder. BaseCallback expects the body to be a
		 * JSON object with an optional error array.
		 */
		public void onError(int statusCode, String responseBody);
		/**
		 * Receives either the throwable recorded in the response holder or one of the I/O
		 * exceptions caught around the request.
		 */
		public void onError(Throwable t);
	}

	/**
	 * Default Callback that keeps its UI side effects on the Handler's thread: each path dismisses
	 * the attached dialog, and both error paths toast a message when a Context is present. A
	 * subclass that overrides onResponse needs to call super.onResponse, or the dialog stays open
	 * on success.
	 */
	public static abstract class BaseCallback<T> implements Callback<T> {
		/**
		 * May be null; then the error paths only dismiss the dialog and show no toast.
		 */
		public final Context context;
		/**
		 * Set through setProgress and reset to null once dismissed, so a later callback on the
		 * same object finds nothing to dismiss. The posted runnables read and clear it on the
		 * Handler's thread.
		 */
		DialogInterface progressDialog;

		public BaseCallback(Context context) {
			this.context = context;
		}

		@Override
		public void onError(final int code, String message) {
			// The toast text is assembled on the calling pool thread before posting, so JSON
			// parsing stays off the UI thread. Example: body {"error":["Name taken","","Too
			// long"]} yields Name taken and Too long joined by one newline, with the empty entry
			// skipped.
			final StringBuilder sb = new StringBuilder();
			try {
				JSONObject json;
				JSONArray error;
				// A body that is not a JSON object throws JSONException, which is only printed; sb
				// stays empty, and with a code below 500 that selects the generic message.
				json = new JSONObject(message);
				// optJSONArray gives null when the key is missing or holds a non-array, so a body
				// like {"error":"x"} contributes no text.
				error = json.optJSONArray("error");
				if (error != null) {
					int length = error.length();
					for (int i = 0;i < length;++i) {
						// optString yields an empty string for an absent entry, and the isEmpty
						// check drops those along with genuinely empty strings.
						String item = error.optString(i);
						if (!TextUtils.isEmpty(item)) {
							// The separator goes in only before the second and later kept items,
							// so the text never starts or ends with a newline.
							if (sb.length() > 0)
								sb.append('\n');
							sb.append(item);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Dialog and Toast are touched only inside this posted runnable, which runs on the
			// Looper thread of the shared Handler, not on the pool thread that called onError.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The null check plus reset means an error arriving after the dialog was
					// already dismissed by another path does not dismiss it a second time.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (context != null) {
						// Below 500 the server's own messages win; 500 and above ignore the body
						// entirely. Example: code 422 with error ["Bad name"] toasts Bad name,
						// while code 503 with the same body toasts the generic string.
						if (code < 500) {
							// サーバのエラーメッセージが無ければ汎用メッセージを出す
							String text = TextUtils.isEmpty(sb)
									? context.getString(ResourceLookup.getResourceId("string", "lobi_something_wrong")) : sb.toString();
							Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(context, ResourceLookup.getResourceId("string", "lobi_something_wrong"), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		@Override
		public void onError(Throwable t) {
			// The throwable's type and message never reach the user; every throwable produces the
			// same generic toast once the dialog is closed.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// With no Context, the dismissal above is the only effect.
					if (context != null)
						Toast.makeText(context, ResourceLookup.getResourceId("string", "lobi_something_wrong"), Toast.LENGTH_SHORT).show();
				}
			});

		}

		@Override
		public void onResponse(T response) {
			// The response object itself is unused here. The null check runs on the pool thread,
			// and nothing is posted at all when no dialog was attached.
			if (progressDialog != null)
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						// Clearing the field lets a later error callback on the same object skip
						// its own dismissal.
						progressDialog = null;
					}
				});
		}

		/**
		 * BaseCallback's own posts all go through the single static Handler, so they run on the
		 * thread whose Looper that Handler was bound to when the class was initialized.
		 */
		public void runOnUiThread(Runnable runnable) {
			mainHandler.post(runnable);
		}

		/**
		 * Attach the dialog before starting the request: a callback that arrives before this call
		 * finds no dialog, and a dialog attached afterwards is then never dismissed by this
		 * object.
		 */
		public void setProgress(DialogInterface progressDialog) {
			this.progressDialog = progressDialog;
		}
	}

	/**
	 * Hook that every request method except signupFree invokes on the pool thread before building
	 * its request. It is read through the synchronized getter at the start of each task.
	 */
	public static interface TokenChecker {
		/** アクセストークンを確認する */
		public void checkToken();
	}

	/**
	 * Factory passed to every ApiClient call. Unlike tokenChecker its accessors are not
	 * synchronized, and a task reads it afresh at each ApiClient step.
	 */
	private static ApiClient.RequestFactory requestFactory;
	/**
	 * Cached pool: each submitted request reuses an idle thread or gets a new one, so requests run
	 * concurrently and complete in no fixed order.
	 */
	private static final ExecutorService executor;
	/**
	 * Created with the no-argument Handler constructor, which binds to the Looper of the thread
	 * running the static initializer. That thread must have a Looper, and it is where
	 * BaseCallback's UI work executes.
	 */
	private static final Handler mainHandler;

	/**
	 * Starts null. setTokenChecker must run before any token-checked request executes; otherwise
	 * checkToken is called on null, the resulting NullPointerException is outside the caught
	 * types, and the callback is never called.
	 */
	private static TokenChecker tokenChecker;

	/**
	 * Request tasks call this at each ApiClient step, so a factory installed with
	 * setRequestFactory applies to every step that runs after the set.
	 */
	public static ApiClient.RequestFactory getRequestFactory() {
		return NakamapApi.requestFactory;
	}

	/**
	 * Shares the class monitor with getTokenChecker, so a checker set here is visible to pool
	 * threads that read it afterwards.
	 */
	public synchronized static void setTokenChecker(
			TokenChecker tokenChecker) {
		NakamapApi.tokenChecker = tokenChecker;
	}

	/**
	 * Each request reads the factory separately for buildUri, createRequest and execute. A
	 * replacement made while requests are in flight can therefore give one request two different
	 * factories.
	 */
	public static void setRequestFactory(ApiClient.RequestFactory requestFactory) {
		NakamapApi.requestFactory = requestFactory;
	}

	static {
		// Default factory, so requests have one without any setRequestFactory call.
		NakamapApi.requestFactory = new ApiClient.DefaultRequestFactory();
		executor = Executors.newCachedThreadPool();
		// Runs once, on whichever thread first touches this class; that choice fixes where
		// BaseCallback's toasts and dismissals run.
		mainHandler = new Handler();
	}

	/** フリーユーザの登録 (トークン確認なし) */
	public static final void signupFree(
			final Map<String, String> params,
			final Callback<ApiResponses.SignupFreeResponse> callback) {
		// Unlike every other request method here, this task skips the token checker, so it can run
		// before setTokenChecker has been called. It POSTs params to /2/signup/free and parses
		// with SignupFreeParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				// Remains null unless execute returns a parsed object; null combined with no
				// recorded error selects the status-code error path.
				ApiResponses.SignupFreeResponse data = null;
				try {

					// buildUri gets only the path here; for POST requests the map goes to
					// createRequest instead.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/2/signup/free");
					// The result is cast to HttpPost, matching the "POST" method string; the GET
					// methods cast to HttpGet in the same way.
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					// A fresh holder per request, passed to execute and then read for the error,
					// status code and body that decide which callback runs.
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.SignupFreeParser.getInstance());
					// A recorded throwable takes priority even if data is non-null. Only with no
					// throwable does null data mean a failure reported by status and body, for
					// example onError(400, body).
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						// Non-null data with no recorded error is the only route to onResponse.
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					// The catches are ordered subclass-first: UnsupportedEncodingException and
					// ClientProtocolException both extend IOException, so listing IOException
					// first would not compile. All three print and forward to onError(Throwable);
					// other exception types leave run() uncaught.
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		// Returns before any network work. The callback runs later on a pool thread that also
		// reads params there, so the caller must not change the map after this call.
		executor.execute(command);
	}

	/** アプリケーション情報の取得 */
	public static final void getApp(
			final Map<String, String> params,
			final Callback<ApiResponses.AppResponse> callback) {
		// GETs /1/app/{uid}: the uid entry becomes a path segment and the remaining entries go to
		// buildUri; the result is parsed by AppParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AppResponse data = null;
				try {
					// Runs on the pool thread ahead of everything else in the task, so whatever it
					// does delays only this request and never the caller.
					getTokenChecker().checkToken();

					// Example: uid app123 gives /1/app/app123; a missing uid is formatted as the
					// literal text null.
					String path = String.format("/1/app/%s", params.get("uid"));
					// This edits the caller's map, so uid is gone from it once the task has run.
					// Removing it after the path is built keeps uid from also being sent as a
					// parameter.
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					// No params are given to createRequest for GET, so everything the server
					// receives from the map is in the URI string built above.
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AppParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 通報する
	 */
	public static final void postAccusation(
			final Map<String, String> params,
			final Callback<ApiResponses.ReportResponse> callback) {
		// POSTs to /1/accusations with the whole params map given to createRequest; the result is
		// parsed by ReportParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ReportResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/accusations");
					// With POST, the map goes to createRequest and the URI is just the base plus
					// path.
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ReportParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						// A null parse with no throwable reports the holder's status code and raw
						// body, which BaseCallback turns into a toast.
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * パブリックグループを作る
	 */
	public static final void createPublicGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.CreatePublicGroupResponse> callback) {
		// POSTs to /1/public_groups with params untouched, and parses the reply with
		// CreatePublicGroupParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.CreatePublicGroupResponse data = null;
				try {
					// As in every method except signupFree, a null token checker stops the task
					// here before any request is built.
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/public_groups");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.CreatePublicGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * パブリックグループ一覧の取得
	 */
	public static final void getPublicGroupTree(
			final Map<String, String> params,
			final Callback<ApiResponses.PublicGroupTreeResponse> callback) {
		// GETs /1/public_groups/tree with the entire map handed to buildUri. Nothing is removed,
		// so the caller's map is left as it was.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PublicGroupTreeResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Passing params to buildUri rather than createRequest is what distinguishes
					// the GET methods: their parameters can only travel in the URI.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/public_groups/tree", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PublicGroupTreeParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * パブリックグループ検索
	 */
	public static final void searchPublicGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.PublicGroupSearchResponse> callback) {
		// GETs /1/public_groups/search; the search criteria come only from the params passed whole
		// to buildUri, and the result is parsed by PublicGroupSearchParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PublicGroupSearchResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/public_groups/search", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PublicGroupSearchParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * パブリックグループの公開を変える
	 */
	public static final void updateGroupVisibility(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupVisibilityResponse> callback) {
		// POSTs to /1/group/{uid}/visibility and parses with GroupVisibilityParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupVisibilityResponse data = null;
				try {
					getTokenChecker().checkToken();

					// uid is read inside the buildUri call and removed right after, before
					// createRequest, so the POST body carries every entry except uid. Example:
					// {uid: g1, x: 1} posts x=1 to /1/group/g1/visibility.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/visibility", params.get("uid")));
					// Must stay after the line above and before createRequest: earlier would put
					// null in the path, later would send uid in the body too.
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupVisibilityParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 指定されたユーザが参加しているパブリックグループの取得
	 */
	public static final void getUserVisibleGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.UserVisibleGroupsResponse> callback) {
		// GETs /1/user/{uid}/visible_groups, using the same uid-to-path step as getApp; parsed by
		// UserVisibleGroupsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UserVisibleGroupsResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Example: uid u42 gives /1/user/u42/visible_groups, and the other entries
					// become URI parameters.
					String path = String.format("/1/user/%s/visible_groups", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UserVisibleGroupsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 自分が参加しているパブリックグループの取得
	 */
	public static final void getMyVisibleGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.PublicGroupsResponse> callback) {
		// GETs /1/me/profile/visible_groups; no entry is taken out of params for the path, and the
		// reply goes through PublicGroupsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PublicGroupsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/profile/visible_groups", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PublicGroupsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * contacts をアップロード
	 */
	public static final void uploadContacts(
			final Map<String, String> params,
			final Callback<ApiResponses.AddContactResponse> callback) {
		// POSTs to /1/me/contacts and parses with AddContactParser. uploadContacts2 posts to the
		// same path, and the two differ only in parser and response type.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AddContactResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AddContactParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * contacts をアップロード
	 */
	public static final void uploadContacts2(
			final Map<String, String> params,
			final Callback<ApiResponses.UploadContacts2Response> callback) {
		// Sends the same request as uploadContacts; pick between them by the response type wanted,
		// since only UploadContacts2Parser differs.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UploadContacts2Response data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UploadContacts2Parser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 連絡帳一覧の取得
	 */
	public static final void getContacts(
			final Map<String, String> params,
			final Callback<ApiResponses.ContactsResponse> callback) {
		// GETs the same /1/me/contacts path that the upload methods POST to; here the map goes to
		// buildUri and ContactsParser reads the reply.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ContactsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ContactsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * おすすめ一覧の取得
	 */
	public static final void getRecommendedContacts(
			final Map<String, String> params,
			final Callback<ApiResponses.RecommendedContactsResponse> callback) {
		// GETs /1/me/contacts/recommended with params in the URI, parsed by
		// RecommendedContactsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RecommendedContactsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts/recommended", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					// A ListResponseHolder replaces the usual ResponseHolder, but the branches
					// below still read only getError, getStatusCode and getBody from it.
					ApiClient.ListResponseHolder errorHolder = new ApiClient.ListResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RecommendedContactsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** contacts を削除 */
	public static final void removeContacts(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveContactsResponse> callback) {
		// POSTs to /1/me/contacts/remove with RemoveContactsParser; removeContacts2 sends the
		// identical request with RemoveContacts2Parser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveContactsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts/remove");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveContactsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** contacts を削除 */
	public static final void removeContacts2(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveContacts2Response> callback) {
		// Same path and body as removeContacts; only the parser and the callback's response type
		// differ.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveContacts2Response data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/contacts/remove");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveContacts2Parser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 任意のIDを設定
	 */
	public static final void setExternalId(
			final Map<String, String> params,
			final Callback<ApiResponses.ExternalIdResponse> callback) {
		// POSTs params to /1/me/ex_id and parses the reply with ExternalIdParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ExternalIdResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/ex_id");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ExternalIdParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * プロフィールの変更
	 */
	public static final void updateProfile(
			final Map<String, String> params,
			final Callback<ApiResponses.UpdateProfileResponse> callback) {
		// POSTs to /1/me/profile with plain params only. There is no file part here, unlike
		// uploadIcon and uploadCover.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UpdateProfileResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/profile");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UpdateProfileParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * ブロックユーザ 登録
	 */
	public static final void addBlockingUsers(
			final Map<String, String> params,
			final Callback<ApiResponses.AddBlockingUsersResponse> callback) {
		// POSTs to /1/me/blocking_users. getBlockingUsers GETs the same path, and
		// removeBlockingUsers posts to its remove child.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AddBlockingUsersResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/blocking_users");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AddBlockingUsersParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * ブロックユーザ 削除
	 */
	public static final void removeBlockingUsers(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveBlockingUsersResponse> callback) {
		// POSTs to /1/me/blocking_users/remove with all params in the request, parsed by
		// RemoveBlockingUsersParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveBlockingUsersResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/blocking_users/remove");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveBlockingUsersParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * ブロックユーザ 一覧の取得
	 */
	public static final void getBlockingUsers(
			final Map<String, String> params,
			final Callback<ApiResponses.BlockingUsersResponse> callback) {
		// GETs /1/me/blocking_users with params in the URI, parsed by BlockingUsersParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.BlockingUsersResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/blocking_users", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.BlockingUsersParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * アイコンの変更
	 */
	public static final void uploadIcon(
			final Map<String, String> params,
			final Callback<ApiResponses.ProfileUpdateResponse> callback) {
		// POSTs to /1/me/icon, as a file upload when params holds an icon entry and as a plain
		// POST otherwise; parsed by ProfileUpdateParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ProfileUpdateResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Declared without a value so that each branch of the if below assigns it
					// once.
					HttpPost request;
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/icon");
					// The icon value is a local file path. Example: {icon: /sdcard/a.png, x: 1}
					// sends x=1 as a field and the file under the part name icon; without an icon
					// entry the POST carries only the plain params.
					if (params.get("icon") != null) {
						File image = new File(params.get("icon"));
						// Removed before createRequest so the path string is not also sent as a
						// text field; the removal also takes it out of the caller's map.
						params.remove("icon");
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params, "icon", image);
					} else
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);

					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ProfileUpdateParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * カバーの変更
	 */
	public static final void uploadCover(
			final Map<String, String> params,
			final Callback<ApiResponses.CoverUpdateResponse> callback) {
		// Same structure as uploadIcon, with key and part name cover, posted to /1/me/cover and
		// parsed by CoverUpdateParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.CoverUpdateResponse data = null;
				try {
					getTokenChecker().checkToken();

					HttpPost request;
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/cover");
					// Only a non-null value selects the file form. No existence check is made, so
					// a File is built for whatever path string is given.
					if (params.get("cover") != null) {
						File image = new File(params.get("cover"));
						params.remove("cover");
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params, "cover", image);
					} else
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);

					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.CoverUpdateParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 自分情報の取得
	 */
	public static final void getMe(
			final Map<String, String> params,
			final Callback<ApiResponses.MeResponse> callback) {
		// GETs /1/me with params handed to buildUri, parsed by MeParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.MeResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.MeParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 設定値の取得
	 */
	public static final void getSettings(
			final Map<String, String> params,
			final Callback<ApiResponses.SettingsResponse> callback) {
		// GETs /1/me/settings. updateSearchable, updateReceiveFriendsNotice and
		// updateReceiveNewsNotice POST to child paths of it.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.SettingsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/settings", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.SettingsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 検索可かの変更
	 */
	public static final void updateSearchable(
			final Map<String, String> params,
			final Callback<ApiResponses.SearchableResponse> callback) {
		// POSTs params to /1/me/settings/searchable, parsed by SearchableParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.SearchableResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/settings/searchable");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.SearchableParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 友達登録通知が来るかの変更
	 */
	public static final void updateReceiveFriendsNotice(
			final Map<String, String> params,
			final Callback<ApiResponses.ReceiveFriendsNoticeResponse> callback) {
		// POSTs params to /1/me/settings/receive_friends_notice, parsed by
		// ReceiveFriendsNoticeParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ReceiveFriendsNoticeResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/settings/receive_friends_notice");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ReceiveFriendsNoticeParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * お知らせ通知受信可否の変更
	 */
	public static final void updateReceiveNewsNotice(
			final Map<String, String> params,
			final Callback<ApiResponses.ReceiveNewsNoticeResponse> callback) {
		// POSTs params to /1/me/settings/receive_news_notice, parsed by ReceiveNewsNoticeParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ReceiveNewsNoticeResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/me/settings/receive_news_notice");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ReceiveNewsNoticeParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** ユーザ情報の取得 */
	public static final void getUser(
			final Map<String, String> params,
			final Callback<ApiResponses.ProfileResponse> callback) {
		// GETs /1/user/{uid}, parsed by ProfileParser; getUserV2 uses the version 2 path and a
		// different parser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ProfileResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Example: uid 7 gives /1/user/7 with no trailing slash, and every other entry
					// goes to buildUri.
					String path = String.format("/1/user/%s", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ProfileParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** ユーザ情報の取得 */
	public static final void getUserV2(
			final Map<String, String> params,
			final Callback<ApiResponses.UserInfoResponse> callback) {
		// GETs the version 2 user path and parses with UserInfoParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UserInfoResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Note the trailing slash: uid 7 gives /2/user/7/, unlike getUser's /1/user/7.
					String path = String.format("/2/user/%s/", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UserInfoParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** ユーザー検索 */
	public static final void searchUsers(
			final Map<String, String> params,
			final Callback<ApiResponses.UserSearchResponse> callback) {
		// GETs /1/users/search with the query taken entirely from params, parsed by
		// UserSearchParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UserSearchResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/users/search", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UserSearchParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 招待の作成
	 */
	public static final void createInvitation(
			final Map<String, String> params,
			final Callback<ApiResponses.InvitationResponse> callback) {
		// POSTs params to /1/invitations, parsed by InvitationParser; addInvitationRecipients then
		// addresses a single invitation by uid.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.InvitationResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/invitations");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.InvitationParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 受信者の追加
	 */
	public static final void addInvitationRecipients(
			final Map<String, String> params,
			final Callback<ApiResponses.InvitationRecipientsResponse> callback) {
		// POSTs to /1/invitation/{uid}/recipients with uid moved out of the body into the path.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.InvitationRecipientsResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Example: uid i9 targets /1/invitation/i9/recipients, and the remaining
					// entries are posted.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/invitation/%s/recipients", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.InvitationRecipientsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * スタンプ定義一覧の取得
	 */
	public static final void getStamps(
			final Map<String, String> params,
			final Callback<ApiResponses.StampsResponse> callback) {
		// GETs /1/stamps with params in the URI, parsed by StampsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.StampsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/stamps", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.StampsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * スタンプをアンロックする
	 */
	public static final void unlockStamp(
			final Map<String, String> params,
			final Callback<ApiResponses.StampUnlockResponse> callback) {
		// POSTs to /1/stamp/{uid}/unlock; uid leaves the map before createRequest.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.StampUnlockResponse data = null;
				try {
					getTokenChecker().checkToken();

					// Example: uid s3 posts to /1/stamp/s3/unlock with whatever other entries
					// remain.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/stamp/%s/unlock", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.StampUnlockParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * アンロック済みスタンプの取得
	 */
	public static final void getUnlockedStamp(
			final Map<String, String> params,
			final Callback<ApiResponses.UnlockedStampResponse> callback) {
		// GETs /1/stamp/{uid}/unlocked, parsed by UnlockedStampParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UnlockedStampResponse data = null;
				try {
					getTokenChecker().checkToken();

					// The GET form of the stamp path: the uid is formatted in, then removed so it
					// does not also appear among the URI parameters.
					String path = String.format("/1/stamp/%s/unlocked", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UnlockedStampParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 広告レコメンドの取得
	 */
	public static final void getAdRecommends(
			final Map<String, String> params,
			final Callback<ApiResponses.AdRecommendsResponse> callback) {
		// GETs /1/ad/recommends with params in the URI, parsed by AdRecommendsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AdRecommendsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/ad/recommends", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AdRecommendsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * ユーザランキング統計情報の取得
	 */
	public static final void getRanking(
			final Map<String, String> params,
			final Callback<ApiResponses.RankingResponse> callback) {
		// GETs /1/ranking/{ranking_id}/ with a trailing slash, parsed by RankingParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RankingResponse data = null;
				try {
					getTokenChecker().checkToken();

					// This path is keyed on ranking_id, not uid; a uid entry would stay in params
					// and go to buildUri. Example: ranking_id weekly gives /1/ranking/weekly/.
					String path = String.format("/1/ranking/%s/", params.get("ranking_id"));
					params.remove("ranking_id");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RankingParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * ユーザランキング定義一覧の取得
	 */
	public static final void getRankings(
			final Map<String, String> params,
			final Callback<ApiResponses.RankingsResponse> callback) {
		// GETs /1/rankings/, trailing slash included, with params in the URI, parsed by
		// RankingsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RankingsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/rankings/", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RankingsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * アプリデータの取得
	 */
	public static final void getAppData(
			final Map<String, String> params,
			final Callback<ApiResponses.AppDataResponse> callback) {
		// GETs /1/appdata/ with params in the URI; removeAppData posts to /1/appdata/remove
		// instead.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AppDataResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/appdata/", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AppDataParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * アプリデータの削除
	 */
	public static final void removeAppData(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveAppDataResponse> callback) {
		// POSTs params to /1/appdata/remove, parsed by RemoveAppDataParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveAppDataResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/appdata/remove");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveAppDataParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 広告インプレッショントラッキング
	 */
	public static final void trackAdImpression(
			final Map<String, String> params,
			final Callback<ApiResponses.AdImpressionResponse> callback) {
		// POSTs params to /1/ad/tracking/imp. The impression, click and conversion trackers differ
		// only in their last path segment and parser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AdImpressionResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/ad/tracking/imp");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AdImpressionParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 広告クリックトラッキング
	 */
	public static final void trackAdClick(
			final Map<String, String> params,
			final Callback<ApiResponses.AdClickResponse> callback) {
		// POSTs params to /1/ad/tracking/click, parsed by AdClickParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AdClickResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/ad/tracking/click");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AdClickParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 広告コンバージョントラッキング
	 */
	public static final void trackAdConversion(
			final Map<String, String> params,
			final Callback<ApiResponses.AdConversionResponse> callback) {
		// POSTs params to /1/ad/tracking/conversion, parsed by AdConversionParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AdConversionResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/ad/tracking/conversion");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AdConversionParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 新着の広告の取得
	 */
	public static final void getNewAd(
			final Map<String, String> params,
			final Callback<ApiResponses.NewAdResponse> callback) {
		// GETs /1/ad/new_ad with params in the URI, parsed by NewAdParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.NewAdResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/ad/new_ad", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.NewAdParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 通知をプッシュ
	 */
	public static final void notifyContacts(
			final Map<String, String> params,
			final Callback<ApiResponses.NotifyContactsResponse> callback) {
		// POSTs params to /1/notify_contacts, parsed by NotifyContactsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.NotifyContactsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/notify_contacts");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.NotifyContactsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * バインドの開始
	 */
	public static final void startBind(
			final Map<String, String> params,
			final Callback<ApiResponses.BindStartResponse> callback) {
		// POSTs params to /1/bind/start, parsed by BindStartParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.BindStartResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/bind/start");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.BindStartParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * SDK レポートの取得
	 */
	public static final void getSdkReport(
			final Map<String, String> params,
			final Callback<ApiResponses.SdkReportResponse> callback) {
		// GETs /1/sdk/report with params in the URI, parsed by SdkReportParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.SdkReportResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/sdk/report", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.SdkReportParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 利用規約の取得
	 */
	public static final void getTerms(
			final Map<String, String> params,
			final Callback<ApiResponses.TermsResponse> callback) {
		// GETs /1/terms with params in the URI, parsed by TermsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.TermsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/terms", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.TermsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 通知一覧の取得
	 */
	public static final void getNotifications(
			final Map<String, String> params,
			final Callback<ApiResponses.NotificationsResponse> callback) {
		// GETs the version 2 path /2/notifications, parsed by NotificationsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.NotificationsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/2/notifications", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					// One of three methods using ListResponseHolder, along with
					// getRecommendedContacts and getGroups; the error routing below is unchanged.
					ApiClient.ListResponseHolder errorHolder = new ApiClient.ListResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.NotificationsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * Returns the pool the request methods submit to. Work submitted here competes with API
	 * requests for threads, and after a shutdown of this pool later execute calls are rejected.
	 */
	public static final ExecutorService getExecutor() {
		return NakamapApi.executor;
	}

	/**
	 * 自分の参加しているグループ一覧の取得
	 */
	public static final void getGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupsResponse> callback) {
		// GETs /2/groups with params in the URI and a ListResponseHolder, parsed by GroupsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/2/groups", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					// List holder again; only its error, status and body getters are used.
					ApiClient.ListResponseHolder errorHolder = new ApiClient.ListResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** アクセストークンが有効かどうか取得するインターフェースを取得 */
	public synchronized static TokenChecker getTokenChecker() {
		// Null until setTokenChecker has been called.
		return NakamapApi.tokenChecker;
	}

	/**
	 * POSTs params to /1/groups. Compare postGroup, which posts to /1/group, and create1on1Group,
	 * which posts to /1/groups/1on1s.
	 */
	public static final void createGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.CreateGroupResponse> callback) {
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.CreateGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/groups");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.CreateGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 1on1 グループを新規作成
	 */
	public static final void create1on1Group(
			final Map<String, String> params,
			final Callback<ApiResponses.ChatStartResponse> callback) {
		// POSTs params to /1/groups/1on1s, parsed by ChatStartParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ChatStartResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/groups/1on1s");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ChatStartParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループの参加
	 */
	public static final void joinGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.JoinGroupResponse> callback) {
		// POSTs to /1/group/join with no path segment taken from params; joinGroupV2 instead puts
		// the uid in the path.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.JoinGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/join");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.JoinGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループの参加(v2)
	 */
	public static final void joinGroupV2(
			final Map<String, String> params,
			final Callback<ApiResponses.JoinGroupV2Response> callback) {
		// POSTs to /2/group/{uid}/join, parsed by JoinGroupV2Parser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.JoinGroupV2Response data = null;
				try {
					getTokenChecker().checkToken();

					// Example: uid g5 posts to /2/group/g5/join; uid is removed on the next line
					// so it is not posted as well.
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/2/group/%s/join", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.JoinGroupV2Parser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ情報の取得
	 */
	public static final void getGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupCreateResponse> callback) {
		// GETs /1/group/{uid}, parsed by GroupCreateParser, the same parser getGroupList uses.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupCreateResponse data = null;
				try {
					getTokenChecker().checkToken();

					String path = String.format("/1/group/%s", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupCreateParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ情報の取得(v2)
	 */
	public static final void getGroupV2(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupV2Response> callback) {
		// GETs /2/group/{uid} with the remaining entries in the URI, parsed by GroupV2Parser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupV2Response data = null;
				try {
					getTokenChecker().checkToken();

					String path = String.format("/2/group/%s", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupV2Parser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ情報取得
	 */
	public static final void getGroupList(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupCreateResponse> callback) {
		// GETs /2/group with the whole map in the URI. Unlike getGroup and getGroupV2, no uid is
		// pulled into the path.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupCreateResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/2/group", params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupCreateParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 指定したグループにチャットを投稿
	 */
	public static final void postGroupChat(
			final Map<String, String> params,
			final Callback<ApiResponses.PostChatResponse> callback) {
		// POSTs to /1/group/{uid}/chats, switching to a file upload for images that are not
		// stamps; parsed by PostChatParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PostChatResponse data = null;
				try {
					getTokenChecker().checkToken();

					// uid is removed before the image check below. When image_type is stamp, the
					// image value stays in params and is posted as an ordinary field. A missing
					// image_type counts as not stamp, because "stamp".equals(null) is false.
					HttpPost request;
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/chats", params.get("uid")));
					params.remove("uid");
					// スタンプ以外の画像はマルチパートで送る
					if (params.get("image") != null && !"stamp".equals(params.get("image_type"))) {
						// Example: {uid: g1, image: /tmp/p.jpg} uploads the file as part image to
						// /1/group/g1/chats, while {image: s1, image_type: stamp} sends image=s1
						// as text.
						File image = new File(params.get("image"));
						params.remove("image");
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params, "image", image);
					} else
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);

					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PostChatParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * 指定したグループのチャットの返信を取得
	 */
	public static final void getGroupChatReplies(
			final Map<String, String> params,
			final Callback<ApiResponses.ChatRepliesResponse> callback) {
		// GETs /1/group/{uid}/chats/replies, parsed by ChatRepliesParser; uid leaves the map
		// before buildUri.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.ChatRepliesResponse data = null;
				try {
					getTokenChecker().checkToken();

					String path = String.format("/1/group/%s/chats/replies", params.get("uid"));
					params.remove("uid");
					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), path, params);
					HttpGet request = (HttpGet) ApiClient.createRequest(getRequestFactory(), "GET", uriBuilder.build().toString());
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.ChatRepliesParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループにメンバーを追加
	 */
	public static final void addGroupMembers(
			final Map<String, String> params,
			final Callback<ApiResponses.AddToGroupResponse> callback) {
		// POSTs to /1/group/{uid}/members. addMembers posts to /1/group/members with no uid in the
		// path.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AddToGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/members", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AddToGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループにメンバーを追加
	 */
	public static final void addMembers(
			final Map<String, String> params,
			final Callback<ApiResponses.AddMembersResponse> callback) {
		// POSTs the whole map to /1/group/members, parsed by AddMembersParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.AddMembersResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/members");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.AddMembersParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ内のチャット削除
	 */
	public static final void removeGroupChat(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveChatResponse> callback) {
		// POSTs to /1/group/{uid}/chats/remove; the chat selection travels in the remaining body
		// entries.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveChatResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/chats/remove", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveChatParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループから脱退
	 */
	public static final void leaveGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.PartGroupResponse> callback) {
		// POSTs to /1/group/{uid}/part for one group; leaveGroups posts to /1/group/part with no
		// uid in the path.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PartGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/part", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PartGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループから脱退(複数)
	 */
	public static final void leaveGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.PartGroupsResponse> callback) {
		// POSTs the whole map to /1/group/part, parsed by PartGroupsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PartGroupsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/part");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PartGroupsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** 指定したメンバーをグループからキック */
	public static final void kickGroupMember(
			final Map<String, String> params,
			final Callback<ApiResponses.KickMemberResponse> callback) {
		// POSTs to /1/group/{uid}/kick; the uid picks the group and the other entries are posted.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.KickMemberResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/kick", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.KickMemberParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/** 指定したメンバーをグループからキック */
	public static final void kickGroupMembers(
			final Map<String, String> params,
			final Callback<ApiResponses.KickMembersResponse> callback) {
		// POSTs the whole map to /1/group/kick, parsed by KickMembersParser; no path segment is
		// extracted.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.KickMembersResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/kick");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.KickMembersParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループを削除
	 */
	public static final void deleteGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveGroupResponse> callback) {
		// POSTs to /1/group/{uid}/remove, parsed by RemoveGroupParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/remove", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループを削除(複数)
	 */
	public static final void deleteGroups(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveGroupsResponse> callback) {
		// POSTs the whole map to /1/group/remove, parsed by RemoveGroupsParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveGroupsResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/remove");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveGroupsParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループの設定変更
	 */
	public static final void updateGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.UpdateGroupResponse> callback) {
		// POSTs to /1/group/{uid}, the same path getGroup reads with GET, with the remaining
		// entries as the update.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.UpdateGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.UpdateGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ新規作成
	 */
	public static final void postGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.PostGroupResponse> callback) {
		// POSTs params to /1/group, parsed by PostGroupParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.PostGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.PostGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループアイコンの変更
	 */
	public static final void uploadGroupIcon(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupIconResponse> callback) {
		// POSTs to /1/group/{uid}/icon, as a file upload when an icon entry is present; parsed by
		// GroupIconParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupIconResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/icon", params.get("uid")));
					params.remove("uid");
					HttpPost request;
					// uid has already been removed, so the body holds the other fields plus the
					// icon file when one is given. Example: {uid: g2, icon: /tmp/i.png} uploads
					// part icon to /1/group/g2/icon.
					if (params.get("icon") != null) {
						File image = new File(params.get("icon"));
						params.remove("icon");
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params, "icon", image);
					} else
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);

					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupIconParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ壁紙の変更
	 */
	public static final void uploadGroupWallpaper(
			final Map<String, String> params,
			final Callback<ApiResponses.GroupWallpaperResponse> callback) {
		// POSTs to /1/group/{uid}/wallpaper, uploading the wallpaper file when present; parsed by
		// GroupWallpaperParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.GroupWallpaperResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/wallpaper", params.get("uid")));
					params.remove("uid");
					HttpPost request;
					// Same file rule as the icon uploads: a non-null wallpaper path becomes the
					// part named wallpaper and is removed from the fields.
					if (params.get("wallpaper") != null) {
						File image = new File(params.get("wallpaper"));
						params.remove("wallpaper");
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params, "wallpaper", image);
					} else
						request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);

					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.GroupWallpaperParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループ壁紙の削除
	 */
	public static final void removeGroupWallpaper(
			final Map<String, String> params,
			final Callback<ApiResponses.RemoveGroupWallpaperResponse> callback) {
		// POSTs to /1/group/{uid}/wallpaper/remove with no file handling.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.RemoveGroupWallpaperResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), String.format("/1/group/%s/wallpaper/remove", params.get("uid")));
					params.remove("uid");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.RemoveGroupWallpaperParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		executor.execute(command);
	}

	/**
	 * グループのオーナー権限移行
	 */
	public static final void transferGroup(
			final Map<String, String> params,
			final Callback<ApiResponses.TransferGroupResponse> callback) {
		// POSTs the whole map to /1/group/transfer, parsed by TransferGroupParser.
		Runnable command = new Runnable() {

			@Override
			public void run() {
				ApiResponses.TransferGroupResponse data = null;
				try {
					getTokenChecker().checkToken();

					Uri.Builder uriBuilder = ApiClient.buildUri(getRequestFactory(), "/1/group/transfer");
					HttpPost request = (HttpPost) ApiClient.createRequest(getRequestFactory(), "POST", uriBuilder.build().toString(), params);
					ApiClient.ResponseHolder errorHolder = new ApiClient.ResponseHolder();
					data = ApiClient.execute(getRequestFactory(), request, errorHolder, ApiResponses.TransferGroupParser.getInstance());
					if (errorHolder.getError() != null)
						callback.onError(errorHolder.getError());
					else {
						if (data == null)
							callback.onError(errorHolder.getStatusCode(), errorHolder.getBody());
						else
							callback.onResponse(data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(e);
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(e);
				}

			}
		};
		// As with every request method here, this returns before the request is sent; the outcome
		// reaches the callback on a pool thread.
		executor.execute(command);
	}
}
