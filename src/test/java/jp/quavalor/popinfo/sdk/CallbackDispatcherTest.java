/*
 * Checks how the push SDK picks its callbacks. When the meta-data entry POPINFO_CALLBACK_CLASS
 * names a PopinfoBaseCallback subclass, that class handles the list screen's start. In this test
 * its false return makes PopinfoList finish at once. When the entry is absent, the list stays
 * open. In that case the list button's default handling opens the list by the data's list
 * category, not its info category.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.data.PopinfoCategoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServerRunner;

@RunWith(StandInServerRunner.class)
public class CallbackDispatcherTest {
    /** The host's callback class: it keeps the list screen from opening. */
    public static class HostCallback extends PopinfoBaseCallback {
        /**
         * Static so the test can read what the callback recorded; setUp clears it before each
         * test.
         */
        static final List<String> calls = new ArrayList<String>();

        @Override
        public boolean onStartPopinfoListActivity(Context context, Intent intent) {
            calls.add("list");
            return false;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the SDK's shared state, so meta-data set by one test does not carry into the
        // next.
        PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
        HostCallback.calls.clear();
    }

    @Test
    public void theNamedClassReceivesTheCallbacks() throws Exception {
        // Naming the class here is what routes the list activity's start through HostCallback.
        PushDriver.setMeta(app, "POPINFO_CALLBACK_CLASS", HostCallback.class.getName());
        PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
        assertTrue(list.isFinishing());
        // Exactly one call, the list start, reached the host class.
        assertEquals(1, HostCallback.calls.size());
    }

    @Test
    public void withoutOneTheBaseCallbacksAct() {
        PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
        assertEquals(false, list.isFinishing());
        assertEquals(0, HostCallback.calls.size());

        // The list button opens the list of the list category, which may differ from the message's.
        PopinfoCategoryData data = new PopinfoCategoryData();
        data.infoCategory = "news";
        // The info category and the list category are set to different values, so the assertion
        // shows which one picks the list.
        data.listCategory = "sale";
        CallbackDispatcher.notifyListButtonClicked(list, data);
        assertEquals("sale", shadowOf(list).getNextStartedActivity().getStringExtra("category"));
    }
}
