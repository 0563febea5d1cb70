package xyz.prinefen.webui;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.media.HanMux;
import xyz.prinefen.webrtc.MyApp;

/**
 * 송출 파이프라인 — HanMux + VideoEncoder + AudioEncoder 와 영상 입력 하나.
 *
 * 카메라·USB 카메라는 GlRenderer 의 SurfaceTexture 에 그려 인코더 surface 로 보낸다.
 * 그 밖의 입력(화면 등)은 Input 으로 인코더 입력 surface 에 직접 잇는다.
 * start 는 카메라 열기를 기다리므로 메인 스레드가 아닌 곳에서 부른다.
 */
final class NativePublisher {
    private static final String TAG = "NativePublisher";

    /** 인코더 입력 surface 에 직접 그리는 영상 입력. */
    interface Input {
        /** 구성이 끝난 ve 에 입력을 잇는다. 성공 시 null, 실패 시 사유. */
        String open(VideoEncoder ve);
        void close();
    }

    /** 송출 설정 — PublishCommands 가 저장된 설정에서 채운다. */
    static final class Config {
        String method, format, url, codec, error;
        boolean hevc, mic, front, usb, bg;
        // width×height: 송출(회전 적용 후) 크기, capW×capH: 카메라에 요청할 크기(센서 방향)
        int width, height, capW, capH, fps, kbps, akbps;
        int display;   // 화면 회전 각도(0/90/180/270)
        AudioRecord app;   // 기기 소리(화면) — 있으면 AudioEncoder 가 마이크와 섞는다
    }

    private final Context context;
    final Config c;
    private final HandlerThread thread = new HandlerThread(TAG);
    private final Handler handler;   // 카메라·코덱 콜백
    private final HanMux mux = new HanMux();
    private VideoEncoder ve;
    private AudioEncoder ae;
    private GlRenderer gl;
    private CameraCapture cam;
    private volatile UvcCapture uvc;
    private Input input;
    private volatile String failed;   // USB 카메라가 알린 오류 — error() 가 돌려준다
    private int lastStage;
    private long statAt;

