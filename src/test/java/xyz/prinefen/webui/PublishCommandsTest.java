/*
 * Drives camera publishing and the share link through the page bridge. Each test starts from the
 * Robolectric device setup and a saved config for SRT from the back camera at 1280x720 and 30 fps.
 * start() posts publish.start and picks the publish.start and publish.state replies out of what
 * request returns. The tests cover start and stop with the stats stream, the reasons a start is
 * refused, a lost camera, torch, zoom and mute, background publishing through CameraService, and
 * the share intent. Each test ends by destroying the activity and clearing the static
 * MyApp.mic_muted, so it does not carry into later tests.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;
import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;

/** Job 6 (camera publishing) and job 9 (share link), through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PublishCommandsTest {
    private Page page;

    @Before
    public void setUp() {
        Device.setUp();
        page = new Page();
        // gps publish ties GPS to publishing, which startsSendsStatsAndStops checks.
        page.save("{\"server\":\"127.0.0.1:9443\",\"id\":\"u1\",\"method\":\"srt\",\"src\":\"back\",\"gps\":\"publish\","
                + "\"src_back\":{\"res\":\"1280x720\",\"fps\":30}}");
    }

    @After
    public void tearDown() {
        page.controller.destroy();
        MyApp.mic_muted = false;
    }

    /** publish.start's answer and the publish.state after it. */
    private JSONObject[] start() throws Exception {
        List<JSONObject> got = page.request("{\"cmd\":\"publish.start\"}", "publish.state");
        return new JSONObject[]{Page.find(got, "publish.start"), Page.find(got, "publish.state")};
    }

    @Test
    public void startsSendsStatsAndStops() throws Exception {
        JSONObject[] r = start();
        assertTrue(r[0].getBoolean("ok"));
        assertTrue(r[1].getBoolean("on"));
        // The SRT URL keeps the host, uses port 9000 and names the stream publish:u1 after the id.
        assertEquals("srt://127.0.0.1:9000?streamid=publish:u1", r[1].getString("url"));
        assertEquals("720x1280", r[1].getString("size"));   // portrait screen, no orient
        // GPS goes with publishing ("On Publish").
        assertEquals(GpsService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        // A second on the main clock lets the first publish.stat arrive, at stage init.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("init", page.last("publish.stat").getString("stage"));
        page.post("{\"cmd\":\"publish.stop\"}");
        assertFalse(page.last("publish.state").getBoolean("on"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After stop and two more seconds no publish.stat is found, so stats end with publishing.
        assertNull(page.last("publish.stat"));
    }

    @Test
    public void answersWhyItCannotStartAndStopsOnALostCamera() throws Exception {
        Device.permit(Device.CAMERA, false);
        // Without camera permission the start is refused with a reason.
        assertEquals("카메라 권한 없음", start()[0].getString("error"));
        Device.permit(Device.CAMERA, true);
        // An unsupported codec and a codec with no encoder each give their own error.
        page.save("{\"src_back\":{\"codec\":\"VP8\"}}");
        assertEquals("지원하지 않는 코덱 VP8", start()[0].getString("error"));
        page.save("{\"src_back\":{\"codec\":\"H.265\"}}");
        assertEquals("H.265 인코더 없음", start()[0].getString("error"));
        // Nothing was left open: the camera opens again.
        page.save("{\"src_back\":{\"codec\":\"H.264\"}}");
        assertTrue(start()[0].getBoolean("ok"));
        // The disconnect is seen on the pipeline's thread. After the sleep and a second of
        // main-looper time, the page gets a publish.state with the lost-camera error.
        shadowOf((CameraManager) Device.app().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Thread.sleep(300);   // on the pipeline's thread
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("카메라 연결이 끊어졌습니다", page.last("publish.state").getString("error"));
    }

    @Test
    public void torchZoomAndMuteReachTheCameraAndMic() throws Exception {
        // Publishing is started first, so the commands below have a camera and mic to act on.
        start();
        page.post("{\"cmd\":\"publish.torch\",\"on\":true}");
        assertTrue(page.last("publish.torch").getBoolean("ok"));
        page.post("{\"cmd\":\"publish.zoom\",\"factor\":2}");
        assertTrue(page.last("publish.zoom").getBoolean("ok"));
        page.post("{\"cmd\":\"publish.mute\",\"muted\":true}");
        assertTrue(MyApp.mic_muted);
    }

    @Test
    public void backgroundCameraKeepsPublishingOnlyWhenSet() throws Exception {
        page.save("{\"bgCamera\":true}");
        start();
        // With bgCamera set, stopping the activity hands publishing to CameraService and sends no
        // publish.state; resuming takes it back.
        page.controller.pause().stop();
        assertTrue(CameraService.on());
        assertNull(page.last("publish.state"));
        page.controller.restart().resume();
        assertFalse(CameraService.on());
        page.post("{\"cmd\":\"publish.stop\"}");
        page.save("{\"bgCamera\":false}");
        start();
        // With bgCamera off, stopping the activity ends publishing, and the page hears on false.
        page.controller.pause().stop();
        assertFalse(page.last("publish.state").getBoolean("on"));
    }

    @Test
    public void shareSendsTheWatchLink() {
        // The share action arrives as an intent extra. The chooser wraps an ACTION_SEND whose text
        // is the watch link built from the saved server and id.
        page.controller.newIntent(new Intent().putExtra("webui.action", "share"));
        Intent chooser = shadowOf(page.activity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://127.0.0.1:9443/watch?id=u1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
