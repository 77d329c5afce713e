package jp.altevik.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Dialog
{

	public static String GetDeviceUId(Context iContext)
	{
		return Secure.getString(iContext.getContentResolver(), Secure.ANDROID_ID);
	}

	public static void CopyToClipboard(final Context iContext, final String iText)
	{
		Handler h = new Handler(iContext.getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				ClipboardManager cm = (ClipboardManager) iContext.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(iText);
			}
		});
	}

	static public boolean CheckDialog(Context iContext)
	{
		boolean result = false;

		if (Obj != null && Obj.processed == false && Obj.processed2 == false)
		{
			PowerManager pm = (PowerManager) iContext.getSystemService(Context.POWER_SERVICE);
			if (pm.isScreenOn() == false)
			{
				if (Obj.dlg != null)
				{
					Obj.dlg.dismiss();
				}
				Obj.signal.countDown();
				Obj.processed2 = true;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	public static class Data
	{
		public volatile boolean processed = false;
		public boolean processed2 = false;
		public CountDownLatch signal;
		public boolean result;
		public Activity activity;
		public volatile AlertDialog dlg;
		public String pname;
		public String value = "";
		public boolean bvalue;
	};

	public static Data Obj;

	// フォアグラウンドのパッケージ名取得
	static String getName(Context iContext)
	{
		ActivityManager am = (ActivityManager) iContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> rtis = am.getRunningTasks(3);
		String pname;

		if (rtis.size() > 0)
		{
			RunningTaskInfo rti = rtis.get(0);
			pname = rti.topActivity.getPackageName();
		}
		else
		{
			Date date = new Date();
			pname = String.valueOf(date.getTime());
		}
		return pname;
	}

	static public String Show(final Activity iContext, final String iMsg, final String iValue, final boolean iIsNumeric)
	{
		Obj = new Data();
		Obj.signal = new CountDownLatch(1);
		Obj.activity = iContext;
		Obj.result = false;

		CallOnUIThread.call(iContext, new Runnable()
		{
			public void run()
			{
				Obj.value = iValue;

				final EditText e = new EditText(iContext);
				if (iIsNumeric == true)
				{
					// 数値のみ
					e.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				e.setSingleLine(true);
				e.setText(iValue);
				e.selectAll();

				AlertDialog.Builder b = new AlertDialog.Builder(iContext);

				OnClickListener listner = new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String v = e.getText().toString();

						// 制御コード削除
						if (v != null)
						{
							v = v.replaceAll("[\u0000-\u001f]", "");
						}
						Obj.value = v;
						if (which == DialogInterface.BUTTON_NEGATIVE)
						{
							Obj.value = "";
						}
						else
						{
							Obj.result = true;
						}
						Obj.processed = true;
						Obj.signal.countDown();
					}

				};

				b.setCancelable(false);
				b.setMessage(iMsg);
				b.setTitle("");
				b.setView(e);
				b.setPositiveButton("決定", listner);
				b.setNegativeButton("キャンセル", listner);

				// チギレ防止
				final AlertDialog dlg = b.create();
				e.setOnFocusChangeListener(new OnFocusChangeListener()
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						// ソフトキーボードを常に表示
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});

				Obj.dlg = dlg;
				dlg.show();
			}
		});

		// アプリ・プロセス名取得
		Obj.pname = getName(iContext);

		// フォアグランドスレッドチェック
		new Thread()
		{
			public void run()
			{
				do
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (Obj.processed == true)
					{
						// 正常終了
						return;
					}
					// スクリーンを監視
					CheckDialog(iContext);

					// フォアグラウンド切り替わり検出
				} while (Obj.pname.equals(Dialog.getName(iContext)) == true);

				// フォアグラウンドが切り替わったのでダイアログを閉じる
				if (Obj.dlg != null)
				{
					Obj.dlg.dismiss();
				}
				Obj.signal.countDown();
			}
		}.start();

		// スクリーン検出設定
		ScreenReceiver.setScreenReceiver(iContext);

		try
		{
			// アラーム割り込み設定
			AlarmReceiver.setAlarm(iContext);

			// 終了まで待つ
			try
			{
				Obj.signal.await();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			Obj.processed = true;
		}
		finally
		{
			// スクリーン検出設定削除
			ScreenReceiver.unsetScreenReceiver(iContext);
		}

		return Obj.value;
	}

	static public boolean GetDialogResult()
	{
		return Obj == null ? false : Obj.result;
	}

	static public boolean QueryYN(final Context iContext, final String iMsg)
	{
		final Data Obj = new Data();

		CallOnUIThread.call(iContext, new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder b = new AlertDialog.Builder(iContext);

				OnClickListener listner = new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Obj.bvalue = (which == DialogInterface.BUTTON_POSITIVE);
						Obj.processed = true;
					}

				};

				b.setCancelable(false);
				b.setMessage(iMsg);
				b.setTitle("");
				b.setPositiveButton("はい", listner);
				b.setNegativeButton("いいえ", listner);
				b.show();

			}
		});

		while (Obj.processed == false)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return Obj.bvalue;
	}

	static public void showInfo(final Context iContext, final String iMsg)
	{
		Handler h = new Handler(iContext.getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder b = new AlertDialog.Builder(iContext);
				b.setMessage(iMsg);
				b.setTitle("");
				b.setPositiveButton("OK", null);
				b.show();
			}
		});
	}

}
