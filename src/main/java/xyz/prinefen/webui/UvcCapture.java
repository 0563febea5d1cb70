/*
 * Runs a USB UVC camera for capture through the MyApp singleton, which owns the USB monitor, the
 * permission request and the camera release. open registers a state listener and asks for
 * permission. On connect, startPreview applies the size and frame rate, points the preview at the
 * SurfaceTexture and posts a watchdog on the main looper. onFrame bumps an atomic counter that the
 * watchdog checks. close sets a terminal closed flag, so later callbacks, open calls and watchdog
 * runs do nothing. Camera state is guarded by this object's lock.
 */
package xyz.prinefen.webui;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.serenegiant.usb.UVCCamera;

import java.util.concurrent.atomic.AtomicLong;

import xyz.prinefen.webrtc.MyApp;

/**
 * USB UVC camera capture into a SurfaceTexture, routed through the
 * {@link MyApp} singleton (USB monitor, permission flow, preview config).
 *
 * <p>Lifecycle: {@link #open()} registers our listener with MyApp and requests
 * USB permission. When the camera connects, the preview is configured and
 * started on the SurfaceTexture.
 *
 * <p>Watchdog: if no frame arrives within 5 seconds after the preview starts,
 * the camera is released and permission is requested again once; after the
 * second failed attempt an error is reported.
 */
final class UvcCapture {
    private static final String TAG = "UvcCapture";
    /**
     * Delay in milliseconds between a preview start and the watchdog check.
     */
    private static final long no_frame_ms = 5000;
    /**
     * Number of preview starts allowed before the watchdog reports an error instead of retrying.
     */
    private static final int max_attempts = 2;

    interface Listener {
        void onError(String msg);
    }

    private final SurfaceTexture texture;
    private final int width, height, fps;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * camera, started, closed and attempt are read and written only under this object's lock.
     */
    private UVCCamera camera;
    private boolean started, closed;
    private int attempt;
    /**
     * Atomic so onFrame can run on any thread without taking the lock; it is reset at each preview
     * start, so it counts only that start's frames.
     */
    private final AtomicLong frames = new AtomicLong();

    private final MyApp.UvcStateListener uvcListener = new MyApp.UvcStateListener() {
        @Override public void onCameraConnected(UsbDevice d, UVCCamera cam, String size) {
            Log.i(TAG, "connected " + MyApp.toString(d));
            synchronized (UvcCapture.this) {
                if (closed) return;  // close() landed before the callback
                camera = cam;
                // Runs with the lock held, so it cannot interleave with close or the watchdog.
                startPreview();
            }
        }
        @Override public void onCameraDisconnected(UsbDevice d) {
            Log.i(TAG, "disconnected " + MyApp.toString(d));
            synchronized (UvcCapture.this) {
                if (closed) return;
                camera = null;
                started = false;
                // Cancels any pending check so the watchdog does not act on a camera that is gone.
                main.removeCallbacks(watchdog);
            }
            // The error is reported after the lock is released, with state already cleared.
            listener.onError("USB 카메라 연결이 끊어졌습니다");
        }
    };

    UvcCapture(SurfaceTexture texture, int width, int height, int fps, Listener listener) {
        this.texture = texture;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.listener = listener;
    }

    /** {@code true} if USBMonitor is up and (MyApp is tracking a device or a UVC device is plugged now). */
    static boolean available() {
        // Static check needing no instance; it is false until MyApp and its monitor exist, and an
        // exception while listing devices also gives false.
        if (MyApp.self == null || MyApp.self.getUsbMonitor() == null) return false;
        if (MyApp.usbDevice != null) return true;
        try {
            for (UsbDevice d : MyApp.self.getUsbMonitor().getDeviceList()) {
                if (MyApp.isUvcDevice(d)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Registers our listener with MyApp and requests USB permission for capture. */
    synchronized void open() {
        if (closed) return;  // close() landed before us
        // The listener is registered before the permission request, so the connect callback that
        // follows reaches this object.
        MyApp.self.setActiveUvcStateListener(uvcListener);
        MyApp.self.requestUsbPermission(MyApp.PermissionPurpose.CAPTURE);
    }

    /** Call for every received frame so the watchdog sees the camera delivering. */
    void onFrame() { frames.incrementAndGet(); }

    /** Apply the preview config, then wire the SurfaceTexture and arm the watchdog. */
    private void startPreview() {
        // A second connect, or a call with no camera, does nothing.
        if (started || camera == null) return;
        boolean ok = MyApp.setPreviewConfigMjpegThenYuyv(camera, "webrtc", width, height, fps, fps, 1.0f,
                "setPreviewConfig", "webui");
        // On a config failure started stays false and no watchdog is posted, so no retry happens.
        if (!ok) {
            listener.onError("USB 카메라가 " + width + "x" + height + "@" + fps + " 를 지원하지 않습니다");
            return;
        }
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
            started = true;
            // attempt counts preview starts; the watchdog compares it with max_attempts.
            attempt++;
            frames.set(0);
            // Removing first leaves at most one pending watchdog.
            main.removeCallbacks(watchdog);
            main.postDelayed(watchdog, no_frame_ms);
        } catch (Exception e) {
            Log.w(TAG, "startPreview: " + e);
            listener.onError("USB 카메라 시작 실패 " + e.getMessage());
        }
    }

    /** Detach the listener, stop preview, release the camera. Idempotent. */
    synchronized void close() {
        closed = true;  // make any in-flight onCameraConnected a no-op even after we drop the listener
        main.removeCallbacks(watchdog);
        // Detaching stops new callbacks; closed handles any already in flight.
        MyApp.self.clearActiveUvcStateListener(uvcListener);
        try { if (camera != null) camera.stopPreview(); } catch (Exception ignored) {}
        // The release goes through MyApp even when camera is already null.
        MyApp.self.releaseUvcCamera();
        camera = null;
        started = false;
    }

    /** Fires 5s after the preview starts; releases and retries once if no frame arrived. */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            synchronized (UvcCapture.this) {
                // A close or a disconnect since posting makes this run do nothing.
                if (closed || !started) return;
                if (frames.get() > 0) {
                    Log.i(TAG, "frames ok, attempt=" + attempt);
                    return;
                }
                Log.w(TAG, "no frame in " + no_frame_ms + "ms, attempt=" + attempt);
                try { if (camera != null) camera.stopPreview(); } catch (Exception ignored) {}
                started = false;
                camera = null;
                MyApp.self.releaseUvcCamera();
                // Trace: the first start sets attempt 1, no frames arrive, so the camera is
                // released and permission re-requested. The reconnect starts again with attempt 2,
                // and if that run also sees no frames the error is reported with no further retry.
                if (attempt >= max_attempts) {
                    listener.onError("USB 카메라에서 영상이 오지 않습니다");
                    return;
                }
                // Listener is still attached; re-requesting permission reconnects the camera.
                MyApp.self.requestUsbPermission(MyApp.PermissionPurpose.CAPTURE);
            }
        }
    };
}
