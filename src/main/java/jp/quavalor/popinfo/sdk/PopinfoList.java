/*
 * Shows stored push messages as a list: the newest messages across all categories, or every
 * message of the one category named in the EXTRA_CATEGORY extra. onCreate picks a layout, queries
 * the message content provider and binds each row through the inner cursor adapter. Tapping a row
 * opens PopinfoMessageView with the row id and both category extras. While the screen is resumed,
 * a receiver registered on the fly refreshes the list data on each UPDATE_LIST broadcast, and it
 * is removed on pause. The activity owns the cursor it opens in onCreate and closes it in
 * onDestroy.
 */
package jp.quavalor.popinfo.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// ポップインフォ一覧画面活動クラス
public class PopinfoList extends PopinfoActivity {
	// 一覧表示するメッセージのカテゴリーを指定するEXTRAキー
	public static final String EXTRA_CATEGORY = "category";
	// 全カテゴリ indicator
	public static final String CATEGORY_ALL = "category_all";
	/**
	 * Opened in onCreate, handed to the adapter, and closed in onDestroy; subclasses reach it
	 * through getCursor.
	 */
	private Cursor cursor;
	private ListView listView;
	/**
	 * Non-null only between onResume and onPause; onPause relies on this null check so the
	 * receiver is never unregistered twice.
	 */
	private BroadcastReceiver receiver;
	// 表示対象メッセージカテゴリ
	String category = null;
	// 全カテゴリ表示時true
	Boolean categoryAll = null;
	
	protected Cursor getCursor() {
		return cursor;
	}
	
	protected ListView getListView() {
		return listView;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 当クラスの場合、アクティビティ開始前コールバックの呼び出し
		if (PopinfoList.class == getClass()) {
			// コールバックを呼び出し、falseが返った場合、当アクティビティを終了
			if (CallbackDispatcher.notifyStartPopinfoListActivity(this, getIntent()) == false) {
				// Returning right after finish skips all view setup and the database query, which
				// is why the cursor can still be null in onDestroy.
				finish();
				return;
			}
		}

		// 選択されたカテゴリーの取得
		category = getIntent().getStringExtra(EXTRA_CATEGORY);
		
		// 選択されたカテゴリー別の一覧レイアウトリソース解決
		int layoutId = 0;
		// A layout named after the category is tried first, e.g. category "news" looks up
		// popinfo_list_news. A result of 0 is treated as not found, and the generic popinfo_list
		// layout is used instead.
		if (category != null) {
			layoutId = PopinfoUtils.getResourceId(this, "popinfo_list_" + category, "layout");
		}
		if (layoutId == 0) {
			layoutId = PopinfoUtils.getResourceId(this, "popinfo_list", "layout");
		}

		// ビューの調達
		setContentView(layoutId);
		// The chosen layout must contain views with the framework ids android:id/list and
		// android:id/empty. The ListView shows the empty view whenever the adapter has no rows.
		listView = (ListView)findViewById(getResources().getIdentifier("list", "id", "android"));
		listView.setEmptyView(findViewById(getResources().getIdentifier("empty", "id", "android")));
		// ヘッダの格納
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The header row is added only in landscape and only when the popinfo_list_header
			// layout exists. It is added as not selectable, so tapping it opens no message.
			int headerLayoutId = PopinfoUtils.getResourceId(this, "popinfo_list_header", "layout");
			if (0 < headerLayoutId) {
				View header = getLayoutInflater().inflate(headerLayoutId, null);
				listView.addHeaderView(header, null, false);
			}
		}

		// 全カテゴリは入っていない
		categoryAll = null;
		// categoryAll stays null when a category is given and becomes true only without one; both
		// values go to the message view as intent extras.
		if (category != null) {
			// Any failure while resolving the category title is swallowed, and the layout's header
			// text is left unchanged.
			try {
				// 選択されたカテゴリーのタイトルを取得して作成
				String title = PopinfoUtils.getFormattedString(this, "popinfo_category_" + category, new Object[] { null });
				if (title != null) {
					TextView header = (TextView)findViewById(PopinfoUtils.getResourceId(this, "list_header", "id"));
					if (header != null) {
						header.setText(title);
					}
				}
			} catch (Exception e) {
			}
		} else { // 全カテゴリ一覧表示ならフラグを立てます
			categoryAll = true;
		}
		
