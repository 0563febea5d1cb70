package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import xyz.prinefen.host.Device;
import xyz.prinefen.media.HanMux;

/** VideoEncoder's size and rate resolution and its key-frame pacing. */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    private VideoEncoder configure(int w, int h, int fps, int kbps) {
        VideoEncoder ve = new VideoEncoder(new HanMux(), new Handler(Looper.getMainLooper()));
        assertNull(ve.configure(false, w, h, fps, kbps));
        return ve;
    }

    private String size(int w, int h, int fps) {
        VideoEncoder ve = configure(w, h, fps, 2000);
        ve.release();
        return ve.encW + "x" + ve.encH + " " + ve.sendW + "x" + ve.sendH + " " + ve.fps;
    }

    @Test
    public void sizeIsTakenAlignedUpOrScaledDown() {
        Device.codecs();   // up to 1920x1920; with 16-pixel alignment here
        MediaCodecInfo.VideoCapabilities v = VideoEncoder.findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
        ReflectionHelpers.setField(v, "mWidthAlignment", 16);
        ReflectionHelpers.setField(v, "mHeightAlignment", 16);
        assertEquals("1280x720 1280x720 60", size(1280, 720, 60));
        // Aligned up, sent at the asked size (the SPS crops 8); no 60 fps at that size.
        assertEquals("1920x1088 1920x1080 30", size(1920, 1080, 60));
        // Scaled down in 5% steps (to 50%), aligned down, sent so.
        assertEquals("1920x1072 1920x1072 30", size(3840, 2160, 30));
    }

    /** Asks for a key frame (then the later ones); how long until it runs, 0 = at once. */
    private static long keyframeIn(VideoEncoder ve, int... later) {
        ve.requestKeyframe(0);
        for (int d : later) ve.requestKeyframe(d);
        ShadowLooper.idleMainLooper();
        long t = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        return t == 0 ? 0 : t - SystemClock.uptimeMillis();
    }

    @Test
    public void keyFramesKeepASecondApartAndFollowABitrateCut() {
        Device.codecs();
        VideoEncoder ve = configure(1280, 720, 30, 4000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, keyframeIn(ve));
        assertEquals(1000, keyframeIn(ve, 1500));   // a second after the last; the later one merges
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ve.setBitrate(2500);                        // not below half: no key frame
        ShadowLooper.idleMainLooper();
        assertEquals(0, keyframeIn(ve));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ve.setBitrate(1000);                        // below half of 2500: a key frame now
        ShadowLooper.idleMainLooper();
        assertEquals(1000, keyframeIn(ve));
        ve.release();
    }
}
