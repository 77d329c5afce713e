/*
 * Collects stored tracking events from the local database into a JSON batch, uploads it, deletes
 * what no longer needs sending, and schedules a limited number of retries through an alarm.
 * trackEvent writes single events through EventStore. sendTrackedEvents calls
 * makeEventTrackingJson to fill an EventBatch with the newest events and their id range, then
 * posts it. It passes the failures marked for retry, plus that range, to
 * EventStore.clearEventTracking2. The two retry fields are static, shared by every call in the
 * process, and carry the remaining attempts across alarm-triggered runs.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.data.EventBatch;
import jp.quavalor.popinfo.sdk.data.EventFailure;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventSender {
    /**
     * 1 while a retry cycle is active, 0 otherwise.
     */
    private static int retryPending = 0;
    /**
     * Attempts left in the current cycle: set to 3 when a cycle starts and decremented once per
     * send while a cycle is active.
     */
    private static int retryCount = 0;

    static boolean trackEvent(Context context, String name, String value) {
        long now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTimeInMillis();
        // Stores the event with the current time in epoch milliseconds; the result is false if the
        // insert fails.
        return EventStore.addEventTracking2(context, name, value, now);
    }

    /**
     * Fills batch.json with a send timestamp and an events array of up to the 1000 newest rows. It
     * records the first and last ids read in batch.maxId and batch.minId, and sets batch.json to
     * null when there is nothing valid to send. Returns 0 normally and -1 when any exception
     * occurs.
     */
    static int makeEventTrackingJson(Context context, EventBatch batch) {
        int result = 0;
        Date date = new Date();
        // One formatter, fixed to Asia/Tokyo, formats both the batch timestamp and each event time
        // as yyyy/MM/dd HH:mm:ss.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String timestamp = format.format(date);
        SQLiteDatabase db = EventStore.openDatabase(context);
        Cursor c = null;

        try {
            Date now = new Date();
            // 40 days in milliseconds
            String deleteSql = String.format("delete from %s where timestamp < %d", "events", now.getTime() + -3456000000L);
            // The purge runs before reading, so rows stored more than 40 days before now are
            // dropped without ever being sent.
            db.execSQL(deleteSql);
            // Newest first, so the first row holds the highest id and the last row the lowest.
            // These give the id range later used for deletion.
            String sql = String.format("SELECT id,name,value,timestamp FROM %s  ORDER BY id DESC LIMIT 1000", "events", now.getTime() + -3456000000L);
            c = db.rawQuery(sql, null);
            int count = c.getCount();
            if(c.moveToFirst()) {
                batch.json.put("timestamp", timestamp);
                JSONArray events = new JSONArray();
                for(int i = 0; i < count; ++i) {
                    format.format(now);
                    JSONObject event = new JSONObject();
                    long id = c.getLong(c.getColumnIndex("id"));
                    // maxId comes from row 0 and minId from the last row; all other rows only add
                    // to the array.
                    if(i == 0) {
                        batch.maxId = id;
                    } else if(i == count - 1) {
                        batch.minId = id;
                    }

                    String name = c.getString(c.getColumnIndex("name"));
                    String value = c.getString(c.getColumnIndex("value"));
                    String time = format.format(new Date(c.getLong(c.getColumnIndex("timestamp"))));
                    // An empty name or formatted time discards the whole batch rather than
                    // skipping the row.
                    if(name.equals("") || time.equals("")) {
                        batch.json = null;
                        break;
                    }

                    event.put("id", Long.toString(id));
                    event.put("name", name);
                    event.put("timestamp", time);
                    // An empty value, which is the column default, is left out of the event
                    // object.
                    if(!value.equals("")) {
                        event.put("value", value);
                    }

                    events.put(event);
                    c.moveToNext();
                }

                if(batch.json != null) {
                    batch.json.put("events", events);
                }
            } else {
                // No stored rows: json stays null, so the caller sends nothing.
                batch.json = null;
            }
        } catch (Exception ex) {
            String message = "[ET_ERR] makeEventTrackingJson" + ex.getMessage();
            batch = null;
            result = -1;
        } finally {
            // Cursor and database are closed on every path; each call opens its own database
            // handle through EventStore.
            if(c != null) {
                c.close();
            }

            if(db != null && db.isOpen()) {
                db.close();
            }

        }

        if(batch != null && batch.json != null) {
            String message = "[ET_INFO] makeEventTrackingJson" + batch.json.toString();
        }

        return result;
    }

    private static void resetRetry() {
        retryCount = 0;
        retryPending = 0;
    }

    /**
     * One send cycle, run either directly or from the retry alarm.
     */
    static void sendTrackedEvents(final Context ctx) {
        final EventBatch batch = new EventBatch();
        int ret = makeEventTrackingJson(ctx, batch);
        if(ret >= 0) {
            if(batch.json != null) {
                try {
                    // A network or parse failure jumps to the catch below and starts a retry cycle
                    // without deleting anything.
                    JSONObject response = PopinfoApi.sendEventLog(ctx, batch.json);
                    ArrayList failures = new ArrayList();
                    JSONArray failureArray = response.optJSONArray("failures");
                    if(failureArray != null) {
                        for(int i = 0; i < failureArray.length(); ++i) {
                            EventFailure item = new EventFailure();
                            JSONObject failureJson = failureArray.getJSONObject(i);
                            item.id = failureJson.optInt("id");
                            item.retry = failureJson.optBoolean("to_retry");
                            item.errorCode = failureJson.optString("ecode");
                            // Only failures with a nonzero id and to_retry true are kept. Any
                            // other failed event in the batch range is deleted together with the
                            // accepted ones.
                            if(item.id.intValue() != 0 && item.retry) {
                                failures.add(item);
                            }
                        }
                    }

                    EventStore.clearEventTracking2(ctx, failures, batch);
                    if(failures.size() > 0) {
                        // A cycle starts only when none is active, so later failures do not reset
                        // the remaining count.
                        if(retryPending == 0) {
                            retryPending = 1;
                            retryCount = 3;
                        }
                    } else {
                        resetRetry();
                    }
                } catch (Exception ex) {
                    if(retryPending == 0) {
                        retryPending = 1;
                        retryCount = 3;
                    }
                }
            }
        } else {
            // When building the batch failed, every stored event is deleted and the retry state is
            // cleared.
            EventStore.clearEventTracking2(ctx, null, null);
            resetRetry();
        }

        // The decrement runs on every call while a cycle is active, including the call that
        // started it. The first failure goes 3 to 2 and sets an alarm; the next failure goes 2 to
        // 1 and sets an alarm; a third goes 1 to 0 and ends the cycle with no alarm.
        if(retryPending == 1) {
            --retryCount;
            if(retryCount <= 0) {
                resetRetry();
            } else {
                // retry after 3 minutes
                PopinfoUtils.scheduleAlarmOnce(ctx, "jp.quavalor.popinfo.sdk.intent.SEND_TRACKED_EVENT_RETRY", SystemClock.elapsedRealtime() + 180000L);
                String message = "[ET_INFO] send next timer after" + 180000L + " " + "retryCount=" + retryCount;
            }
        }
    }
}