    NativePublisher(Context context, Config c) {
        this.context = context.getApplicationContext();
        this.c = c;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** 송출 시작 — in 이 null 이면 카메라(c.usb 면 USB 카메라). 실패하면 연 것을 모두 닫고 사유를 돌려준다. */
    String start(Input in) {
        String err = open(in);
        if (err != null) stop();
        statAt = SystemClock.elapsedRealtime();
        return err;
    }

    private String open(Input in) {
        if (!HanMux.supportsCodec("video", c.codec)) return "지원하지 않는 코덱 " + c.codec;
        if (!HanMux.supports(c.method, c.url)) return "지원하지 않는 전송 방식 " + c.method;
        if (!mux.open(c.url, c.format, "", true, c.mic, false, HanMux.LOG_INFO))
            return HanMux.isAvailable() ? "송출 연결 실패 " + c.url : "hanmux 라이브러리 없음";
        ve = new VideoEncoder(mux, handler);
        String err = ve.configure(c.hevc, c.width, c.height, c.fps, c.kbps);
        if (err != null) return err;
        input = in;
        err = in != null ? in.open(ve) : openCamera();
        if (err != null) return err;
        ve.start();
        if (!c.mic) return null;
        ae = new AudioEncoder(context, mux, handler, c.usb, () -> ve.configured);
        ae.muted = MyApp.mic_muted;
        ae.app = c.app;
        err = ae.start(c.akbps);
        if (err == null && !HanMux.supportsCodec("audio", ae.codecName()))
            err = "지원하지 않는 오디오 코덱 " + ae.codecName();
        return err;
    }

    // 렌더러를 세우고 카메라(또는 USB 카메라)를 그 SurfaceTexture 로 연다.
    private String openCamera() {
        try {
            gl = new GlRenderer(ve.sendW, ve.sendH, ptsNs -> {
                ve.markInput(ptsNs / 1000);   // 출력 콜백의 presentationTimeUs 와 같은 키
                UvcCapture u = uvc;
                if (u != null) u.onFrame();
            });
        } catch (Exception e) {
            return "렌더러 시작 실패 " + e.getMessage();
        }
        int rotation = 0;
        if (c.usb) {
            gl.setSource(new GlRenderer.Source(c.capW, c.capH, 0, false, true));
            uvc = new UvcCapture(gl.surfaceTexture(), c.capW, c.capH, c.fps, msg -> failed = msg);
            uvc.open();
        } else {
            cam = new CameraCapture(context, handler);
            String err = cam.open(c.front, gl.surfaceTexture(), c.capW, c.capH, c.fps);
            if (err != null) return err;
            gl.setSource(new GlRenderer.Source(cam.capW, cam.capH, cam.sensorOrientation, cam.front, false));
            rotation = rotation(cam.capW, cam.capH, cam.sensorOrientation, ve.sendW > ve.sendH, c.display);
        }
        gl.setEncoderRotation(rotation);
        gl.setPreviewRotation(c.usb ? 0 : c.display);
        gl.setEncoder(ve.inputSurface, ve.encW, ve.encH, ve.sendW, ve.sendH);
        return null;
    }

    /** 세운(센서 회전 적용) 소스와 목표의 가로·세로가 다르면 1/4 바퀴 — 방향은 화면 회전(270 이면 270)을 따른다. */
    static int rotation(int w, int h, int sensor, boolean landscape, int display) {
        boolean srcLandscape = (w >= h) == (sensor % 180 == 0);
        return srcLandscape == landscape ? 0 : display == 270 ? 270 : 90;
    }

    /** 입력 → 렌더러 → 인코더 → mux 순으로 닫는다. 다시 불러도 된다. */
    synchronized void stop() {
        if (input != null) { input.close(); input = null; }
        if (uvc != null) { uvc.close(); uvc = null; }
        if (cam != null) { cam.close(); cam = null; }
        if (gl != null) { gl.release(); gl = null; }
        if (ve != null) ve.release();
        if (ae != null) ae.stop();
        mux.close();
        thread.quitSafely();
    }

    /** 멈춰야 할 오류 — USB 카메라 오류, 카메라 끊김, mux 오류, 마이크 오류. 없으면 null. */
    String error() {
        if (failed != null) return failed;
        if (cam != null && cam.lost) return "카메라 연결이 끊어졌습니다";
        String e = mux.error();
        if (e != null) return "송출 오류 " + e;
        return ae != null ? ae.error : null;
    }

    /** 지난 호출 뒤의 통계(카운터는 거둔다). mux 가 ready 에 닿으면 키프레임을 요청한다. */
    JSONObject stat() throws JSONException {
        long now = SystemClock.elapsedRealtime(), ms = Math.max(1, now - statAt);
        statAt = now;
        long[] v = ve.take(), a = ae != null ? ae.take() : new long[2], m = mux.metrics();
        int stage = mux.stage();
        if (stage == HanMux.stage_ready && lastStage != stage) ve.requestKeyframe(0);
        lastStage = stage;
        // v = {bytes, frames, keys, 인코딩µs합, 샘플수}, a = {bytes, packets}, m = {영상·음성 프레임·bytes, 키, pts}
        return new JSONObject().put("stage", HanMux.stageName(stage))
                .put("kbps", v[0] * 8 / ms).put("fps", v[1] * 1000 / ms).put("keys", v[2])
                .put("encMs", v[4] > 0 ? v[3] / v[4] / 1000.0 : 0)
                .put("akbps", a[0] * 8 / ms)
                .put("frames", m == null ? 0 : m[0]).put("aframes", m == null ? 0 : m[2])
                .put("queue", mux.queueDepth()).put("dropped", mux.dropped());
    }

    boolean hasTorch() { return cam != null && cam.hasTorch(); }
    float maxZoom() { return cam != null ? cam.maxZoom() : 1f; }
    boolean setTorch(boolean on) { return cam != null && cam.setTorch(on); }

    boolean setZoom(float factor) {
        if (cam == null) return false;
        cam.setZoom(factor);
        return true;
    }

    void mute(boolean muted) { if (ae != null) ae.muted = muted; }

    /** 미리보기 surface — null 이면 끈다. */
    void setPreview(Surface s, int w, int h) { if (gl != null) gl.setPreview(s, w, h); }
}
