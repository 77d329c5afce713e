/*
 * Wraps one SQLite file, popinfoWifi.db, holding an events table and tables for SSIDs, periods,
 * send info and retry info. The event methods open the database themselves and close it when done.
 * The SSID and period methods work on a handle supplied by the caller, which stays open. Each
 * insert and delete reports success as a boolean, turning exceptions raised while executing into
 * false. The nested helper defines the schema at version 2 and its upgrade path.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import jp.quavalor.popinfo.sdk.data.EventBatch;
import jp.quavalor.popinfo.sdk.data.EventFailure;
import jp.quavalor.popinfo.sdk.data.WifiTrackingInfo;

public final class EventStore {
   /**
    * Creates a new helper on every call; the first open creates or upgrades the schema, and the
    * caller owns the returned handle and must close it.
    */
   protected static SQLiteDatabase openDatabase(Context context) {
      SQLiteOpenHelper helper = new EventStore.DatabaseHelper(context, "popinfoWifi.db");
      return helper.getWritableDatabase();
   }

   protected static boolean addEventTracking2(Context context, String name, String value, long time) {
      String sql = null;
      Object[] args = null;
      SQLiteDatabase db = openDatabase(context);
      // A null value leaves the column out so the schema default '' applies. String.valueOf turns
      // a null name into the text "null", which satisfies the NOT NULL column.
      if(value == null) {
         sql = String.format("insert into %s (name,timestamp) values (?,?);", "events");
         args = new Object[]{String.valueOf(name), time};
      } else {
         sql = String.format("insert into %s (name,value,timestamp) values (?,?,?);", "events");
         args = new Object[]{String.valueOf(name), value, time};
      }

      boolean result;
      try {
         db.execSQL(sql, args);
         result = true;
      } catch (Exception ex) {
         String message = "[ET_ERR] addEventTracking() " + ex.getMessage();
         result = false;
      } finally {
         if(db.isOpen()) {
            db.close();
         }

         String message = "[ET_DBG] addEventTracking() sql=" + sql;
      }

      return result;
   }

   /**
    * With a null batch the statement has no WHERE clause and empties the table; failures is then
    * ignored. Otherwise it deletes every id between batch.minId and batch.maxId except the failure
    * ids. For example, minId 5, maxId 9 and one failure with id 7 give: delete from events where
    * id not in (7) AND id IN (SELECT id FROM events where (id>=5 and id<=9)). Rows inserted after
    * the batch was read have ids above maxId and survive.
    */
   protected static boolean clearEventTracking2(Context context, ArrayList<EventFailure> failures, EventBatch batch) {
      StringBuilder sql = new StringBuilder();
      sql.append(String.format("delete from %s", "events"));
      if(batch != null) {
         if(failures != null && failures.size() > 0) {
            sql.append(" where id not in (");

            for(int i = 0; i < failures.size(); ++i) {
               EventFailure failure = failures.get(i);
               sql.append(String.valueOf(failure.id));
               if(i < failures.size() - 1) {
                  sql.append(",");
               }
            }

            sql.append(")");
            sql.append(String.format(" AND id IN (SELECT id FROM %s where (id>=%d and id<=%d))", "events", batch.minId, batch.maxId));
         } else {
            sql.append(String.format(" where id IN (SELECT id FROM %s where (id>=%d and id<=%d))", "events", batch.minId, batch.maxId));
         }
      }

      SQLiteDatabase database = openDatabase(context);

      boolean result;
      try {
         database.execSQL(sql.toString());
         result = true;
      } catch (Exception ex) {
         String message = "[ET_ERR] clearEventTracking() " + ex.getMessage();
         result = false;
      } finally {
         String message = "[ET_DBG] clearEventTracking() sql=" + sql;
         // Closed whether or not the delete succeeded.
         if(database.isOpen()) {
            database.close();
         }

      }

      return result;
   }

   /**
    * Removes every SSID row; the caller's handle is left open.
    */
   protected static boolean delSsidList2(SQLiteDatabase db) {
      String sql = null;

      boolean result;
      try {
         sql = "delete from tb_ssids;";
         db.execSQL(sql);
         result = true;
      } catch (Exception ex) {
         String message = "[WIFI_ERR] delSsidList() " + ex.getMessage();
         result = false;
      } finally {
         String message = "[WIFI_DBG] delSsidList() sql=" + sql;
      }

      return result;
   }

   /**
    * Inserts one SSID row for the info id. A null essid or bssid is stored as an empty string, and
    * bssid is stored upper-cased.
    */
   protected static boolean addSsidList2(SQLiteDatabase db, WifiTrackingInfo trackingInfo) {
      String sql = "insert into tb_ssids (info_id,essid,bssid,level) values (?,?,?,?)";

      boolean result;
      SQLiteStatement statement = null;
      try {
         statement = db.compileStatement(sql);
         statement.bindString(1, trackingInfo.infoId);
         if(trackingInfo.ssid.essid != null) {
            statement.bindString(2, trackingInfo.ssid.essid);
         } else {
            statement.bindString(2, "");
         }

         if(trackingInfo.ssid.bssid != null) {
            statement.bindString(3, trackingInfo.ssid.bssid.toUpperCase());
         } else {
            statement.bindString(3, "");
         }

         // Signal level is bound as a 64-bit integer into the integer column.
         statement.bindLong(4, trackingInfo.ssid.level);
         statement.execute();
         result = true;
      } catch (Exception ex) {
         String message = "[WIFI_ERR] addSsidList() " + ex.getMessage();
         result = false;
      } finally {
         if(statement != null) {
            // Only the compiled statement is closed; the database belongs to the caller.
            statement.close();
         }

         String message = "[WIFI_DBG] addSsidList() sql=" + sql + " " + trackingInfo.infoId + "," + trackingInfo.ssid.essid + "," + trackingInfo.ssid.bssid + "," + trackingInfo.ssid.level;
      }

      return result;
   }

   /**
    * Removes every period row; the caller's handle is left open.
    */
   protected static boolean delPeriodList2(SQLiteDatabase db) {
      String sql = null;

      boolean result;
      try {
         sql = "delete from tb_periods;";
         db.execSQL(sql);
         result = true;
      } catch (Exception ex) {
         String message = "[WIFI_ERR] delPeriodList() " + ex.getMessage();
         result = false;
      } finally {
         String message = "[WIFI_DBG] delPeriodList() sql=" + sql;
      }

      return result;
   }

   /**
    * Inserts one period row for the info id; a null start or end is stored as 0.
    */
   protected static boolean addPeriodList2(SQLiteDatabase db, WifiTrackingInfo trackingInfo) {
      String sql = "insert into tb_periods (info_id,start,end) values (?,?,?)";

      boolean result;
      SQLiteStatement statement = null;
      try {
         statement = db.compileStatement(sql);
         statement.bindString(1, trackingInfo.infoId);
         if(trackingInfo.period.start != null) {
            statement.bindLong(2, trackingInfo.period.start);
         } else {
            statement.bindLong(2, 0L);
         }

         if(trackingInfo.period.end != null) {
            statement.bindLong(3, trackingInfo.period.end);
         } else {
            statement.bindLong(3, 0L);
         }

         statement.execute();
         result = true;
      } catch (Exception ex) {
         String message = "[WIFI_ERR] addPeriodList() " + ex.getMessage();
         result = false;
      } finally {
         if(statement != null) {
            statement.close();
         }

         String message = "[WIFI_DBG] addPeriodList() sql=" + sql + " " + trackingInfo.infoId + "," + trackingInfo.period.start + "," + trackingInfo.period.end;
      }

      return result;
   }

   protected static final class DatabaseHelper extends SQLiteOpenHelper {
      protected DatabaseHelper(Context context, String name) {
         // Version 2 makes a database created at version 1 go through onUpgrade on its next open.
         super(context, name, null, 2);
      }

      @Override
      public final void onCreate(SQLiteDatabase db) {
         String sql = "create table if not exists tb_ssids (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,essid text,bssid text,level integer)";
         db.execSQL(sql);
         sql = "create table if not exists tb_periods (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,start integer,end integer)";
         db.execSQL(sql);
         sql = "create table if not exists tb_sendInfo (info_id text primary key,start integer,end integer)";
         db.execSQL(sql);
         sql = "create table if not exists tb_retryInfo (info_id text primary key, retryaftertime integer)";
         db.execSQL(sql);
         sql = "CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT \'\',timestamp integer NOT NULL);";
         db.execSQL(sql);
      }

      @Override
      public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // From version 1 only the events table is added and existing data is kept; any other old
         // version drops all five tables and recreates them empty.
         switch(oldVersion) {
         case 1:
            String sql = "CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT \'\',timestamp integer NOT NULL);";
            db.execSQL(sql);
            break;
         default:
            sql = "drop table if exists tb_ssids";
            db.execSQL(sql);
            sql = "drop table if exists tb_periods";
            db.execSQL(sql);
            sql = "drop table if exists tb_sendInfo";
            db.execSQL(sql);
            sql = "drop table if exists tb_retryInfo";
            db.execSQL(sql);
            sql = "drop table if exists events";
            db.execSQL(sql);
            this.onCreate(db);
            break;
         }

      }
   }
}
