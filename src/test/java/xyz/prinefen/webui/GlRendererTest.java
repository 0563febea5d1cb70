package xyz.prinefen.webui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

import com.android.grafika.gles.FullFrameRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The texture matrix GlRenderer draws a (top-down, UVC) frame with. */
@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {
    @Test
    public void cropsToTheTargetAspectAndRotates() throws Exception {
        long[] pts = {0};   // the frame's time reaches the listener
        GlRenderer gl = new GlRenderer(720, 1280, ns -> pts[0] = ns);
        gl.setEncoder(new Surface(new SurfaceTexture(9)), 720, 1280, 720, 1280);
        gl.setSource(new GlRenderer.Source(1280, 720, 0, false, true));
        gl.onFrameAvailable(gl.surfaceTexture());
        assertTrue(pts[0] > 0);
        // 16:9 into 9:16: the middle 0.316 of the width, rows flipped.
        assertArrayEquals(new float[]{0.342f, 1}, at(0, 0), 0.001f);
        assertArrayEquals(new float[]{0.658f, 0}, at(1, 1), 0.001f);
        // A quarter turn makes the whole frame fit: (u, v) samples (v, u).
        gl.setEncoderRotation(90);
        gl.onFrameAvailable(gl.surfaceTexture());
        assertArrayEquals(new float[]{0, 1}, at(1, 0), 0.001f);
        assertArrayEquals(new float[]{1, 0}, at(0, 1), 0.001f);
        gl.release();
    }

    private static float[] at(float u, float v) {
        float[] r = new float[4];
        Matrix.multiplyMV(r, 0, FullFrameRect.lastMatrix, 0, new float[]{u, v, 0, 1}, 0);
        return new float[]{r[0], r[1]};
    }
}
