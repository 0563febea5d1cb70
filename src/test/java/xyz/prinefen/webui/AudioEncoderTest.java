/*
 * Checks that AudioEncoder.start, when the device-audio AudioRecord cannot start, still returns
 * null and reports the failure through its error field instead. A released AudioRecord is put
 * straight into the encoder's app field with the microphone turned off, so only the device-capture
 * path runs.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.host.Device;
import xyz.prinefen.media.HanMux;

/** How AudioEncoder.start reports a capture that cannot start. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    @Test
    public void aDeviceCaptureThatCannotStartIsItsError() {
        Device.codecs();
        AudioRecord app = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 7680);
        app.release();   // uninitialized: startRecording throws
        AudioEncoder enc = new AudioEncoder(Device.app(), new HanMux(), new Handler(Looper.getMainLooper()), false, () -> false);
        enc.app = app;
        enc.mic = false;
        assertNull(enc.start(64));   // the encoder runs; the failure is in error
        assertTrue(enc.error.startsWith("기기 소리 캡처 시작 실패"));
        // stop runs after the failed capture too, ending the encoder that start left running.
        enc.stop();
    }
}
