/*
 * Gives static access to a single GameHelper for sign-in, leaderboards and scores. Init stores the
 * activity and builds the helper with a listener. The other methods forward to that helper, and
 * most of them catch any exception and only print it. ApplicationPause maps true to the helper's
 * onStart and false to onStop.
 */
package jp.altevik.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;

public class PlayGamesBridge
{

	static Activity mActivity;
	static private HelperListner mHelperListener;
	static private GameHelper mHelper;
	/**
	 * Set only by SignIn and cleared on success or SignOut, so onSignInFailed shows its error
	 * dialog only for sign-ins that SignIn started.
	 */
	static private boolean mUserSignIn = false;

	static class HelperListner implements GameHelper.GameHelperListener
	{

		private HelperListner()
		{
		}

		private void showDialog(final String msg)
		{
			Handler h = new Handler(mActivity.getMainLooper());
			h.post(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
					b.setMessage(msg);
					b.setTitle("");
					b.setPositiveButton("閉じる", null);
					b.show();
				}
			});
		}

		@Override
		public void onSignInFailed()
		{
			GameHelper.SignInFailureReason reason = mHelper.getSignInError();
			// A null reason suppresses the dialog, but the sign-out below still runs.
			String error = reason == null ? null : "\n" + reason.toString();

			if (error != null && mUserSignIn == true)
			{
				showDialog("Google+ へのサインインに失敗しました" + error);
			}

			SignOut();
		}

		@Override
		public void onSignInSucceeded()
		{
			mUserSignIn = false;
		}

	};

	/**
	 * Call this first, because until it runs mHelper is null. Most calls then do nothing, and
	 * ChangeActivity throws inside its try, where the exception is printed.
	 */
	static public void Init(Activity iActivity, boolean iIsDebug)
	{
		mActivity = iActivity;
		mHelperListener = new HelperListner();
		mHelper = new GameHelper(mActivity, GameHelper.CLIENT_GAMES);
		mHelper.enableDebugLog(iIsDebug);
		mHelper.setup(mHelperListener);
	}

	static public void ApplicationPause(boolean iEnabled)
	{
		try
		{
			if (mHelper != null)
			{
				if (iEnabled == true)
				{
					mHelper.onStart(mActivity);
				}
				else
				{
					mHelper.onStop();
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void ChangeActivity(Activity iActivity)
	{
		try
		{
			mHelper.changeActivity(iActivity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void SignIn()
	{
		try
		{
			// SignOut clears mUserSignIn, so the flag must be set after this call and not before
			// it.
			SignOut();

			if (mHelper != null)
			{
				mUserSignIn = true;
				mHelper.beginUserInitiatedSignIn();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void SignOut()
	{
		try
		{
			mUserSignIn = false;
			if (mHelper != null)
			{
				mHelper.signOut(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void ShowLeaderBoard(String iLeaderBoardId)
	{
		try
		{
			if (mHelper != null)
			{
				mHelper.showLeaderBoard(iLeaderBoardId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void SendScore(String iLeaderBoardId, long iScore)
	{
		try
		{
			if (mHelper != null)
			{
				mHelper.sendScore(iLeaderBoardId, iScore);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public void onActivityResult(int request, int response, Intent data)
	{
		try
		{
			if (mHelper != null)
			{
				mHelper.onActivityResult(request, response, data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static public boolean IsSignedIn()
	{
		// Before Init this reports false.
		return mHelper == null ? false : mHelper.isSignedIn();
	}

	static public GameHelper GetHelper()
	{
		return mHelper;
	}
		
}
