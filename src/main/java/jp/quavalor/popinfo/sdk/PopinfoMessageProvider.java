/*
 * Keeps push messages in the single table messages of popinfo.db and serves them through a content
 * provider whose authority is the app package name plus ".popinfo". The URI messages addresses the
 * whole table and messages/<id> one row; query, update and delete accept both, and insert accepts
 * only the table URI. Insert uses SQLite REPLACE and stamps a created time, and each write
 * notifies observers of the URI it changed. The nested helper builds the schema at version 4 and
 * moves older files up by adding columns, rebuilding the table when a step fails. Static helpers
 * trim each category to the configured count and set read flags through the resolver.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * 通知メッセージコンテントプロバイダ
 */
public final class PopinfoMessageProvider extends ContentProvider {
	/**
	 * Created in onCreate; the database file itself opens only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DatabaseHelper dbHelper;
	private static UriMatcher uriMatcher;
	
	/**
	 * URIマッチャーの取得
	 */
	private synchronized UriMatcher getUriMatcher() {
		// The matcher is static and built once from the first context's package name; the
		// authority is "<package>.popinfo". Synchronized, so that no thread sees it before its URIs.
		if (uriMatcher == null) {
			String authorityBase = getContext().getPackageName() + ".popinfo";
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			// The codes 1 and 2 are the match results that every switch below depends on. "#"
			// matches only a numeric segment, so messages/abc gives NO_MATCH and is rejected.
			uriMatcher.addURI(authorityBase, "messages", 1); // メインテーブルへ
			uriMatcher.addURI(authorityBase, "messages/#", 2); // メインテーブルの特定レコードへ
		}
		return uriMatcher;
	}
	
	/**
	 * データベースヘルパクラス
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			// Version 4 is the schema onCreate builds; a file stored at an older version goes
			// through onUpgrade.
			super(context, "popinfo.db", null, 4);
		}
		
		/**
		 * テーブルの再作成を試みる
		 */
		private void recreateTable(SQLiteDatabase db) {
        	// All stored messages are lost here; onCreate then rebuilds the full version 4 table
        	// and its index.
        	db.execSQL("DROP TABLE IF EXISTS messages");
			onCreate(db);			
		}

		/**
		 * カラムの追加(V2->V3)
		 */
		private boolean addCategoryColumn(SQLiteDatabase db) {
			// On failure the table is rebuilt with every column, and the false result makes
			// onUpgrade stop its column steps.
			try {
				db.execSQL(
						"ALTER TABLE messages" +
						" ADD COLUMN category TEXT DEFAULT ''");
				return true;
			} catch (Exception e) {
				Log.e("popinfo", e.getMessage());
				// 失敗時はテーブルを作り直す
				recreateTable(db);
			}
			return false;
		}

		/**
		 * カラムの追加(V3->V4)
		 */
		private boolean addReadColumn(SQLiteDatabase db) {
			try {
				// Existing rows get read = 1, so messages stored before this column existed count
				// as read.
				db.execSQL(
						"ALTER TABLE messages" +
						" ADD COLUMN read INTEGER DEFAULT 1");
				return true;
			} catch (Exception e) {
				Log.e("popinfo", e.getMessage());
				recreateTable(db);
			}
			return false;
		}
		
