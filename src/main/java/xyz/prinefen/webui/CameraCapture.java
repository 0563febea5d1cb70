package xyz.prinefen.webui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 단일 카메라를 SurfaceTexture 에 그리기만 하는 최소 구현(Camera2).
 *
 * close() 로 세션/디바이스를 모두 해제해 카메라를 반납한다.
 */
final class CameraCapture {
    private static final String TAG = "CameraCapture";

    private final Context context;
    private final CameraManager manager;
    private final Handler handler;

    /**
     * Every field assigned in open() is read by the camera callbacks, which run on the handler
     * thread.
     */
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder builder;   // setTorch/setZoom 이 다시 발행할 때 쓴다
    private Surface surface;                  // createCaptureSession 의 대상 겸 해제 대상
    private CountDownLatch closed;            // onClosed 신호 — 닫기 완료를 나중에 기다린다

    private boolean hasTorch;
    private float maxZoom = 1f;               // 최대 확대 배율
    private float minZoom = 1f;               // 최소 배율 (1 미만으로는 내리지 않는다)
    private Rect activeArray;                 // 디지털 줌 폴백용 센서 유효 영역
    String id;
    boolean front;
    // 이 카메라 센서의 회전 각도(0/90/180/270).
    int sensorOrientation;

    /**
     * This is volatile because the device callbacks set it on the handler thread while other
     * threads read it.
     */
    volatile boolean lost;          // 열린 뒤 끊기거나 오류가 났다
    int capW, capH, capFps;   // 실제로 고른 캡처 크기·프레임레이트
    private int capFpsLower;  // 고른 fps 범위의 하한

