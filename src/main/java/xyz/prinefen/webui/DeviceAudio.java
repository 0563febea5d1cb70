/*
 * Opens an AudioRecord that captures sound played by other apps through a MediaProjection. It
 * returns null when Android is older than 10, RECORD_AUDIO is missing, building throws, or the
 * record fails to initialize. issue() then turns a null into a reason code, but it checks only the
 * OS version. Recording is not started here; the caller owns the returned AudioRecord and must
 * start and release it.
 */
package xyz.prinefen.webui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 기기 재생음 캡처(AudioPlaybackCapture, Android 10+).
 */
final class DeviceAudio {
    private static final String TAG = "DeviceAudio";
    // 재생음을 못 담은 사유 — Android 10 미만이거나 열기 실패.
    static final String issue_os = "app_os";
    static final String issue_failed = "app_failed";

    private DeviceAudio() {}

    /**
     * 재생음을 담는 입력을 연다. 실패면 null.
     * PCM16 48kHz 스테레오로 연다.
     */
    static AudioRecord open(Context ctx, MediaProjection projection) {
        // Below Android 10 issue() reports issue_os.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        // A missing permission is reported by issue() as issue_failed, since it checks only the
        // version.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "RECORD_AUDIO 없음 — 기기 소리 없이");
            return null;
        }
        try {
            // 미디어 / 게임 / 알 수 없음 용도의 소리만 담는다.
            AudioPlaybackCaptureConfiguration apc = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .excludeUid(android.os.Process.myUid())   // 이 앱 소리는 담지 않는다
                .build();
            AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(AudioEncoder.rate)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
            // getMinBufferSize returns a negative error code for an unsupported format; the max
            // below then falls back to the fixed size.
            int minBuf = AudioRecord.getMinBufferSize(AudioEncoder.rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the larger of twice the minimum or 4800 frames × 2 channels × 2 bytes
            // = 19200 bytes.
            AudioRecord rec = new AudioRecord.Builder()
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(Math.max(minBuf * 2, 4800 * 2 * 2))   // 최소 100ms
                .setAudioPlaybackCaptureConfig(apc)
                .build();
            // build() can return a record that is not initialized; it is released here so its
            // native resources are not left held.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); Log.w(TAG, "AudioRecord 초기화 실패"); return null; }
            Log.i(TAG, "playback capture " + rec.getSampleRate() + "Hz " + rec.getChannelCount() + "ch");
            return rec;
        } catch (Exception e) {
            Log.w(TAG, "playback capture: " + e);
            return null;
        }
    }

    /** open() 이 null 일 때의 사유 코드. */
    static String issue() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? issue_os : issue_failed; }
}
