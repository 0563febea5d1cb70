/*
 * Captures 16-bit PCM from the microphone, and optionally from a second device-audio AudioRecord,
 * and encodes it to Opus or AAC with an asynchronous MediaCodec, handing packets and codec config
 * to HanMux. start configures the codec, whose callback pushes free input-buffer indices into the
 * inputs queue. Capture threads poll that queue to submit PCM: readLoop in mic-only mode, or
 * feedLoop rings drained by the 20 ms mixLoop when app is set. Output packets go to the mux and
 * are tallied for take(). The volatile running flag gates every loop and posted task, and mic and
 * app must be set before start.
 */
package xyz.prinefen.webui;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.appspot.apprtc.AppRTCAudioManager;

import xyz.prinefen.media.HanMux;
import xyz.prinefen.webrtc.MyApp;

/**
 * 소리계 전담 엔진.
 *
 *   마이크 모드 : AudioRecord 동기 읽기 → 인코더
 *   믹스 모드   : 기기 소리 캡처 + 마이크 → PcmMix(20ms 틱) → 인코더
 *
 * 코덱: opus 인코더가 있으면 opus, 없으면 AAC-LC. 두 코덱 모두 48k/2ch 로 고정한다.
 * 인코딩된 패킷은 HanMux 로 넘긴다.
 */
final class AudioEncoder {

    private static final String TAG = "AudioEncoder";
    /** 48k/stereo 고정. */
    static final int rate = 48000;
    /**
     * Used together with rate in the MediaFormat, the Opus header and configAudio, so both codecs
     * always get a stereo layout.
     */
    static final int channels = 2;
    /** 20ms 분량의 인터리브 샘플 수(960 샘플 × 2ch). */
    private static final int frame = 1920;

    private final Context context;
    private final HanMux mux;
    private final Handler handler;
    /**
     * Creates and stops the audio manager and receives routing-change callbacks on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * When true, capture uses the DEFAULT source and prefers the first USB input device found.
     */
    private final boolean usb;
    private final VideoReady videoReady;

    /** 영상이 준비되기 전에는 오디오를 인코더에 넣지 않는다. */
    interface VideoReady { boolean ready(); }

    private AppRTCAudioManager audioManager;

    private MediaCodec codec;
    /**
     * Free input-buffer indices from onInputBufferAvailable. When all 50 slots are full, offer
     * fails and that index is only logged, so the codec never gets it back.
     */
    private final ArrayBlockingQueue<Integer> inputs = new ArrayBlockingQueue<>(50);

    /**
     * Serializes startRecording on record/app against stop(), so a recorder is never started after
     * it was released.
     */
    private final Object lock = new Object();
    private AudioRecord record;
    /**
     * Read once in start(). When false, no audio manager or mic recorder is created, and the mix
     * only ever gets app audio.
     */
    boolean mic = true;                  // false 면 마이크를 열지 않는다
    /**
     * Must be assigned before start() for mix mode. stop() releases it and sets it to null.
     */
    AudioRecord app;                     // 기기 소리 캡처 (있으면 마이크와 믹스)
    volatile boolean muted;              // true 면 마이크를 무음으로 보낸다
    private PcmMix mix;                   // 앱/마이크 합성
    private PcmMix.Src appSrc, micSrc;
    volatile String error;               // 마이크/캡처 시작 실패 사유
    private boolean opus;                // 현재 오디오 인코더 계열
    /**
     * Guarded by the object monitor through count() and take().
     */
    private long bytes;
    private long packets;

    AudioEncoder(Context c, HanMux m, Handler h, boolean usb, VideoReady vr) {
        context = c.getApplicationContext();
        mux = m;
        handler = h;
        this.usb = usb;
        videoReady = vr;
    }

    /**
     * Set true only after the codec has started. Cleared first in stop(), so loops exit and
     * pending main-thread tasks bail out.
     */
    private volatile boolean running;

    String codecName() {
        return opus ? "opus" : "aac";
    }

