/*
 * Runs settings, the connection probe, USB state, GPS forwarding and getUserMedia permissions
 * through the page bridge. Each test posts JSON commands and reads the latest reply for a cmd.
 * Saving a config updates MyApp's static fields, and loading returns only known keys. A TCP probe
 * answers later with ok and a time, or with a reason. GPS reaches the page only while the activity
 * lives, and media requests from another origin are denied at once.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.PermissionRequest;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;
import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;

/** Jobs 3-5 through the page: settings, connection probe, USB state, getUserMedia permissions. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test
    public void settingsRoundTripAndTheAppFollows() throws Exception {
        Page page = new Page();
        // The config carries an unknown key; the config.load below shows it was not kept.
        page.post("{\"cmd\":\"config.save\",\"config\":{\"server\":\"127.0.0.1:9443\",\"id\":\"u1\",\"method\":\"srt\","
                + "\"src\":\"front\",\"src_front\":{\"fps\":30,\"res\":\"1280x720\"},\"unknown\":1}}");
        assertTrue(page.last("config.save").getBoolean("ok"));
        // The server address becomes a wss URL with the /publish path, and id becomes MyApp.phone.
        assertEquals("wss://127.0.0.1:9443/publish", MyApp.wsURL.toString());
        assertEquals("u1", MyApp.phone);
        page.post("{\"cmd\":\"config.load\"}");
        JSONObject c = page.last("config.load").getJSONObject("config");
        assertEquals("srt", c.getString("method"));
        assertEquals("front", c.getString("src"));
        assertEquals(30, c.getJSONObject("src_front").getInt("fps"));
        assertFalse(c.has("unknown"));
        // keep sets MyApp.keep_connection, and the next config.load reports it as keepConn.
        page.post("{\"cmd\":\"keep\",\"on\":true}");
        assertTrue(MyApp.keep_connection);
        page.post("{\"cmd\":\"config.load\"}");
        assertTrue(page.last("config.load").getJSONObject("config").getBoolean("keepConn"));
    }

    @Test
    public void probeAnswersFromAWorker() throws Exception {
        Page page = new Page();
        int closed;
        // Port 0 lets the system pick a free port, and the probe runs while the socket listens, so
        // the connect succeeds.
        try (ServerSocket s = new ServerSocket(0)) {
            page.post("{\"cmd\":\"probe\",\"mode\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":" + s.getLocalPort() + "}");
            JSONObject ok = Page.find(page.await("probe"), "probe");
            assertTrue(ok.getBoolean("ok"));
            assertTrue(ok.getDouble("ms") >= 0);
            // The port number outlives the socket, so the second probe targets a port with nothing
            // listening.
            closed = s.getLocalPort();
        }
        page.post("{\"cmd\":\"probe\",\"mode\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":" + closed + "}");
        JSONObject refused = Page.find(page.await("probe"), "probe");
        // The failure comes as a why template holding {0}, with the cause's text in arg.
        assertEquals("TCP 연결 실패 ({0})", refused.getString("why"));
        assertEquals("Connection refused", refused.getString("arg"));
    }

    @Test
    public void usbStateAndGpsWhileAttached() throws Exception {
        Page page = new Page();
        page.post("{\"cmd\":\"usb\"}");
        JSONObject usb = page.last("usb");
        // No USB device is attached in the test, so device is JSON null.
        assertTrue(usb.isNull("device"));
        assertTrue(usb.getBoolean("enabled"));
        // The page hears GPS while the shell is attached, and no longer after.
        GpsService.web.accept(new JSONObject().put("cmd", "gps"));
        assertEquals("gps", page.last("gps").getString("cmd"));
        // Destroying the activity clears GpsService.web, so GPS no longer reaches the page.
        page.controller.pause().stop().destroy();
        assertNull(GpsService.web);
    }

    @Test
    public void mediaPermissionGrantedDeniedAndForeign() {
        Page page = new Page();
        // A request from another origin is denied without waiting for any answer.
        Page.Media foreign = page.askMedia("https://other.example");
        assertTrue(foreign.denied);
        Page.Media denied = page.askMedia(ORIGIN);
        assertFalse(denied.answered());
        // No permits are set, so answering denies the pending request.
        page.answerPermissions();   // the user denies both
        assertTrue(denied.denied);
        Page.Media granted = page.askMedia(ORIGIN);
        Device.permit(Device.CAMERA, true);
        Device.permit(Device.MIC, true);
        page.answerPermissions();
        // With both granted, video is listed before audio.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.granted);
    }
}
