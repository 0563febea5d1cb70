// Stand-in for libuvccamera's UVCCamera (a native UVC webcam driver): only the members this app
// calls. It drives no hardware and delivers no frames. It behaves as a plain 720p webcam with a
// fixed capability list:
//   MJPEG 1920x1080, 1280x720, 640x480 at 30 or 15 fps
//   YUYV  640x480 at 30 or 15 fps, 1280x720 at 10 fps
// getSupportedSize reports that list as JSON, and setPreviewSize accepts only entries from it.
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;

public final class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    // The "type" numbers the capability JSON uses for each format.
    private static final int TYPE_YUV = 4;
    private static final int TYPE_MJPEG = 6;

    // {frame format, width, height, frame rates...}
    private static final int[][] MODES = {
            {FRAME_FORMAT_MJPEG, 1920, 1080, 30, 15},
            {FRAME_FORMAT_MJPEG, 1280, 720, 30, 15},
            {FRAME_FORMAT_MJPEG, 640, 480, 30, 15},
            {FRAME_FORMAT_YUYV, 640, 480, 30, 15},
            {FRAME_FORMAT_YUYV, 1280, 720, 10},
    };

    public interface UsbErrorCallback {
        void onUsbError(String message);
    }

    private USBMonitor.UsbControlBlock ctrlBlock;
    private UsbErrorCallback errorCallback;
    private boolean sizeSet;
    private SurfaceTexture previewTexture;

    public UVCCamera() {
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no control block");
        }
        this.ctrlBlock = ctrlBlock;
    }

    // Kept for the caller; this stand-in has no USB transfers, so it never reports an error.
    public synchronized void setUsbErrorCallback(UsbErrorCallback callback) {
        errorCallback = callback;
    }

    // The capability list as {"formats":[{"type":6,"frames":[{"size":"1280x720","fps":[30,15]},...]},...]};
    // null when the camera is not open.
    public synchronized String getSupportedSize() {
        if (ctrlBlock == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{\"formats\":[");
        int[] formats = {FRAME_FORMAT_MJPEG, FRAME_FORMAT_YUYV};
        for (int f = 0; f < formats.length; f++) {
            if (f > 0) sb.append(',');
            sb.append("{\"type\":").append(formats[f] == FRAME_FORMAT_MJPEG ? TYPE_MJPEG : TYPE_YUV)
                    .append(",\"frames\":[");
            boolean first = true;
            for (int[] m : MODES) {
                if (m[0] != formats[f]) continue;
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"size\":\"").append(m[1]).append('x').append(m[2]).append("\",\"fps\":[");
                for (int i = 3; i < m.length; i++) {
                    if (i > 3) sb.append(',');
                    sb.append(m[i]);
                }
                sb.append("]}");
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    // Accepts a listed format and size with a listed frame rate between minFps and maxFps.
    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps,
                                            int frameFormat, float bandwidth) {
        checkOpen();
        for (int[] m : MODES) {
            if (m[0] != frameFormat || m[1] != width || m[2] != height) continue;
            for (int i = 3; i < m.length; i++) {
                if (m[i] >= minFps && m[i] <= maxFps) {
                    sizeSet = true;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("unsupported preview " + width + "x" + height
                + " fps " + minFps + "-" + maxFps + " format " + frameFormat);
    }

    public synchronized void setPreviewTexture(SurfaceTexture texture) {
        checkOpen();
        previewTexture = texture;
    }

    // Only checks that the preview can start; no frames are sent to the texture.
    public synchronized void startPreview() {
        checkOpen();
        if (!sizeSet || previewTexture == null) {
            throw new IllegalStateException("preview size or texture not set");
        }
    }

    // Nothing to stop: the stand-in sends no frames.
    public synchronized void stopPreview() {
    }

    // Stops the preview and closes the control block; the camera can be opened again.
    public synchronized void close() {
        if (ctrlBlock != null) {
            ctrlBlock.close();
            ctrlBlock = null;
        }
        sizeSet = false;
        previewTexture = null;
    }

    public synchronized void destroy() {
        close();
        errorCallback = null;
    }

    private void checkOpen() {
        if (ctrlBlock == null) {
            throw new IllegalStateException("camera not open");
        }
    }
}