    /** @return 실패 사유(성공 시 null). 예외를 위로 던지지 않는다. */
    String start(int akbps) {
        // opus 인코더가 없는 단말만 aac 로 내린다.
        opus = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, rate, channels)) != null;
        // A failure in encoder lookup, creation, configure or start is caught below. The codec is
        // then released and the message is returned instead of thrown.
        MediaFormat f;
        if (opus) {
            f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, rate, channels);
            f.setInteger(MediaFormat.KEY_COMPLEXITY, 5);
        } else {
            f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        // A non-positive akbps falls back to 64. For example, 0 gives 64000 bps and 128 gives
        // 128000 bps.
        f.setInteger(MediaFormat.KEY_BIT_RATE, (akbps > 0 ? akbps : 64) * 1000);
        f.setInteger(MediaFormat.KEY_PRIORITY, 0); // realtime
        // latency=0: 인코더에 지연 최소화를 요청한다.
        f.setInteger("latency", 0);
        try {
            String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(f);
            codec = MediaCodec.createByCodecName(name);
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Callbacks run on handler's thread. Setting them before start() makes sure the first
            // input indices reach the queue.
            codec.setCallback(callback, handler);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "configure " + f + ": " + e);
            releaseCodec();
            return "오디오 인코더 설정 실패 " + e.getMessage();
        }
        Log.i(TAG, "configure " + f);
        running = true;
        // 기기 소리 캡처가 있으면 app+mic 을 PcmMix 로 합친다.
        if (app != null) { startMix(); }
        if (!mic) { return null; }
        // 오디오 매니저는 메인 스레드에서 만들고, 라우팅이 준비되면 녹음을 시작한다.
        main.post(() -> {
            // stop() may have run before this post executed. In that case no audio manager is
            // created.
            if (!running) {
                return;
            }
            audioManager = AppRTCAudioManager.create(context);
            audioManager.start((selected, available) -> {});
            // Recording starts only once routing reports ready. The bt flag is only logged.
            audioManager.awaitReady(bt -> {
                Log.i(TAG, "audio ready, bt=" + bt);
                startRecording();
            });
        });
        return null;
    }

    private void startRecording() {
        if (!running) return;
        MyApp.primeAudio();
        // 객체 생성은 lock 바깥, startRecording 은 stop() 과의 경합 때문에 lock 안에서.
        final AudioRecord r;
        try {
            int minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Buffer is twice the minimum. Non-USB mode uses the VOICE_COMMUNICATION source.
            r = new AudioRecord(
                    usb ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2);
            // start() has already returned null by now, so mic failures surface only through the
            // error field.
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                error = "마이크를 열 수 없습니다";
                Log.w(TAG, error);
                return;
            }
        } catch (Exception e) {
            error = "마이크를 열 수 없습니다 " + e.getMessage();
            Log.w(TAG, error);
            return;
        }
        if (usb) {
            // USB 입력 장치를 직접 지정한다.
            AudioDeviceInfo in = usbInput();
            if (in != null) Log.i(TAG, "setPreferredDevice(USB)=" + r.setPreferredDevice(in));
            else Log.w(TAG, "USB 오디오 입력 없음 — 기본 입력");
        }
        // If stop() ran between construction and here, the new recorder is released and never
        // stored.
        synchronized (lock) {
            // 그사이 stop() 이 지나갔으면 여기서 해제하고 끝낸다.
            if (!running) { r.release(); return; }
            record = r;
            r.startRecording();
        }
        r.addOnRoutingChangedListener((AudioRecord.OnRoutingChangedListener) x ->
                Log.i(TAG, "routing " + type(x.getRoutedDevice())), main);
        Thread t = new Thread(() -> {
            // In mix mode the mic feeds micSrc, where mute is applied. Otherwise the mic is
            // encoded directly.
            if (mix != null) feedLoop(r, micSrc, true); else readLoop(r);
        }, "NativePublisher-audio");
        t.start();
    }

    /** 앱/마이크 캡처를 PcmMix 로 합치는 스레드를 시작한다. */
    private void startMix() {
        // Both sources use the same 20 ms frame, so each mix call yields exactly one encoder
        // frame.
        appSrc = new PcmMix.Src("app", frame, channels, 8, 25);
        micSrc = new PcmMix.Src("mic", frame, channels, 8, 25);
        mix = new PcmMix(frame, appSrc, micSrc);
        AudioRecord r = app;
        try {
            // If this start fails, the mix thread still runs and the app source simply stays
            // empty.
            synchronized (lock) { r.startRecording(); }
            new Thread(() -> feedLoop(r, appSrc, false), "ScreenAudio-app").start();
        } catch (Exception e) {
            error = "기기 소리 캡처 시작 실패 " + e.getMessage();
            Log.w(TAG, error);
        }
        new Thread(this::mixLoop, "ScreenAudio-mix").start();
    }

    /** 입력 스트림 1개 → 소스 링. */
    private void feedLoop(AudioRecord r, PcmMix.Src src, boolean isMic) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] pcm = new short[frame];
        Log.i(TAG, src.name + " record start");
        try {
            while (running && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // n counts shorts here. A value of zero or below, such as an error code, ends the
                // loop.
                int n = r.read(pcm, 0, pcm.length);
                if (n <= 0) { Log.w(TAG, src.name + " read " + n); break; }
                // Mute silences only the mic source, never device audio.
                if (isMic && muted) Arrays.fill(pcm, 0, n, (short) 0);
                src.write(pcm, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, src.name + " feedLoop: " + e);
        }
        Log.i(TAG, src.name + " record end");
    }

    /** 20ms 틱 루프: 두 소스를 섞어 20ms 격자 위의 PTS 로 인코더에 넣는다.
     *  200ms 넘게 밀리면 격자를 현재 시각으로 다시 맞춘다. */
    private void mixLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] out = new short[frame];
        // Captured once. After releaseCodec, exceptions from the released codec end the loop
        // through the generic catch.
        MediaCodec c = codec;
        long next = System.nanoTime(), reportAt = next, skipped = 0;
        try {
            while (running) {
                long now = System.nanoTime();
                // Example: if the grid lags 250 ms behind now, next jumps to now. The missed ticks
                // are dropped instead of being mixed in a burst.
                if (now - next > 200_000_000L) next = now;
                if (next > now) { LockSupport.parkNanos(next - now); continue; }
                // Mixing runs every tick even before video is ready, so the source rings keep
                // draining.
                mix.mix(out);
                // Example: next = 5_000_000_000 ns gives 5_000_000 − 40_000 = 4_960_000 µs.
                long ptsUs = next / 1000 - 40_000; // 믹스 지연 40ms 만큼 앞당긴다
                // PTS steps by exactly 20 000 µs per frame, no matter when the frame is actually
                // submitted.
                next += 20_000_000L;
                if (now - reportAt >= 10_000_000_000L) {
                    reportAt = now;
                    long[] a = appSrc.stats(), m = micSrc.stats();
                    // The summary is logged only when some gap, drop or skip occurred during the
                    // 10 s window.
                    if (a[0] + a[1] + m[0] + m[1] + skipped > 0)
                        Log.i(TAG, "mix 10s: app gaps=" + a[0] + " dropped=" + a[1]
                                + " · mic gaps=" + m[0] + " dropped=" + m[1] + " · skipped=" + skipped);
                    skipped = 0;
                }
                // Before video is ready, the mixed frame is discarded but the grid still advances.
                if (!videoReady.ready()) continue;
                // If no free buffer arrives within 10 ms, the frame is lost and counted in
                // skipped.
                Integer index = inputs.poll(10, TimeUnit.MILLISECONDS);
                if (index == null) { skipped++; continue; }
                ByteBuffer in = c.getInputBuffer(index);
                in.clear();
                // 1920 shorts are written little-endian, which is 3840 bytes queued as one frame.
                in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(out);
                c.queueInputBuffer(index, 0, out.length * 2, ptsUs, 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "mixLoop: " + e);
        }
        Log.i(TAG, "mix end");
    }

    /** 읽기 → 같은 스레드에서 인코더로 넘긴다.
     *  PTS 는 입력 버퍼를 받은 뒤가 아니라 read 가 반환된 직후 잡는다 — 버퍼 대기
     *  (최대 100ms)가 PTS 에 섞이지 않게. */
    private void readLoop(AudioRecord r) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // 3840 bytes holds 20 ms of 48 kHz stereo 16-bit audio.
        byte[] pcm = new byte[frame * 2];
        MediaCodec c = codec;
        Log.i(TAG, "record start, routed " + type(r.getRoutedDevice()));
        try {
            while (running && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int n = r.read(pcm, 0, pcm.length);
                if (n <= 0) { Log.w(TAG, "read " + n); break; }
                // Uses the same nanoTime clock as mixLoop, converted to microseconds.
                long ptsUs = System.nanoTime() / 1000;
                if (!videoReady.ready()) { continue; }  // 영상 준비 전엔 읽기만 하고 버린다
                // Data read while video is not ready was already dropped above, so mute applies
                // only to frames that get encoded.
                if (muted) Arrays.fill(pcm, 0, n, (byte) 0); // 음소거 — 무음 페이로드
                Integer index = inputs.poll(100, TimeUnit.MILLISECONDS);
                // A timeout drops this read's data. The next read continues from the recorder.
                if (index == null) continue;
                ByteBuffer in = c.getInputBuffer(index);
                in.clear();
                in.put(pcm, 0, n);
                c.queueInputBuffer(index, 0, n, ptsUs, 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "readLoop: " + e);
        }
        Log.i(TAG, "record end");
    }

    /** 카운터 스냅샷 후 리셋: {bytes, packets} */
    synchronized long[] take() {
        // Synchronized with count(), so no packet is lost or counted twice between the snapshot
        // and the reset.
        long[] v = {bytes, packets};
        packets = bytes = 0;
        return v;
    }

    private synchronized void count(int size) {
        bytes += size;
        packets++;
    }

    void stop() {
        running = false;
        synchronized (lock) {
            // startRecording 과 같은 lock 안에서 해제한다.
            if (record != null) {
                // stop() can throw if recording never started. release still runs either way.
                try { record.stop(); } catch (Exception ignore) {}
                record.release();
                record = null;
            }
            if (app != null) {
                try { app.stop(); } catch (Exception ignore) {}
                app.release();
                app = null;
            }
        }
        // Runs after the recorders are released. Loops still holding a local codec reference then
        // fail and exit.
        releaseCodec();
        // Stopped on the main thread, where it was created. A post still pending from start() sees
        // running false and creates nothing.
        main.post(() -> {
            if (audioManager != null) {
                audioManager.stop();
                audioManager = null;
            }
        });
    }

    private void releaseCodec() {
        // Safe to call repeatedly: after the first call, codec is null and this returns at once.
        if (codec == null) return;
        try { codec.stop(); } catch (Exception ignore) {}
        try { codec.release(); } catch (Exception ignore) {}
        codec = null;
    }

    private final MediaCodec.Callback callback = new MediaCodec.Callback() {
        @Override public void onInputBufferAvailable(MediaCodec c, int index) {
            if (!inputs.offer(index)) Log.w(TAG, "input queue overflow " + index);
        }

        @Override public void onOutputBufferAvailable(MediaCodec c, int index, MediaCodec.BufferInfo info) {
            try {
                ByteBuffer out = c.getOutputBuffer(index);
                // 코덱 설정 버퍼는 onOutputFormatChanged 의 csd 로 따로 넘기므로 건너뛴다.
                if (out != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Narrows the buffer to the packet bytes. Only a mux return of 0 counts toward
                    // bytes and packets.
                    out.position(info.offset).limit(info.offset + info.size);
                    if (mux.write(false, info.presentationTimeUs, out, true) == 0) count(info.size);
                }
                // Always returned to the codec, even when the mux rejected the packet.
                c.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {
                Log.w(TAG, "output: " + e);
            }
        }

        @Override public void onError(MediaCodec c, MediaCodec.CodecException e) {
            // Only logged. The codec is not restarted, and feeding continues until stop().
            Log.w(TAG, "onError " + e);
        }

        @Override public void onOutputFormatChanged(MediaCodec c, MediaFormat format) {
            // opus csd = 19바이트 OpusHead
            // (v1, ch, preskip=0 LE16, rate=48000 LE32, gain=0, family=0)
            byte[] csd;
            // Opus config is built locally from channels rather than read from the output format.
            if (opus) {
                csd = new byte[]{'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, (byte) channels,
                        0, 0, (byte) 0x80, (byte) 0xBB, 0, 0, 0, 0, 0};
            } else {
                ByteBuffer c0 = format.getByteBuffer("csd-0"); // AudioSpecificConfig
                if (c0 == null) { Log.w(TAG, "AAC csd-0 없음"); return; }
                csd = new byte[c0.remaining()];
                // duplicate() leaves the format's buffer position unchanged.
                c0.duplicate().get(csd);
            }
            // A negative result means the mux rejected the audio config. It is logged, and packets
            // are still written.
            if (mux.configAudio(csd, rate, channels) < 0) Log.w(TAG, "configAudio 실패");
        }
    };

    /**
     * Returns the first USB device or USB headset input, or null when none is present.
     */
    private AudioDeviceInfo usbInput() {
        for (var d : ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (d.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                    || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) return d;
        }
        return null;
    }

    /**
     * Maps device types to readable names for routing logs. Unknown types show their numeric
     * value.
     */
    private static String type(AudioDeviceInfo d) {
        if (d == null) return "null";
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            default: return "type=" + d.getType();
        }
    }
}
