/*
 * Draws camera frames that arrive in a SurfaceTexture onto an encoder window surface and an
 * optional preview surface with OpenGL ES, all on one HandlerThread that owns the EGL context. The
 * constructor builds the context, a 1x1 offscreen surface, the external-texture program and the
 * SurfaceTexture on that thread. It registers frame callbacks on the same handler, so
 * onFrameAvailable runs there too. setEncoder, setPreview and release hand their work to that
 * thread through runSync, while setSource and the rotation setters only publish fields that the
 * next frame reads. Each frame is latched and given a texture matrix by matrix(), then drawn
 * top-aligned into the encoder buffer with its PTS and centered in the preview.
 */
package xyz.prinefen.webui;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.OffscreenSurface;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 카메라 프레임을 OpenGL 로 목표 해상도에 그려서 encoder surface(과 미리보기)로
 * 내보낸다 — aspect 유지, 남는 면은 검은색.
 * 회전은 매트릭스 한 곳에서 처리.
 *
 * 모든 GL 작업은 전용 스레드에서 직렬화 — EGL 컨텍스트는 스레드에 묶인다.
 */
final class GlRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "GlRenderer";

    /** UVC 프레임은 top-down — 텍스처를 위아래로 뒤집는 매트릭스. */
    private static final float[] flipY = new float[16];
    static {
        Matrix.setIdentityM(flipY, 0);
        // Applied to texture coordinates this maps t to 1 - t: the scale acts first, so t = 0
        // becomes 1 and t = 1 becomes 0, while s is unchanged.
        Matrix.translateM(flipY, 0, 0, 1, 0);
        Matrix.scaleM(flipY, 0, 1, -1, 1);
    }

    /** 프레임이 encoder 를 거쳐 나가는 시점의 소스 상태. */
    static final class Source {
        final int width, height, sensorOrientation;
        final boolean front, uvc;

        Source(int width, int height, int sensorOrientation, boolean front, boolean uvc) {
            this.width = width;
            this.height = height;
            this.sensorOrientation = sensorOrientation;
            this.front = front;
            this.uvc = uvc;
        }
    }

    /** encoder surface 에 그린 뒤, swap 전에 PTS(ns) 를 알린다. */
    interface FrameListener {
        void onFrame(long ptsNs);
    }

    private final HandlerThread thread = new HandlerThread("NativePublisher-gl");
    private final Handler handler;
    private final FrameListener frameListener;

    private EglCore egl;
    private OffscreenSurface idle;
    private WindowSurface encoderSurface;   // null = 인코더 없음(미리보기 전용)
    private WindowSurface previewSurface;   // null = 미리보기 끔
    private SurfaceTexture surfaceTexture;
    private FullFrameRect blit;
    private int texture;
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] transform = new float[16];

    /**
     * These are set from caller threads without runSync and read on the GL thread, hence volatile;
     * onFrameAvailable copies source into a local once per frame.
     */
    private volatile Source source;
    private volatile int encoderRotation;
    private volatile int previewRotation;

    /**
     * encW/encH size the full clear of the encoder buffer and outW/outH the drawn area inside it;
     * after construction they change only inside runSync on the GL thread.
     */
    private int encW, encH;   // 인코더 버퍼 크기
    private int outW, outH;   // 인코더 회전 적용 후 목표
    private int previewW, previewH;

    GlRenderer(int outW, int outH, FrameListener frameListener) throws Exception {
        this.outW = outW;
        this.outH = outH;
        this.frameListener = frameListener;
        thread.start();
        handler = new Handler(thread.getLooper());
        // The lambda cannot throw checked exceptions, so a failure is carried out in this array
        // and rethrown after runSync returns.
        Exception[] err = {null};
        runSync(() -> {
            try {
                egl = new EglCore(null, EglCore.FLAG_RECORDABLE);
                // The 1x1 offscreen surface gives the context something to be current on, so the
                // program, texture and SurfaceTexture can be created before any encoder or preview
                // exists, and frames can still be latched with no encoder.
                idle = new OffscreenSurface(egl, 1, 1);
                idle.makeCurrent();
                blit = new FullFrameRect(new Texture2dProgram(
                        Texture2dProgram.ProgramType.TEXTURE_EXT));
                texture = blit.createTextureObject();
                surfaceTexture = new SurfaceTexture(texture);
                // Passing handler makes frame callbacks arrive on the GL thread, where the context
                // is usable.
                surfaceTexture.setOnFrameAvailableListener(this, handler);
            } catch (Exception e) {
                err[0] = e;
            }
        });
        // On failure the partly built state is torn down and the thread quit before the exception
        // reaches the caller.
        if (err[0] != null) {
            release();
            throw err[0];
        }
    }

    /** 카메라가 그리는 표면 — setDefaultBufferSize 는 setSource 가 소스마다 설정. */
    SurfaceTexture surfaceTexture() {
        return surfaceTexture;
    }

    /**
     * encoder surface 설정 — codecW/H 는 인코더 초기화 해상도(=버퍼 크기),
     * w/h 는 회전 적용 후 목표. encoder=null 이면 인코더 해제.
     */
    void setEncoder(Surface encoder, int codecW, int codecH, int w, int h) {
        runSync(() -> {
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            // The old surface is already released, so a null encoder, or a call after release has
            // cleared egl, leaves preview-only drawing.
            if (encoder == null || egl == null) {
                return;
            }
            try {
                encoderSurface = new WindowSurface(egl, encoder, false);
                encW = codecW;
                encH = codecH;
                outW = w;
                outH = h;
            } catch (Exception e) {
                Log.w(TAG, "encoder surface: " + e);
                encoderSurface = null;
            }
        });
    }

    void setSource(Source s) {
        if (surfaceTexture != null) {
            // Runs on the caller thread: the camera buffer is sized to the new source before
            // source is published for the GL thread to read.
            surfaceTexture.setDefaultBufferSize(s.width, s.height);
        }
        source = s;
    }

    void setEncoderRotation(int degrees) {
        encoderRotation = degrees;
    }

    void setPreviewRotation(int degrees) {
        previewRotation = degrees;
    }

    /** 미리보기 surface — null 이면 끔(검게 비워둠). */
    void setPreview(Surface surface, int width, int height) {
        runSync(() -> {
            if (previewSurface != null) {
                // The outgoing surface is painted black first so it does not keep showing the last
                // frame.
                clearPreview();
                previewSurface.release();
                previewSurface = null;
            }
            if (surface == null || !surface.isValid() || egl == null) {
                return;
            }
            try {
                previewSurface = new WindowSurface(egl, surface, false);
                previewW = width;
                previewH = height;
            } catch (Exception e) {
                Log.w(TAG, "preview surface: " + e);
                previewSurface = null;
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Ignores callbacks after release has cleared egl and any from a SurfaceTexture other than
        // the current one.
        if (egl == null || st != surfaceTexture) {
            return;
        }
        Source s = source;
        try {
            // Some surface must be current for updateTexImage; the encoder surface is used when
            // present so the encoder draw needs no switch, otherwise the idle offscreen one.
            WindowSurface enc = encoderSurface;
            if (enc != null) {
                enc.makeCurrent();
            } else {
                idle.makeCurrent();
            }
            // The frame is latched before the null-source check, so buffers are consumed even
            // while nothing is drawn.
            st.updateTexImage();
            if (s == null) {
                return;
            }
            if (s.uvc) {
                System.arraycopy(flipY, 0, texMatrix, 0, 16);
            } else {
                st.getTransformMatrix(texMatrix);
            }
            long ptsNs = monotonic(st.getTimestamp());

            if (enc != null) {
                // The encoder copy passes s.front as unmirror, while the preview below passes
                // false and keeps the mirrored view.
                matrix(s, encoderRotation, s.front, outW, outH);
                GLES20.glViewport(0, 0, encW, encH);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // GL's origin is bottom-left, so y = encH - outH puts the image at the top of the
                // buffer: with encH 1088 and outH 1080 the viewport starts at y 8 and the bottom 8
                // rows stay black from the clear.
                GLES20.glViewport(0, encH - outH, outW, outH);   // 상단 정렬
                blit.drawFrame(texture, mvpMatrix);
                enc.setPresentationTime(ptsNs);
                frameListener.onFrame(ptsNs);
                enc.swapBuffers();
            }

            WindowSurface p = previewSurface;
            if (p != null) {
                // 미리보기 회전이 인코더 회전과 축이 다르면 목표의 가로·세로를 바꾼다
                int rotation = previewRotation;
                int rel = rotation - encoderRotation;
                // With encoderRotation 90 and previewRotation 0, rel is -90; Java's % keeps the
                // sign, but -90 % 180 is still non-zero, so a 1280x720 target becomes pw 720, ph
                // 1280.
                boolean swap = rel % 180 != 0;
                int pw = swap ? outH : outW;
                int ph = swap ? outW : outH;
                matrix(s, rotation, false, pw, ph);
                p.makeCurrent();
                GLES20.glViewport(0, 0, previewW, previewH);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Fits pw x ph inside the preview and centers it: for a 1080x1920 preview and a
                // 1280x720 target, scale = min(0.84375, 2.667) = 0.84375, giving w 1080, h 608 and
                // a viewport at (0, 656).
                float scale = Math.min(previewW / (float) pw, previewH / (float) ph);
                int w = Math.round(pw * scale), h = Math.round(ph * scale);
                GLES20.glViewport((previewW - w) / 2, (previewH - h) / 2, w, h);
                blit.drawFrame(texture, mvpMatrix);
                p.swapBuffers();
            }
        } catch (Exception e) {
            Log.w(TAG, "draw: " + e);
        }
    }

    /** 소스 → 목표(tw×th, 회전 적용) — aspect 유지 매트릭스.
     *  unmirror: 전면 미러를 한 번 더 적용해 원래 방향으로 복원. */
    private void matrix(Source s, int rotation, boolean unmirror, int tw, int th) {
        // A sensor orientation of 90 or 270 swaps the source's width and height, just as a
        // rotation of 90 or 270 swaps the target's below.
        float sw = (s.sensorOrientation % 180 != 0) ? s.height : s.width;
        float sh = (s.sensorOrientation % 180 != 0) ? s.width : s.height;
        float dw = (rotation % 180 != 0) ? th : tw;
        float dh = (rotation % 180 != 0) ? tw : th;
        float srcAspect = sw / sh;
        float dstAspect = dw / dh;
        // Both factors are at most 1 and scale the sampled texture region about its center to the
        // target aspect: a 1920x1080 source (1.778) for a 720x1280 target (0.5625) gives sx =
        // 0.316, sy = 1, so only the central 31.6% of the width is sampled.
        float sx = srcAspect > dstAspect ? dstAspect / srcAspect : 1f;
        float sy = srcAspect > dstAspect ? 1f : srcAspect / dstAspect;
        // The steps act on a coordinate in reverse order: move the center to the origin, mirror if
        // asked, rotate by -rotation, scale, then move back.
        Matrix.setIdentityM(transform, 0);
        Matrix.translateM(transform, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(transform, 0, sx, sy, 1);
        Matrix.rotateM(transform, 0, -rotation, 0, 0, 1);
        if (unmirror) {
            Matrix.scaleM(transform, 0, -1, 1, 1);
        }
        Matrix.translateM(transform, 0, -0.5f, -0.5f, 0);
        // texMatrix is applied after transform, so the camera's own correction, or flipY, works on
        // the already rotated and scaled coordinates.
        Matrix.multiplyMM(mvpMatrix, 0, texMatrix, 0, transform, 0);
    }

    /** SurfaceTexture 타임스탬프(부팅 기준 보장 없음) → 단조 시간(nanoTime 계열). */
    private static long monotonic(long ts) {
        long nano = System.nanoTime();
        if (ts <= 0) {
            return nano;
        }
        long elapsedNs = SystemClock.elapsedRealtimeNanos();
        // A timestamp nearer to elapsedRealtimeNanos than to nanoTime is taken as elapsed-realtime
        // and shifted by the gap between the clocks; otherwise it is kept. Example: elapsed 5.0 s,
        // nanoTime 3.0 s, ts 4.99 s gives 4.99 - 2.0 = 2.99 s.
        return Math.abs(ts - elapsedNs) < Math.abs(ts - nano) ? ts - (elapsedNs - nano) : ts;
    }

    private void clearPreview() {
        try {
            previewSurface.makeCurrent();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            previewSurface.swapBuffers();
        } catch (Exception ignored) {
        }
    }

    void release() {
        runSync(() -> {
            // The SurfaceTexture goes first so no further frames are delivered, and each surface
            // and the program are released before the EGL context they belong to.
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (previewSurface != null) {
                clearPreview();
                previewSurface.release();
                previewSurface = null;
            }
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            if (idle != null) {
                idle.release();
                idle = null;
            }
            if (blit != null) {
                blit.release(true);
                blit = null;
            }
            if (egl != null) {
                egl.release();
                egl = null;
            }
        });
        // quitSafely lets already queued messages run before the looper stops; later posts fail,
        // which runSync treats as done.
        thread.quitSafely();
    }

    private void runSync(Runnable r) {
        // Runs inline on the GL thread itself, where waiting on the latch would deadlock.
        if (Thread.currentThread() == thread) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!handler.post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        })) {
            // post fails once the looper has quit; the task is then skipped without waiting, and
            // after 2 seconds the wait below gives up even if the task is still running.
            return;
        }
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
