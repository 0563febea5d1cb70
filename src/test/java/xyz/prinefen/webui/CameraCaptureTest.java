package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import xyz.prinefen.host.Device;

/** CameraCapture's choice of capture size and fps range among what the camera lists. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    @Test
    public void picksTheNearestSizeAndFpsRange() {
        Device.setUp();
        HandlerThread t = new HandlerThread("camera");
        t.start();
        CameraCapture cc = new CameraCapture(Device.app(), new Handler(t.getLooper()));
        // Back: 1920x1080, 1280x720, 640x480; (15,30), (30,30), (7,60).
        assertEquals("1280x720 fps=[30, 30]", open(cc, false, 1280, 720, 30));  // exact
        assertEquals("1920x1080 fps=[7, 60]", open(cc, false, 1600, 900, 60));  // ratio, smallest that fits; ends at 60
        assertEquals("640x480 fps=[15, 30]", open(cc, false, 800, 600, 24));    // ratio over fitting; next faster
        // Front: 1280x720, 640x480; (15,30). No ratio and nothing fits: the biggest, the fastest.
        assertEquals("1280x720 fps=[15, 30]", open(cc, true, 1000, 1000, 120));
        t.quitSafely();
    }

    @Test
    public void aDeviceThatOpensAfterTheTimeoutIsClosed() throws Exception {
        Device.setUp();
        HandlerThread t = new HandlerThread("camera");
        t.start();
        Handler h = new Handler(t.getLooper());
        CountDownLatch busy = new CountDownLatch(1);
        h.post(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });   // the camera is slow
        CameraCapture cc = new CameraCapture(Device.app(), h);
        assertEquals("카메라 열기 시간 초과", cc.open(false, new SurfaceTexture(1), 1280, 720, 30));
        busy.countDown();
        for (int i = 0; i < 3; i++) {   // onOpened, then what it would start
            CountDownLatch idle = new CountDownLatch(1);
            h.post(idle::countDown);
            idle.await();
        }
        assertFalse(cc.setTorch(true));   // no session runs on the late device
        t.quitSafely();
    }

    private static String open(CameraCapture cc, boolean front, int w, int h, int fps) {
        assertNull(cc.open(front, new SurfaceTexture(1), w, h, fps));
        cc.close();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CameraCapture");
        String msg = logs.get(logs.size() - 1).msg;   // "open back id=0 1280x720 fps=[30, 30] sensor=..."
        return msg.substring(msg.indexOf(' ', msg.indexOf("id=")) + 1, msg.indexOf(" sensor"));
    }
}