		/* (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY makes _id SQLite's rowid, which replace returns and the id
			// URIs carry; the other columns are the ones the list and message screens read.
			StringBuilder sb = new StringBuilder();

			sb.append("CREATE TABLE ");
			sb.append("messages");
			sb.append(" (");
			sb.append("_id INTEGER PRIMARY KEY,");
			sb.append("type TEXT,");
			sb.append("test INTEGER,");
			sb.append("shop TEXT,");
			sb.append("icon TEXT,");
			sb.append("title TEXT,");
			sb.append("content_type TEXT,");
			sb.append("content TEXT,");
			sb.append("url TEXT,");
			sb.append("sent INTEGER,");
			sb.append("category TEXT,");
			sb.append("created INTEGER,");
			sb.append("read INTEGER");
			sb.append(");");
	        db.execSQL(sb.toString());
			
	        // The descending index on sent serves the default newest-first order of query and the
	        // per-category subquery in trimOldMessages.
	        db.execSQL("CREATE INDEX messages_sent_index ON messages (sent DESC);");
		}

		/* (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each case chains the steps still missing. Version 1 adds its three columns, then
			// category, then read; version 2 adds category, then read; version 3 adds only read.
			// Any other old version loses all data.
			switch (oldVersion) {
			case 1:
				Log.w("popinfo", "Upgrading database from version " + oldVersion + " to " + newVersion);
				// If the version 1 column additions fail, the table is recreated, as for the later
				// steps.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT");
					db.execSQL("ALTER TABLE messages ADD COLUMN test INTEGER");
					db.execSQL("ALTER TABLE messages ADD COLUMN content_type TEXT");
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e("popinfo", "", e);
					// 失敗時はテーブルを作り直す; marked successful, or the upgrade's own transaction
					// would roll the new table back too.
					recreateTable(db);
					db.setTransactionSuccessful();
					break;
				} finally {
					db.endTransaction();
				}
				// The column steps run after the version 1 transaction has ended, each in its own
				// statement.
				if (!addCategoryColumn(db)) {
					recreateTable(db);
					break;
				}
				if (!addReadColumn(db))
					recreateTable(db);
				break;
			case 2:
				if (!addCategoryColumn(db)) {
					recreateTable(db);
					break;
				}
				if (!addReadColumn(db))
					recreateTable(db);
				break;
			case 3:
				if (!addReadColumn(db))
					recreateTable(db);
				break;
			default:
				// 想定外のバージョンからのアップグレードの場合、最後の手段として、テーブルを再作成する。
				Log.w("popinfo", "Upgrading database from version " + oldVersion + " to " + newVersion +
					", which will destroy all old data");
	        	db.execSQL("DROP TABLE IF EXISTS messages");
				onCreate(db);
				break;
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (getUriMatcher().match(uri)) {
		case 1:
			qb.setTables("messages");
			break;
		case 2:
			qb.setTables("messages");
			// Path segment 1 is the id, e.g. messages/5 gives "_id=5". The query builder ANDs it
			// with any caller selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		String orderBy;
		// A null or empty sort order falls back to newest first. A caller's text is used as given,
		// which lets PopinfoList append a LIMIT clause.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "sent DESC";
		} else {
			orderBy = sortOrder;
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// The cursor watches the query URI, which lets later notifyChange calls from insert,
		// update and delete reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table URI accepts inserts. The values are copied, so adding created leaves the
		// caller's object untouched.
		if (getUriMatcher().match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues _values;
		if (values != null) {
			_values = new ContentValues(values);
		} else {
			_values = new ContentValues();
		}
		
		// created is the current time in milliseconds, set only when the caller didn't supply one.
		Long time = System.currentTimeMillis();
		if (!_values.containsKey("created")) {
			_values.put("created", time);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 既存のメッセージを強制的に置換しつつ登録する
		long rowId = db.replace("messages", "shop", _values);
		// replace first deletes any row with the same _id and then inserts. "shop" is the
		// null-column hack used when the values are empty. A negative row id means failure and
		// becomes an SQLException.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		
		// The returned URI is messages/<new row id>, and observers of it are notified.
		Uri newUri = ContentUris.withAppendedId(Popinfo.MessageColumns.getContentUri(getContext()), rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	/**
	 * 最大登録数を超えたメッセージを削除する
	 */
	static void trimOldMessages(Context context) {
		// The DISTINCT in the projection makes this query return each category once. For each
		// category, every message whose sent is at or below that of the row at offset N in
		// newest-first order is deleted, N being the stored message count. With N = 20 the
		// subquery yields the 21st newest, so it and older rows go and 20 remain; rows tied on
		// that sent value go as well. A category with N or fewer rows gets an empty subquery, so
		// nothing is deleted.
		Cursor categories = context.getContentResolver().query(Popinfo.MessageColumns.getContentUri(context),
				new String[] { "DISTINCT category"}, null, null, null);
		if (categories.moveToFirst()) {
			for (int i = 0; i < categories.getCount(); i++) {
				String category = String.valueOf(categories.getString(0));
				// カテゴリごとに、登録最大数を超えた古いメッセージを削除
				String where =
						String.format("%s=%s AND %s <= (SELECT %s FROM %s WHERE %s=%s ORDER BY %s DESC LIMIT 1 OFFSET %d)",
						"category", "?",
						"sent",
						"sent", "messages",
						"category", "?",
						"sent",
						PreferenceStore.getMessagesNum(context));
				context.getContentResolver().delete(Popinfo.MessageColumns.getContentUri(context), where,
						new String[] { category, category });
				categories.moveToNext();
			}
		}
		categories.close();
	}
	
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int count;
		switch (getUriMatcher().match(uri)) {
		case 1:
			count = db.update("messages", values, selection, selectionArgs);
			break;
		case 2:
			String entryId = uri.getPathSegments().get(1);
			// The id is joined to the caller's selection as "_id=5 AND (read=0)", and
			// selectionArgs bind only to the caller's part.
			count = db.update("messages", values,
				"_id=" + entryId +
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
				    selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * メッセージの開封フラグを変更する
	 */
	public static boolean updateReadFlag(Context context, String id, int readFlag) {
		// The update goes through the table URI with an _id=? selection, so the change
		// notification is sent for the table URI rather than for messages/<id>.
		String where = "_id=?";
		String[] whereArgs = new String[] { id };

		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("read", readFlag);
		cr.update(Popinfo.MessageColumns.getContentUri(context), cv, where, whereArgs);
		return false;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int count;
		switch (getUriMatcher().match(uri)) {
		case 1:
			count = db.delete("messages", where, whereArgs);
			break;
		case 2:
			String entryId = uri.getPathSegments().get(1);
			// As in update, the id and the caller's where clause are ANDed, and whereArgs fill
			// only the caller's placeholders.
			count = db.delete("messages",
				"_id=" + entryId +
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
				whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
