package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The community part's client: set up once at start with the app's Context, it installs the API's
 * request factory and token checker and makes sure a current user exists. Its unread observer
 * polls the server for the current user's unread chats and sends "received_new_message" when the
 * count changes.
 */
public final class Nakamap implements NakamapApi.TokenChecker {

	private static final long UNREAD_POLL_INTERVAL = 30 * 1000L;

	private static Nakamap client;
	private static volatile boolean ignoreOfficialGroups;

	private final Context context;
	private final String clientId;
	private final String accountBaseName;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean observing;
	private volatile int unreadCount;

	private final Runnable unreadPoll = new Runnable() {
		@Override
		public void run() {
			UserValue user = UserSession.getCurrentUser();
			if (!observing || user == null) {
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", user.getToken());
			NakamapApi.getGroups(params, new NakamapApi.Callback<ApiResponses.GroupsResponse>() {
				@Override
				public void onResponse(ApiResponses.GroupsResponse response) {
					int count = 0;
					for (GroupDetailValue group : response.groups) {
						if (!(ignoreOfficialGroups && group.isOfficial())) {
							count += group.getUnreadCount();
						}
					}
					if (count != unreadCount) {
						unreadCount = count;
						NakamapBroadcastManager.getInstance(context).sendBroadcast(new Intent("received_new_message"));
					}
					pollLater();
				}

				@Override
				public void onError(int statusCode, String responseBody) {
					pollLater();
				}

				@Override
				public void onError(Throwable t) {
					pollLater();
				}
			});
		}
	};

	private Nakamap(Context context, String clientId, String accountBaseName) {
		this.context = context;
		this.clientId = clientId;
		this.accountBaseName = accountBaseName;
	}

	/**
	 * The first start signs up a free user named after accountBaseName and waits for it, as the
	 * screens read the current user at once; later starts keep the stored user.
	 */
	public static void setup(Context context, String clientId, String accountBaseName) {
		client = new Nakamap(context, clientId, accountBaseName);
		ResourceLookup.setContext(context);
		NakamapApi.setRequestFactory(new ApiClient.DefaultRequestFactory(context));
		NakamapApi.setTokenChecker(client);
		if (UserSession.getCurrentUser() == null) {
			signUp(clientId, accountBaseName);
		}
	}

	private static void signUp(String clientId, String accountBaseName) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", clientId);
		params.put("name", accountBaseName);
		try {
			// No network call may run on the main thread, so the API's executor makes it.
			ApiResponses.SignupFreeResponse response = NakamapApi.getExecutor().submit(new Callable<ApiResponses.SignupFreeResponse>() {
				@Override
				public ApiResponses.SignupFreeResponse call() throws Exception {
					return NakamapApi2.signUp(params);
				}
			}).get();
			InstallState.saveCreatedUser(response.user);
			CacheStore.setValue("SIGNUP", "LAST_SIGNUP", System.currentTimeMillis());
		} catch (Exception e) {
			// No user yet: the next start signs up again.
			e.printStackTrace();
		}
	}

	/** Signs up another free user as the first start does; it becomes the current user. */
	static void addAccount() {
		signUp(client.clientId, client.accountBaseName);
	}

	/** The client that setup made; null before it. */
	public static Nakamap sharedClient() {
		return client;
	}

	static Context getContext() {
		return client.context;
	}

	/** Whether the unread count leaves out official groups. */
	public static void setIgnoreOfficialGroups(boolean ignore) {
		ignoreOfficialGroups = ignore;
	}

	/** The unread count that the observer saw last, as the game's badge shows it. */
	public String badgeValue() {
		return String.valueOf(unreadCount);
	}

	public void startUnreadObserver() {
		stopUnreadObserver();
		observing = true;
		handler.post(unreadPoll);
	}

	public void stopUnreadObserver() {
		observing = false;
		handler.removeCallbacks(unreadPoll);
	}

	private void pollLater() {
		if (observing) {
			handler.postDelayed(unreadPoll, UNREAD_POLL_INTERVAL);
		}
	}

	/** Nothing expires the token that sign-up hands out, so there is nothing to refresh. */
	@Override
	public void checkToken() {
	}
}
