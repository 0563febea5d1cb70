/*
 * Checks that RemoteStart.start, given a start command, opens the web UI activity and hands the
 * command to the page exactly once as remote.start. Each test gets a fresh Device and first
 * detaches any page still registered with RemoteStart. The three cases are: the page is built from
 * the launched intent, a page is already open, or the web.srv.remote setting is off and neither an
 * activity nor the message may appear.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;
import xyz.prinefen.webrtc.MyApp;

/** Job 11: a server start opens the page over the lock screen and reaches it once as remote.start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteStartTest {
    private Context app;
    private Device device;

    @Before
    public void noPage() {
        app = RuntimeEnvironment.getApplication();
        device = new Device();
        // Null leaves no page to deliver to, so in the first test the start must be held until the
        // new page built from the intent takes it.
        RemoteStart.attach(null);  // pages of earlier tests in this sandbox
    }

    @Test
    public void pendingStartReachesTheNewPageOnce() throws Exception {
        RemoteStart.start(app, new JSONObject().put("cmd", "start").put("x", 1));
        Intent i = device.nextActivity();
        assertEquals("remote", i.getStringExtra("webui.start"));
        // The start comes from the application context, not an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Page page = new Page(i);
        assertTrue(shadowOf(page.activity()).getShowWhenLocked());
        assertEquals(1, page.last("remote.start").getInt("x"));
        // A pause and resume re-runs the page's resume path; the start already delivered must not
        // be handed over again.
        page.controller.pause().resume();
        assertNull(page.last("remote.start"));
    }

    @Test
    public void startWhileThePageIsOpenIsDeliveredAtOnceAndOnlyOnce() throws Exception {
        Page page = new Page();
        page.received();
        RemoteStart.start(app, new JSONObject().put("cmd", "start"));
        assertNotNull(page.last("remote.start"));
        // The open page also gets the launched intent through newIntent, and that second path must
        // not repeat the message it already had directly.
        page.controller.newIntent(device.nextActivity()).pause().resume();
        assertNull(page.last("remote.start"));
    }

    @Test
    public void srvRemoteOffRefusesIt() throws Exception {
        // With remote starts turned off in the shared preferences, start must launch nothing and
        // queue nothing for a later page.
        MyApp.sp.edit().putBoolean("web.srv.remote", false).commit();
        RemoteStart.start(app, new JSONObject().put("cmd", "start"));
        assertNull(device.nextActivity());
        assertNull(new Page().last("remote.start"));
    }
}