    CameraCapture(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    // 해당 방향 카메라의 센서 회전 각도. 카메라가 없거나 실패하면 -1.
    int sensorOrientationOf(boolean wantFront) {
        try {
            String cid = find(wantFront);
            if (cid == null) return -1;
            Integer o = manager.getCameraCharacteristics(cid)
                .get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A camera that reports no orientation counts as 0. Only a missing camera or an
            // exception gives -1.
            return o == null ? 0 : o;
        } catch (Exception e) { return -1; }
    }

    // LENS_FACING 으로 카메라를 고른다 — front == (facing == FRONT).
    private String find(boolean wantFront) throws CameraAccessException {
        int facing = wantFront
            ? CameraCharacteristics.LENS_FACING_FRONT
            : CameraCharacteristics.LENS_FACING_BACK;
        for (String cid : manager.getCameraIdList()) {
            Integer lens = manager.getCameraCharacteristics(cid)
                .get(CameraCharacteristics.LENS_FACING);
            // The first matching id in list order wins, so later cameras facing the same way are
            // never picked.
            if (lens != null && lens == facing) return cid;
        }
        return null;
    }

    /**
     * 카메라를 연다. 성공하면 null, 실패하면 사유 문자열.
     */
    String open(boolean wantFront, SurfaceTexture target, int sensorW, int sensorH, int fps) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            return "카메라 권한 없음";
        try {
            String cid = find(wantFront);
            if (cid == null) return wantFront ? "전면 카메라 없음" : "후면 카메라 없음";
            CameraCharacteristics cc = manager.getCameraCharacteristics(cid);
            Integer sensor = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // An empty size array makes pickSize return null. The getWidth call below then throws,
            // and open reports it as a failure.
            Size[] sizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
            Size size = pickSize(sizes, sensorW, sensorH);
            Range<Integer>[] fpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // pickFps also sets capFpsLower, which onConfigured later reads to build the AE range.
            Range<Integer> fpsRange = pickFps(fpsRanges, fps);
            id = cid;
            front = wantFront;
            sensorOrientation = sensor == null ? 0 : sensor;
            lost = false;
            capW = size.getWidth();
            capH = size.getHeight();
            // The upper bound is what gets reported. For example, a chosen range of (15,30) gives
            // capFps 30.
            capFps = fpsRange.getUpper();
            Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            hasTorch = flash != null && flash;
            activeArray = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Reset these so a previous camera's zoom limits don't carry over when this one lacks
            // the keys.
            minZoom = 1f; maxZoom = 1f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
                Range<Float> zr = cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                // Ratio ranges can start below 1. Clamping keeps setZoom from ever going wider
                // than 1x.
                minZoom = Math.max(1f, zr.getLower());
                maxZoom = zr.getUpper();
            } else {
                Float dz = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (dz != null) maxZoom = dz;
            }

            // The buffer size has to be set before the Surface is built and the session is
            // created, or frames come at the texture's default size.
            target.setDefaultBufferSize(capW, capH);   // 이 카메라의 고른 크기로 버퍼를 잡는다
            surface = new Surface(target);
            final CountDownLatch ready = new CountDownLatch(1);
            // A one-element array lets the callbacks store the error. The latch await makes that
            // write visible here.
            final String[] err = {null};
            closed = new CountDownLatch(1);     // 열 때마다 새로 — 이전 신호가 새지 않게
            // The callback captures this open's own latch, so a later open that replaces closed
            // can't be released by this device closing.
            final CountDownLatch myClosed = closed;

            manager.openCamera(cid, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice cam) {
                    if (ready.getCount() == 0) { cam.close(); return; }   // open() 이 이미 포기했다
                    device = cam;
                    try {
                        cam.createCaptureSession(Collections.singletonList(surface),
                            sessionCallback(ready, err), handler);
                    } catch (Exception e) {
                        err[0] = "세션 생성 실패 " + e.getMessage();
                        ready.countDown();
                    }
                }
                @Override public void onDisconnected(CameraDevice cam) {
                    Log.w(TAG, "onDisconnected " + cam.getId());
                    // A latch still pending means the failure happened while opening and is
                    // returned as an error. After a successful open it only sets lost.
                    if (ready.getCount() > 0) { err[0] = "카메라를 쓸 수 없음(다른 앱이 사용 중)"; ready.countDown(); }
                    else lost = true;    // 열린 뒤 끊김
                    cam.close();
                }
                @Override public void onError(CameraDevice cam, int e) {
                    Log.w(TAG, "onError " + cam.getId() + " " + e);
                    if (ready.getCount() > 0) { err[0] = "카메라 열기 실패(" + e + ")"; ready.countDown(); }
                    else lost = true;
                    cam.close();
                }
                @Override public void onClosed(CameraDevice cam) {
                    myClosed.countDown();
                }
            }, handler);

            // On timeout the latch is released too, so a device that opens afterwards is closed by
            // onOpened instead of being kept.
            if (!ready.await(5, TimeUnit.SECONDS)) { err[0] = "카메라 열기 시간 초과"; ready.countDown(); }
            if (err[0] != null) { close(); return err[0]; }
            Log.i(TAG, "open " + (front ? "front" : "back") + " id=" + cid
                + " " + capW + "x" + capH + " fps=" + fpsRange + " sensor=" + sensorOrientation
                + " torch=" + hasTorch + " zoom≤" + maxZoom);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "open: " + e); close();
            return "카메라 열기 실패 " + e.getMessage();
        }
    }

    // 세션 준비 콜백 — 요청을 만들어 반복 발행한 뒤 ready 를 푼다.
    private CameraCaptureSession.StateCallback sessionCallback(
            CountDownLatch ready, String[] err) {
        return new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession s) {
                session = s;
                try {
                    // The builder is kept so setTorch and setZoom can change fields and reissue
                    // the same request.
                    builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    builder.addTarget(surface);
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(capFpsLower, capFps));
                    s.setRepeatingRequest(builder.build(), null, handler);
                } catch (Exception e) {
                    err[0] = "카메라 요청 실패 " + e.getMessage();
                }
                // Count down even when the request fails, so open() returns the error at once
                // instead of waiting out the timeout.
                ready.countDown();
            }
            @Override public void onConfigureFailed(CameraCaptureSession s) {
                err[0] = "카메라 세션 구성 실패";
                ready.countDown();
            }
        };
    }

    // 목표 크기에 가장 가까운 실제 크기를 고른다.
    private static Size pickSize(Size[] sizes, int w, int h) {
        float want = w / (float) h;
        Size exactRatio = null, biggerRatio = null, exactAny = null, any = null;
        for (Size s : sizes) {
            // An exact size match returns immediately. Otherwise the four candidates below are
            // tracked in one pass.
            if (s.getWidth() == w && s.getHeight() == h) return s;
            long a = (long) s.getWidth() * s.getHeight();
            // Ratios within 0.01 count as equal. For a 1280x720 target, 1920x1080 matches, fits,
            // and is chosen over 1280x960.
            boolean ratio = Math.abs(s.getWidth() / (float) s.getHeight() - want) < 0.01f;
            boolean fits = s.getWidth() >= w && s.getHeight() >= h;   // 목표 이상 크기
            if (ratio && fits && (exactRatio == null || a < area(exactRatio))) exactRatio = s;
            if (ratio && (biggerRatio == null || a > area(biggerRatio))) biggerRatio = s;
            if (fits && (exactAny == null || a < area(exactAny))) exactAny = s;
            if (any == null || a > area(any)) any = s;
        }
        // 우선순위: 비율이 맞으면서 목표 이상 최소 → 비율 맞는 최대 → 목표 이상 최소 → 가장 큰 것
        return exactRatio != null ? exactRatio : biggerRatio != null ? biggerRatio
            : exactAny != null ? exactAny : any;
    }
    /**
     * The product is taken in long so large sensor sizes can't overflow int.
     */
    private static long area(Size s) { return (long) s.getWidth() * s.getHeight(); }

    // 목표 fps 에 맞는 범위를 고른다.
    // lower==upper(상시 그 속도) 를 최우선으로 찾고, 없으면 "그 속도에서 끝나는 것" 중
    // lower 가 가장 높은 것, 그것도 없으면 목표보다 빠른 것 중 upper 가 가장 작은 것,
    // 마지막으로 upper 가 가장 큰 것.
    private Range<Integer> pickFps(Range<Integer>[] ranges, int fps) {
        Range<Integer> exact = null, endsThere = null, bigger = null, any = null;
        for (Range<Integer> r : ranges) {
            // For target 30 with (15,30), (30,30) and (7,60), this picks (30,30). Without (30,30)
            // the choice falls to (15,30).
            if (r.getLower() == fps && r.getUpper() == fps) exact = r;
            if (r.getUpper() == fps && (endsThere == null || r.getLower() > endsThere.getLower())) endsThere = r;
            if (r.getUpper() > fps && (bigger == null || r.getUpper() < bigger.getUpper())) bigger = r;
            if (any == null || r.getUpper() > any.getUpper()) any = r;
        }
        // An empty range array leaves best null. The next line then throws, and open() catches it
        // as a failure.
        Range<Integer> best = exact != null ? exact : endsThere != null ? endsThere
            : bigger != null ? bigger : any;
        capFpsLower = best.getLower();
        return best;
    }

    boolean hasTorch() { return hasTorch; }
    float maxZoom() { return maxZoom; }

    // 토치(플래시). 요청을 다시 발행해 켜고 끈다.
    boolean setTorch(boolean on) {
        if (!hasTorch || builder == null || session == null) return false;
        try {
            // FLASH_MODE torch only takes effect while AE mode is ON or OFF, so AE is forced to ON
            // here.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE,
                on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // The torch setting stays in the builder, so a later setZoom reissue keeps it.
            session.setRepeatingRequest(builder.build(), null, handler);
            return true;
        } catch (Exception e) { Log.w(TAG, "torch: " + e); return false; }
    }

    // 줌 배율. Android 11+ 는 CONTROL_ZOOM_RATIO, 이하는 SCALER_CROP_REGION 중앙 크롭.
    void setZoom(float factor) {
        if (builder == null || session == null) return;
        // The factor is clamped to [minZoom, maxZoom]. Before open(), or with no zoom support,
        // both limits are 1.
        float z = Math.max(minZoom, Math.min(factor, maxZoom));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, z);
            } else if (activeArray != null) {
                // Example: a 4000x3000 active array at z=2 gives a 2000x1500 crop at (1000,750),
                // centered in array coordinates.
                int cw = Math.round(activeArray.width() / z), ch = Math.round(activeArray.height() / z);
                int x = (activeArray.width() - cw) / 2, y = (activeArray.height() - ch) / 2;
                builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + cw, y + ch));
            }
            session.setRepeatingRequest(builder.build(), null, handler);
        } catch (Exception e) { Log.w(TAG, "zoom: " + e); }
    }

    void close() {
        // 세션 → 디바이스 순으로 닫는다. onClosed 는 handler 스레드에서 오므로
        //   그 스레드에서 불렸을 때는 기다리지 않는다.
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        try { if (device != null) device.close(); } catch (Exception ignored) {}
        // The wait is capped at one second and happens only if a device was opened.
        if (device != null && closed != null
                && Thread.currentThread() != handler.getLooper().getThread()) {
            try { closed.await(1, TimeUnit.SECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // The surface is released only after the device is closed, so the camera is no longer
        // writing to it.
        if (surface != null) surface.release();
        // Nulling these makes setTorch and setZoom no-ops after close and makes a repeated close
        // harmless.
        session = null; device = null; builder = null; surface = null;
    }
}
