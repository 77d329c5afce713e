/*
 * Stand-in for the Play Games sign-in helper that PlayGamesBridge uses. Sign-in and leaderboards are a
 * Google service that is not rebuilt here: this class signs in locally, keeps the scores sent per
 * leaderboard and shows them in a plain dialog. A test may set signInFailure to make sign-ins fail.
 */
package jp.altevik.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameHelper {

	public static final int CLIENT_GAMES = 1;

	/** When not null, sign-ins fail with this reason. */
	public static SignInFailureReason signInFailure;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static class SignInFailureReason {
		private final int mServiceErrorCode;

		public SignInFailureReason(int serviceErrorCode) {
			mServiceErrorCode = serviceErrorCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ")";
		}
	}

	private Activity mActivity;
	private final int mClients;
	private boolean mDebugLog;
	private GameHelperListener mListener;
	private boolean mConnectOnStart;
	private boolean mSignedIn;
	private SignInFailureReason mSignInError;
	private final Map<String, List<Long>> mScores = new HashMap<String, List<Long>>();

	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
		mClients = clients;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	/** Signs in again silently when the user signed in before and has not signed out. */
	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart) {
			connect();
		}
	}

	public void onStop() {
		mSignedIn = false;
	}

	public void changeActivity(Activity activity) {
		mActivity = activity;
	}

	public SignInFailureReason getSignInError() {
		return mSignInError;
	}

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		connect();
	}

	public void signOut(boolean forgetSignIn) {
		mSignedIn = false;
		if (forgetSignIn) {
			mConnectOnStart = false;
		}
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public void sendScore(String leaderboardId, long score) {
		if (!mSignedIn) {
			throw new IllegalStateException("not signed in");
		}
		List<Long> scores = mScores.get(leaderboardId);
		if (scores == null) {
			scores = new ArrayList<Long>();
			mScores.put(leaderboardId, scores);
		}
		scores.add(score);
	}

	/** Shows the leaderboard's scores, best first, in a plain dialog. */
	public void showLeaderBoard(final String leaderboardId) {
		if (!mSignedIn) {
			throw new IllegalStateException("not signed in");
		}
		List<Long> scores = mScores.containsKey(leaderboardId) ? mScores.get(leaderboardId) : new ArrayList<Long>();
		Collections.sort(scores, Collections.reverseOrder());
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < scores.size(); i++) {
			text.append(i + 1).append(". ").append(scores.get(i)).append('\n');
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(leaderboardId).setMessage(text.toString())
						.setPositiveButton("OK", null).show();
			}
		});
	}

	/** The stand-in starts no resolution activity, so no result is for it. */
	public void onActivityResult(int request, int response, Intent data) {
	}

	/**
	 * The listener is called before connect returns. In the Play Games helper, sign-in completes
	 * later, through the client's callbacks.
	 */
	private void connect() {
		mSignInError = signInFailure;
		mSignedIn = mSignInError == null;
		if (mDebugLog) {
			Log.d("GameHelper", "clients " + mClients + (mSignedIn ? " signed in" : " sign-in failed: " + mSignInError));
		}
		if (mSignedIn) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}
}
