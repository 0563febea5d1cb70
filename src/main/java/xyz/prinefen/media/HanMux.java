/*
 * Wraps a native library behind one long handle. The static initializer loads the library once and
 * records whether that worked, and every native call is skipped when it did not. An instance is
 * used as open, then configVideo/configAudio, then repeated write calls, then close. While the
 * handle is zero, the query methods return fixed values instead of calling native code, and the
 * last stage is kept in a field so it can still be read after close.
 */
package xyz.prinefen.media;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Java front end of the hanmux native library.
 *
 * close() is idempotent.
 */
public final class HanMux {
    private static final String TAG = HanMux.class.getSimpleName();
    /**
     * Set only by the static initializer. When false, open fails and the static support checks
     * return false without reaching native code.
     */
    private static boolean available = false;

    // Log levels passed to open().
    public static final int
            LOG_QUIET = -8, LOG_WARNING = 24, LOG_INFO = 32, LOG_VERBOSE = 40, LOG_DEBUG = 48;

    static {
        try {
            System.loadLibrary("hanmux");
            available = true;
        } catch (UnsatisfiedLinkError e) {
            // A missing library is logged rather than rethrown, so the class still loads and
            // callers can check isAvailable.
            Log.e(TAG, "loadLibrary(hanmux) failed: " + e);
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Zero means not open. Every instance method except open checks it before calling native code.
     */
    private long handle;

    public boolean open(String url, String format, String extraOpts,
                        boolean hasVideo, boolean hasAudio, boolean allowEss, int logLevel) {
        if (!available) return false;
        // Resets the cached stage to 0 ("none"), so a reopened instance does not report the
        // previous session's stage.
        lastStage = 0;
        handle = nativeOpen(url, format, extraOpts, hasVideo, hasAudio, allowEss, logLevel);
        if (handle == 0) Log.e(TAG, "open failed: " + url);
        return handle != 0;
    }

    public boolean isOpen() {
        return handle != 0;
    }

    public int configVideo(byte[] spsPps, int width, int height) {
        // When open, spsPps must be non-null because its length is read, and the whole array is
        // passed as the setup data.
        return handle == 0 ? -1 : nativeConfigVideo(handle, spsPps, spsPps.length, width, height);
    }

    public int configAudio(byte[] asc, int sampleRate, int channels) {
        return handle == 0 ? -1 : nativeConfigAudio(handle, asc, asc.length, sampleRate, channels);
    }

    /**
     * Writes one encoded frame, taken from the buffer's position up to its limit.
     * -1 if not open.
     */
    public int write(boolean video, long ptsUs, ByteBuffer au, boolean keyframe) {
        if (handle == 0) return -1;
        // The buffer's position and remaining count become the offset and length: position 4 with
        // limit 100 passes offset 4 and length 96.
        return nativeWrite(handle, video, ptsUs, au, au.position(), au.remaining(), keyframe);
    }

    public static boolean supports(String kind, String url) {
        // Short-circuits to false when the library did not load, so the native method is never
        // reached in that case.
        return available && nativeSupports(kind, url);
    }

    public static boolean supportsCodec(String kind, String codec) {
        return available && nativeSupportsCodec(kind, codec);
    }

    // null if not open.
    public long[] metrics() {
        return handle == 0 ? null : nativeMetrics(handle);
    }

    /** -1 if not open. */
    public int queueDepth() {
        return handle == 0 ? -1 : nativeQueueDepth(handle);
    }

    /** 0 if not open. */
    public long stallMs() {
        return handle == 0 ? 0 : nativeStallMs(handle);
    }

    // Last error from the native side. null if not open.
    public String error() {
        return handle == 0 ? null : nativeError(handle);
    }

    // Stages in order:
    // none -> init -> offer -> answer -> negotiated -> udp_connected ->
    // ice_connecting -> ice_connected -> dtls_finished -> srtp_finished -> ready.
    public static final int stage_ready = 10;

    /**
     * Indexed by stage number, so index 10 matches stage_ready and the array length bounds
     * stageName.
     */
    private static final String[] STAGE_NAMES = {
            "none", "init", "offer", "answer", "negotiated", "udp_connected",
            "ice_connecting", "ice_connected", "dtls_finished", "srtp_finished", "ready"
    };

    private int lastStage;

    /** Last signaling stage; cached so it stays readable after close(). */
    public int stage() {
        // Refreshes from native code only while open. After close, the value last read is
        // returned.
        if (handle != 0) lastStage = nativeStage(handle);
        return lastStage;
    }

    public static String stageName(int s) {
        // Values outside 0..10 fall back to the number itself, so 12 gives "12".
        return (s >= 0 && s < STAGE_NAMES.length) ? STAGE_NAMES[s] : String.valueOf(s);
    }

    /** 0 if not open. */
    public long dropped() {
        return handle == 0 ? 0 : nativeDropped(handle);
    }

    public void close() {
        if (handle == 0) return;
        long h = handle;
        // The field is cleared before the native close, so a repeat close or any later query sees
        // the closed state and never passes the released handle again.
        handle = 0;
        nativeClose(h);
    }

    private static native boolean nativeSupports(String kind, String url);

    private static native boolean nativeSupportsCodec(String kind, String codec);

    private static native long nativeOpen(String url, String format, String extraOpts,
                                          boolean hasVideo, boolean hasAudio,
                                          boolean allowEss, int logLevel);

    private static native int nativeConfigVideo(long h, byte[] spsPps, int len, int w, int hgt);

    private static native int nativeConfigAudio(long h, byte[] asc, int len, int rate, int ch);

    private static native int nativeWrite(long h, boolean video, long ptsUs, ByteBuffer data,
                                          int off, int len, boolean key);

    private static native void nativeClose(long h);

    private static native String nativeError(long h);

    private static native long[] nativeMetrics(long h);

    private static native int nativeQueueDepth(long h);

    private static native long nativeStallMs(long h);

    private static native long nativeDropped(long h);

    private static native int nativeStage(long h);
}
