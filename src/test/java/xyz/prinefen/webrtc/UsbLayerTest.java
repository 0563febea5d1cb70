package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;

/** MyApp's USB layer: what counts as UVC, which detach clears, what a permission is for. */
@RunWith(RobolectricTestRunner.class)
public class UsbLayerTest {
    private final UsbDevice cam = Device.uvcCamera();

    @After
    public void tearDown() {
        MyApp.usbDevice = null;
    }

    @Test
    public void uvcByClassAndDetachOfTheSameDeviceOnly() {
        assertTrue(MyApp.isUvcDevice(cam));   // a video interface
        assertTrue(MyApp.isUvcDevice(Device.usb("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_MISC, 2, 1)));
        assertFalse(MyApp.isUvcDevice(Device.usb("/dev/bus/usb/001/006", 0, 0, UsbConstants.USB_CLASS_MASS_STORAGE)));
        MyApp.putDevice(cam);
        MyApp.removeDevice(Device.usb("/dev/bus/usb/001/003", 0, 0, UsbConstants.USB_CLASS_VIDEO));
        assertSame(cam, MyApp.usbDevice);
        MyApp.removeDevice(Device.uvcCamera());   // another object for the same device
        assertNull(MyApp.usbDevice);
        MyApp.putDevice(cam);
        MyApp.removeDevice(null);                 // unknown: clears
        assertNull(MyApp.usbDevice);
    }

    @Test
    public void probeReadsCapabilitiesCaptureHandsTheCameraOver() {
        List<UVCCamera> connected = new ArrayList<>();
        MyApp.UvcStateListener listener = new MyApp.UvcStateListener() {
            public void onCameraConnected(UsbDevice d, UVCCamera c, String size) { connected.add(c); }
            public void onCameraDisconnected(UsbDevice d) { }
        };
        MyApp.self.setActiveUvcStateListener(listener);
        // Plugged with permission: the attach probes it.
        Device.attach(cam, true, null);
        assertNotNull(MyApp.self.usbSupportedSize());
        assertTrue(connected.isEmpty());
        assertTrue(MyApp.self.requestUsbPermission(MyApp.PermissionPurpose.CAPTURE));
        ShadowLooper.idleMainLooper();
        assertEquals(1, connected.size());
        // Unknown or USB 2 speed: MJPEG first; 1280x720@10 is YUYV only here.
        ShadowLog.clear();
        assertTrue(MyApp.setPreviewConfigMjpegThenYuyv(connected.get(0), "t", 1280, 720, 10, 10, 1f, "p", "d"));
        StringBuilder tried = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(MyApp.UVC_COMPARE_TAG))
            tried.append(l.msg.replaceAll(".* format=(\\w+).* result=(\\w+).*", "$1 $2,"));
        assertEquals("MJPEG attempt,MJPEG fail,YUYV attempt,YUYV success,", tried.toString());
        MyApp.self.clearActiveUvcStateListener(listener);
    }
}