		// データベースの取得
		// カテゴリにより、表示する内容を切り替える
		if (category == null) {
			// Without a category, the sort-order argument carries a LIMIT clause. With a stored
			// count of 20 it becomes "sent DESC LIMIT 20", and the provider passes it as the ORDER
			// BY text, which is how the limit reaches SQLite.
			int listNumber = PreferenceStore.getMessagesNum(this); 
			String limit = String.format("%s DESC LIMIT %d", "sent", listNumber);
			cursor = getContentResolver().query(Popinfo.MessageColumns.getContentUri(this), null, null, null, limit);
		} else {
			String where = "category=?";
			// A category list has no limit, and its null sort order makes the provider fall back
			// to newest first.
			cursor = getContentResolver().query(Popinfo.MessageColumns.getContentUri(this), null, where, new String[] { category }, null);
		}
		MessageCursorAdapter adapter = new MessageCursorAdapter(this, cursor);
		// リストビューにデリゲートの割り当て
		listView.setAdapter(adapter);
		// リストアイテムクリック時処理デリゲート
		listView.setOnItemClickListener(new OnItemClickListener() {
			// The id given here is the row's _id column as CursorAdapter reads it from the cursor,
			// so a header row at the top doesn't shift which message opens.
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// メッセージの表示開始
				Intent intent = new Intent(PopinfoList.this, PopinfoMessageView.class);
				// 選択されたメッセージのIDをEXTRAに設定
				intent.putExtra("id", String.valueOf(id));
				// メッセージリストからタップの場合、_listを設定
				intent.putExtra("src", "_list");
				// カテゴリーを付加
				intent.putExtra(PopinfoList.EXTRA_CATEGORY, category);
				// 全カテゴリフラグも付加
				intent.putExtra(PopinfoList.CATEGORY_ALL, categoryAll);
				startActivity(intent);
			}
		});
		
        // アイコンとしてのアプリケーションアイコンの表示
		ImageView image = (ImageView)findViewById(PopinfoUtils.getResourceId(this, "icon", "id"));
		if (image != null) {
			PopinfoUtils.showIcon(this, image, null);
		}
		
		// タイトルバーとしてのアプリケーション名の表示
        TextView title = (TextView)findViewById(PopinfoUtils.getResourceId(this, "title", "id"));
        if (title  != null) {
			title.setText(PopinfoUtils.getFormattedString(this, "popinfo_list_title", PopinfoUtils.getAppLabel(this)));
        }
		
		// リスト表示の時点で直接通知メッセージをクリアする
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();

		// 一覧データを更新する
		Popinfo.updateListData(this);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is null when onCreate ended early after the start callback returned false.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 本アクティビティ消隠蔽コールバックの呼び出し
		CallbackDispatcher.notifyViewDisappeared(this);
		
		// レシーバーをはずす
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 本アクティビティ表示コールバックの呼び出し
		CallbackDispatcher.notifyViewAppeared(this);
		
		// 動的にブロードキャストレシーバーを登録
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each UPDATE_LIST broadcast reruns the same list-data refresh that onCreate runs
				// once.
				Popinfo.updateListData(PopinfoList.this);
			}
		};
		// Only senders holding the permission "<package>.permission.C2D_MESSAGE" can deliver this
		// broadcast. A fresh receiver is built on every resume and dropped on pause.
		registerReceiver(receiver, new IntentFilter("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST"),
		                 getPackageName() + ".permission.C2D_MESSAGE", null);
	}
	
	/**
	 * メッセージカーソルアダプタ
	 */
	public class MessageCursorAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		
		/**
		 * コンストラクタ
		 */
		public MessageCursorAdapter(Context context, Cursor c) {
			// The cursor given to CursorAdapter supplies both the rows and their _id values. The
			// inflater is kept so that newView doesn't look it up for each row.
			super(context, c);
			inflater = LayoutInflater.from(context);
		}
		
		/* (非 Javadoc)
		 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
	        // アイコンの表示
	        ImageView image = (ImageView)view.findViewById(PopinfoUtils.getResourceId(context, "icon", "id"));
	        if (image != null) {
				PopinfoUtils.showIcon(context, image, cursor.getString(cursor.getColumnIndex("icon")));
	        }
	        
	        // 店舗名表示
	        TextView text = (TextView)view.findViewById(PopinfoUtils.getResourceId(context, "name", "id"));
	        if (text != null) {
	        	text.setText(cursor.getString(cursor.getColumnIndex("shop")));
	        }
	        
	        // メッセージタイトル表示
	        text = (TextView)view.findViewById(PopinfoUtils.getResourceId(context, "title", "id"));
	        if (text != null) {
	        	text.setText(cursor.getString(cursor.getColumnIndex("title")));
	        }
	        
	        // 発信時刻表示
	        text = (TextView)view.findViewById(PopinfoUtils.getResourceId(context, "time", "id"));
	        if (text != null) {
	        	long sent = cursor.getLong(cursor.getColumnIndex("sent"));
	        	String timeString;
	        	long now = System.currentTimeMillis();
	        	// The time shown is relative. A gap under one hour shows whole minutes, e.g.
	        	// 150000 ms gives 150000 / 60000 = 2. A gap under twelve hours shows whole hours,
	        	// e.g. 5400000 ms gives 1, because the integer division truncates.
	        	long passed = now - sent;
				if (passed < 1000 * 60 * 60) { // 1時間以内:N分前
					timeString = String.format(PopinfoUtils.getStringResource(PopinfoList.this, "popinfo_mins_ago"), passed / (1000 * 60));
				} else if (passed < 1000 * 60 * 60 * 12) { // 12時間以内:N時間前
					timeString = String.format(PopinfoUtils.getStringResource(PopinfoList.this, "popinfo_hrs_ago"), passed / (1000 * 60 * 60));
				} else { // 12時間以上の場合
					// From twelve hours on, calendar days decide. If the sent date has the same
					// year, month and day as now, the today string is shown. Otherwise the sent
					// date is moved forward one day and compared again, so a message from the
					// previous calendar day matches today and shows the yesterday string. Older
					// messages use the popinfo_date pattern resource.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(now));	// 現在日付
					int nyear = calendar.get(Calendar.YEAR);
					int nmonth = calendar.get(Calendar.MONTH);
					int nday = calendar.get(Calendar.DAY_OF_MONTH);
					calendar.setTime(new Date(sent)); // メッセージ送信日付
					if (calendar.get(Calendar.YEAR) == nyear && // 同じ日なら:本日
							calendar.get(Calendar.MONTH) == nmonth &&
							calendar.get(Calendar.DAY_OF_MONTH) == nday) {
						timeString = PopinfoUtils.getStringResource(PopinfoList.this, "popinfo_today");
					} else {
						calendar.add(Calendar.DAY_OF_MONTH, 1); // 前日
						if (calendar.get(Calendar.YEAR) == nyear && // 同じ日なら:昨日
								calendar.get(Calendar.MONTH) == nmonth &&
								calendar.get(Calendar.DAY_OF_MONTH) == nday) {
							timeString = PopinfoUtils.getStringResource(PopinfoList.this, "popinfo_yesterday");
						} else {
					        SimpleDateFormat dateFormat = new SimpleDateFormat(PopinfoUtils.getStringResource(PopinfoList.this, "popinfo_date"));
					        timeString = dateFormat.format(sent);
						}
					}
				}
	        	text.setText(timeString);
	        }
	        
	        // The message's read flag is kept as a Long tag on the row view rather than drawn by
	        // this method.
	        view.setTag(cursor.getLong(cursor.getColumnIndex("read")));
		}

		/* (非 Javadoc)
		 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows use the popinfo_list_row layout and are inflated with attachToRoot set to
			// false, because the ListView adds them itself.
			int layout = PopinfoUtils.getResourceId(context, "popinfo_list_row", "layout");
			View view = inflater.inflate(layout, parent, false);
	        bindView(view, context, cursor);
	        return view;
		}
	}
}
