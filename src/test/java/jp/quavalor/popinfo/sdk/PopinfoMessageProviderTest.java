/*
 * Checks PopinfoMessageProvider through the ContentResolver. An insert with an existing _id
 * replaces that row. Queries, updates by id and deletes act on the message URI or on a single
 * row's URI. trimOldMessages keeps the newest messages of each category, up to the count stored
 * under popinfo_messages_num. A version 1 database whose upgrade fails is rebuilt, so inserts and
 * queries on the new columns still work.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import server.StandInServerRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInServerRunner.class)
public class PopinfoMessageProviderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the SDK's stored state, so each test starts with an empty provider.
        PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void insertReplacesQueryUpdateDelete() {
        ContentResolver resolver = app.getContentResolver();
        Uri messages = Popinfo.MessageColumns.getContentUri(app);
        Uri row = resolver.insert(messages, message(5, "First", 100));
        // The URI returned for an inserted row is the messages URI followed by "/" and the row's
        // _id.
        assertEquals(messages + "/5", row.toString());
        resolver.insert(messages, message(5, "Second", 100));
        Cursor cursor = resolver.query(messages, null, null, null, null);
        // The second insert used the same _id 5, so it replaced the first row instead of adding
        // one.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Second", cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();

        // Marks a row as read by its id given as a string, and the row's own URI then shows read
        // 1.
        PopinfoMessageProvider.updateReadFlag(app, "5", 1);
        cursor = resolver.query(row, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("read")));
        cursor.close();
        // Deleting through the row's URI removes exactly that one row.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(0, count(resolver.query(messages, null, null, null, null)));
    }

    @Test
    public void trimKeepsTheNewestOfEachCategory() {
        // Keeps at most 2 messages per category when trimming.
        PreferenceStore.putString(app, "popinfo_messages_num", "2");
        ContentResolver resolver = app.getContentResolver();
        Uri messages = Popinfo.MessageColumns.getContentUri(app);
        for (int i = 1; i <= 3; i++) {
            resolver.insert(messages, message(i, "News " + i, i * 1000));
        }
        ContentValues sale = message(4, "Sale", 500);
        sale.put("category", "sale");
        // News rows 1 to 3 have sent times 1000, 2000 and 3000, and the single sale row has sent
        // time 500.
        resolver.insert(messages, sale);
        // News 1 has the oldest sent time in its category, so it is dropped; the sale row is the
        // only one in its category, so it stays.
        PopinfoMessageProvider.trimOldMessages(app);
        Cursor cursor = resolver.query(messages, null, null, null, null);
        StringBuilder titles = new StringBuilder();
        while (cursor.moveToNext()) {
            titles.append(cursor.getString(cursor.getColumnIndex("title"))).append(';');
        }
        cursor.close();
        // With no sort order given, rows come back with the highest sent time first: 3000, then
        // 2000, then 500.
        assertEquals("News 3;News 2;Sale;", titles.toString());
    }

    @Test
    public void aVersion1TableWhoseUpgradeFailsIsRecreated() {
        // The version 1 table has one of the columns that the upgrade adds, so the upgrade's ALTER fails.
        SQLiteDatabase old = app.openOrCreateDatabase("popinfo.db", 0, null);
        // The old schema has no category or read column, but it does have one column that the
        // upgrade adds.
        old.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, type TEXT, shop TEXT, icon TEXT, title TEXT, content TEXT, url TEXT, sent INTEGER, created INTEGER)");
        old.setVersion(1);
        old.close();
        ContentResolver resolver = app.getContentResolver();
        // The first insert opens the database, which runs the failing upgrade and rebuilds the
        // table.
        resolver.insert(Popinfo.MessageColumns.getContentUri(app), message(5, "First", 100));
        // Filtering on read works only because the rebuilt table has the read column.
        assertEquals(1, count(resolver.query(Popinfo.MessageColumns.getContentUri(app), null, "read=0", null, null)));
    }

    /**
     * Every row built here is in the news category and starts unread; callers change the category
     * where they need another.
     */
    private static ContentValues message(int id, String title, long sent) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("sent", sent);
        values.put("category", "news");
        values.put("read", 0);
        return values;
    }

    private static int count(Cursor cursor) {
        // The count is read before the cursor is closed, and closing here lets the queries above
        // be passed in without holding a variable.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
