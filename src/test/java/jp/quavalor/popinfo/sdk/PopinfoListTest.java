package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServerRunner;

import server.PushServer;

@RunWith(StandInServerRunner.class)
public class PopinfoListTest {
    /**
     * One minute in milliseconds, the unit for the sent times below.
     */
    private static final long MINUTE = 60000L;
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
        PushDriver.register(app);
    }

    @Test
    public void syncsNewMessagesAndListsThemNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // The messages are added out of time order, so the newest-first order below comes from the
        // list, not from insertion order.
        server.addMessage(now - 3 * 24 * 60 * MINUTE, "news", "Cafe", "Autumn menu", "text/plain", "Chestnut cake", "");
        String newest = server.addMessage(now - 10 * MINUTE, "sale", "Shop", "Happy hour", "text/plain", "Half price", "", PushDriver.icon());
        server.addMessage(now - 2 * 60 * MINUTE, "news", "Cafe", "Weekend", "text/plain", "Open late", "");

        PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
        // Runs the background sync, so the rows exist before they are read.
        PushDriver.idle();

        // A message three days old shows its date in this format, where 2 hours shows "2 h ago"
        // and 10 minutes shows "10 min ago".
        String date = new SimpleDateFormat("yyyy/MM/dd").format(now - 3 * 24 * 60 * MINUTE);
        assertEquals(Arrays.asList("Happy hour 10 min ago", "Weekend 2 h ago", "Autumn menu " + date), rows(list.getListView()));
        assertEquals(0L, list.getListView().getAdapter().getView(0, null, list.getListView()).getTag());
        // The header shows the default icon, the newest row its own icon fetched from the stand-in.
        assertEquals("popinfo_default_icon", app.getResources().getResourceEntryName(shadowOf(((ImageView) PushDriver.view(list, "icon")).getDrawable()).getCreatedFromResId()));
        ImageView icon = (ImageView) list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(PopinfoUtils.getResourceId(app, "icon", "id"));
        // The row's image is a decoded bitmap rather than a resource, and its top-left pixel is
        // compared with a fixed ARGB value.
        assertEquals(0xFF00897B, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
        // Clicks position 0 with no view, passing the adapter's id for that row.
        list.getListView().performItemClick(null, 0, list.getListView().getAdapter().getItemId(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PopinfoMessageView.class.getName(), open.getComponent().getClassName());
        // The opened screen receives the id that addMessage returned for the newest message.
        assertEquals(newest, open.getStringExtra("id"));
    }

    @Test
    public void categoryListShowsItsMessagesAndFollowsUpdates() throws Exception {
        long now = System.currentTimeMillis();
        server.addMessage(now - 5 * MINUTE, "news", "Cafe", "Weekend", "text/plain", "Open late", "");
        server.addMessage(now - 4 * MINUTE, "sale", "Shop", "Happy hour", "text/plain", "Half price", "");
        PopinfoList list = Robolectric.buildActivity(PopinfoList.class,
                new Intent(app, PopinfoList.class).putExtra(PopinfoList.EXTRA_CATEGORY, "sale")).setup().get();
        PushDriver.idle();
        assertEquals(Arrays.asList("Happy hour 4 min ago"), rows(list.getListView()));

        server.addMessage(now - MINUTE, "sale", "Shop", "Last call", "text/plain", "Until 18:00", "");
        // The broadcast is limited to the app's package; after it, the list syncs again and picks
        // up the newly added message.
        list.sendBroadcast(new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST").setPackage(app.getPackageName()));
        PushDriver.idle();
        assertEquals(Arrays.asList("Last call 1 min ago", "Happy hour 4 min ago"), rows(list.getListView()));
    }

    @Test
    public void anIconWhoseDownloadBreaksOffIsNotKept() throws Exception {
        // A host that sends the first bytes of the icon and then closes the connection.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = host.accept()) {
                    // Reads the request once, without parsing it, before answering.
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n400\r\n").getBytes());
                    // Only 16 of the promised bytes are sent; the try block then closes the
                    // socket, so the download ends early.
                    client.getOutputStream().write(PushDriver.icon(), 0, 16);
                } catch (IOException e) {
                }
            }).start();
            String url = "http://127.0.0.1:" + host.getLocalPort() + "/icons/1.png";
            assertFalse(PopinfoUtils.downloadIcon(app, url));
            // No partial file is left under the name that toFileName gives the URL.
            assertFalse(app.getFileStreamPath(PopinfoUtils.toFileName(url)).exists());
        }
    }

    /**
     * Builds each row with a fresh view and joins its title and time with a space, for example
     * "Happy hour 10 min ago".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(PopinfoUtils.getResourceId(list.getContext(), "title", "id"))).getText()
                    + " " + ((TextView) row.findViewById(PopinfoUtils.getResourceId(list.getContext(), "time", "id"))).getText());
        }
        return rows;
    }
}
