/*
 * Publishes from a UVC camera with the rtmp method and useUsb set. Device.attach plugs the camera,
 * with or without permission already granted, and tells the page. The page's usb command reports
 * the device and its probed caps, and publish.start starts the source. A detach, a refused
 * permission or an unsupported size must each surface as the error of publish.state at the next
 * stats tick. The last test drives UvcCapture directly to check its frame watchdog.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.Intent;

import java.util.ArrayList;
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
import xyz.prinefen.webrtc.BootCompletedReceiver;
import xyz.prinefen.webrtc.MyApp;

/** Job 7: a plugged UVC camera is probed and published through UvcCapture; unplugging is heard. */
@RunWith(RobolectricTestRunner.class)
public class UsbPublishTest {
    /**
     * One simulated camera per test instance, plugged and pulled by the tests through Device.
     */
    private final UsbDevice cam = Device.uvcCamera();
    private Page page;

    @Before
    public void setUp() {
        Device.setUp();
        page = new Page();
        page.save("{\"method\":\"rtmp\",\"useUsb\":true,\"src_usb\":{\"res\":\"1280x720\",\"fps\":30}}");
    }

    @After
    public void tearDown() {
        page.controller.destroy();
        // MyApp.usbDevice is static, so the camera is cleared here before the next test.
        MyApp.usbDevice = null;
    }

    private List<JSONObject> start() throws Exception {
        // Posts publish.start and collects the replies up to publish.state; Page.find picks one
        // message out by name.
        return page.request("{\"cmd\":\"publish.start\"}", "publish.state");
    }

    /** The error in the publish.state of the next stats tick. */
    private String stopped() throws Exception {
        // One second of main-looper time runs a stats tick, whose publish.state carries the stop
        // error.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return page.last("publish.state").getString("error");
    }

    @Test
    public void publishesThePluggedCameraUntilItIsPulledOut() throws Exception {
        Device.attach(cam, true, page);
        page.post("{\"cmd\":\"usb\"}");
        // Caps are filled only when the camera was probed, which needs the permission granted at
        // attach.
        assertFalse(page.last("usb").isNull("caps"));   // probed
        assertEquals("usb", Page.find(start(), "publish.state").getString("src"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("init", page.last("publish.stat").getString("stage"));
        Device.detach(cam);
        assertEquals("USB 카메라 연결이 끊어졌습니다", stopped());
        page.post("{\"cmd\":\"usb\"}");
        // After the detach the usb reply names no device any more.
        assertTrue(page.last("usb").isNull("device"));
    }

    @Test
    public void attachAndDetachReachThePage() throws Exception {
        // Without permission the attach still reaches the page; only probing waits for it.
        Device.attach(cam, false, page);
        assertEquals("UVC Camera", page.last("usb").getString("device"));
        // The manifest receiver alone tells the page.
        new BootCompletedReceiver().onReceive(Device.app(),
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam));
        ShadowLooper.idleMainLooper();
        assertTrue(page.last("usb").isNull("device"));
    }

    @Test
    public void anUnlistedSizeOrARefusedPermissionStopsPublishing() throws Exception {
        Device.attach(cam, true, page);
        // The save is partial: only res changes, and fps stays 30 from the setUp save, as the @30
        // in the expected error shows.
        page.save("{\"src_usb\":{\"res\":\"800x600\"}}");
        start();
        assertEquals("USB 카메라가 800x600@30 를 지원하지 않습니다", stopped());
        Device.detach(cam);
        // Plugged again without permission: publish.start answers ok at once, and only the refusal
        // from answerUsb stops it with the disconnect error.
        Device.attach(cam, false, page);
        page.save("{\"src_usb\":{\"res\":\"1280x720\"}}");
        assertTrue(Page.find(start(), "publish.start").getBoolean("ok"));
        Device.answerUsb(cam, false);
        assertEquals("USB 카메라 연결이 끊어졌습니다", stopped());
    }

    @Test
    public void watchdogRetriesOnceThenReports() throws Exception {
        // A null page: the capture is driven directly, with no page to notify.
        Device.attach(cam, true, null);
        List<String> errors = new ArrayList<>();
        // The SurfaceTexture never receives a frame, and errors::add collects each error
        // UvcCapture reports.
        UvcCapture dark = new UvcCapture(new SurfaceTexture(2), 1280, 720, 30, errors::add);
        dark.open();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // No frame in 5 s: released and asked again, no error yet.
        assertTrue(errors.isEmpty());
        // A second 5 s without frames reports exactly one error instead of retrying again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("USB 카메라에서 영상이 오지 않습니다"), errors);
        dark.close();
    }
}
