/*
 * Drives screen sharing end to end. The page posts screen.start and screen.stop, or an intent or
 * RemoteStart.norav starts it, while Device plays the consent activity and the services the app
 * asks for. The test then reads back screen.state, screen.stat, notification 403 and whether a
 * virtual display named ScreenPublisher exists. setUp saves SRT settings that point at a local
 * port with nothing listening, so the publisher's control channel is refused while sharing itself
 * still starts. tearDown stops the publisher, runs pending service work and destroys the page so
 * no capture outlives a test.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Display;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;
import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;

/** Job 8: screen sharing from the page and the start intent, the system's consent played by Device. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private Device device;
    private Page page;
    /**
     * Filled by state() in launch order from Device.capture, so the assertions also check the
     * order of consent steps.
     */
    private final List<String> shown = new ArrayList<>();   // what the system showed for the consent

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        device = new Device();
        // The consent is kept and reused (see aKeptConsentSharesAgainWithoutTheDialog), so one
        // left from another test would skip the answer and change what shown records.
        ScreenService.consent = null;   // kept by earlier tests in this sandbox
        int port;
        // Port 0 lets the system pick a free port; closing the socket at the end of the block
        // frees it again.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();   // no server there: the control channel is refused
        }
        page = new Page();
        page.save("{\"server\":\"127.0.0.1:" + port + "\",\"id\":\"u1\",\"method\":\"srt\","
                + "\"src_screen\":{\"res\":\"1280x720\",\"audio\":\"app\"}}");
    }

    @After
    public void tearDown() {
        ScreenPublisher.stop();
        device.services();
        page.controller.destroy();
    }

    /** Plays the consent dialogs and the services until the page gets screen.state (5 s at most). */
    private JSONObject state() throws Exception {
        // Polls every 20 ms for up to 5000 ms. Each round drains launched activities into shown,
        // lets Device run requested services, then checks for screen.state. On timeout it returns
        // null, so a caller's getBoolean fails at once.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent i; (i = device.nextActivity()) != null; ) shown.add(device.capture(i));
            device.services();
            JSONObject s = page.last("screen.state");
            if (s != null) return s;
        }
        return null;
    }

    /**
     * The publisher's mirror shows up as a display with this name; after a stop it must be gone.
     */
    private static boolean mirrored() {
        for (Display d : Device.app().getSystemService(DisplayManager.class).getDisplays())
            if (d.getName().equals("ScreenPublisher")) return true;
        return false;
    }

    private boolean serviceOn() {
        // Device.services is keyed by service class name, so this is true only while ScreenService
        // runs.
        return device.services.containsKey(ScreenService.class.getName());
    }

    @Test
    public void sharesWithConsentSendsStatsAndStops() throws Exception {
        page.post("{\"cmd\":\"screen.start\"}");
        JSONObject s = state();
        assertTrue(s.getBoolean("on"));
        // The stream URL takes its host from the saved server and its streamid from id u1 as
        // publish:u1, but its port is 9000, not the saved one.
        assertEquals("srt://127.0.0.1:9000?streamid=publish:u1", s.getString("url"));
        assertEquals("720x1280", s.getString("size"));   // portrait screen
        // Robolectric registers no audio policy, so no playback capture: the mic goes alone.
        assertEquals(DeviceAudio.issue_failed, s.getString("audio"));
        assertEquals(List.of("activity: ConsentActivity", "consent: allowed"), shown);
        assertTrue(mirrored());
        // 403 is the notification id the share uses; its text must read Publishing while live and
        // be gone after stop.
        assertEquals("Android Screen | Publishing", device.notes().get(403));
        // A second of main-looper time runs the first stats tick, which reports stage init.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("init", page.last("screen.stat").getString("stage"));
        page.post("{\"cmd\":\"screen.stop\"}");
        assertFalse(state().getBoolean("on"));
        assertFalse(mirrored());
        assertFalse(serviceOn());
        assertNull(device.notes().get(403));
    }

    @Test
    public void refusedConsentLeavesNothingRunning() throws Exception {
        device.allow = false;
        page.post("{\"cmd\":\"screen.start\"}");
        JSONObject s = state();
        assertFalse(s.getBoolean("on"));
        assertEquals("화면 공유 동의를 받지 못했습니다", s.getString("error"));
        assertEquals(List.of("activity: ConsentActivity", "consent: refused"), shown);
        assertFalse(serviceOn());
        // A refused consent must leave no ScreenPublisher instance behind, as well as no service
        // and no display.
        assertNull(ScreenPublisher.live);
        assertFalse(mirrored());
    }

    @Test
    public void aRefusedNoravStartEndsNoravMode() throws Exception {
        device.allow = false;
        // A start through RemoteStart.norav that is refused must also clear MyApp.device_norav.
        RemoteStart.norav(Device.app());
        assertEquals("화면 공유 동의를 받지 못했습니다", state().getString("error"));
        assertFalse(MyApp.device_norav);
    }

    @Test
    public void aKeptConsentSharesAgainWithoutTheDialog() throws Exception {
        page.post("{\"cmd\":\"screen.start\"}");
        assertTrue(state().getBoolean("on"));
        // The notification's stop action.
        Notification n = Device.app().getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        // Sends the notification's first action as a user tap would, stopping the share from
        // outside the page.
        n.actions[0].actionIntent.send();
        assertFalse(state().getBoolean("on"));
        shown.clear();
        // Restarts through the screen.share intent action: ConsentActivity is still launched, but
        // Device records no consent answer, because the kept consent is reused.
        page.controller.newIntent(new Intent().putExtra("webui.action", "screen.share"));
        assertTrue(state().getBoolean("on"));
        assertEquals(List.of("activity: ConsentActivity"), shown);
    }

    @Test
    public void sendControlIsFalseUntilTheChannelIsOpen() throws Exception {
        JSONObject m = new JSONObject().put("cmd", "gps");
        // With no share running there is no control channel, so sendControl refuses.
        assertFalse(ScreenPublisher.sendControl(m));
        page.post("{\"cmd\":\"screen.start\"}");
        assertTrue(state().getBoolean("on"));
        // Gives the refused connection attempt real time to fail before the main looper runs its
        // result; the channel never opens, so sendControl stays false and GpsService.screen is
        // never set.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenPublisher.sendControl(m));
        assertNull(GpsService.screen);
    }

    @Test
    public void deviceAudioIsNullWithoutTheMicOrAPlaybackCapture() {
        // Builds a MediaProjection straight from a Device.Projection, skipping the consent flow.
        MediaProjection mp = Device.app().getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Device.Projection()));
        // Both cases give null: without the mic the first log line names the missing RECORD_AUDIO.
        // With it, playback capture fails, which logs a second line and leaves issue() at
        // issue_failed.
        Device.permit(Device.MIC, false);
        assertNull(DeviceAudio.open(Device.app(), mp));
        Device.permit(Device.MIC, true);
        assertNull(DeviceAudio.open(Device.app(), mp));
        assertEquals(DeviceAudio.issue_failed, DeviceAudio.issue());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DeviceAudio");
        assertTrue(log.get(0).msg.startsWith("RECORD_AUDIO 없음"));
        assertTrue(log.get(1).msg.startsWith("playback capture: "));
    }
}
