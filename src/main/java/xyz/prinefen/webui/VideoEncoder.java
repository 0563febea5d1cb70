package xyz.prinefen.webui;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import xyz.prinefen.media.HanMux;

/** 영상 인코더 (H.264/HEVC) + SPS 크롭 패치.
 *  - async(Handler): output 콜백에서 즉시 mux에 write, input은 Surface */
final class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final long sync_min_gap_ms = 1000;

    private final HanMux mux;
    private final Handler handler;
    private final ConcurrentHashMap<Long, Long> inputAt = new ConcurrentHashMap<>();

    // ── 인코딩 지연 누적 (take()로 수거 후 리셋) ──
    private long encN, encUsSum;

    private boolean hevc;
    boolean repeatFrames = true;   // configure 전에 설정
    private MediaCodec codec;
    Surface inputSurface;
    volatile boolean configured;
    int fps, targetKbps;
    private volatile int kbps;
    // sendW/sendH: 송출 크기, encW/encH: 코덱 인코딩 크기 (차이는 SPS 크롭으로 처리)
    int sendW, sendH, encW, encH;
    private long bytes, frames, keys;
    private long lastSyncMs;
    private boolean syncScheduled;

    private final MediaCodec.Callback callback = new MediaCodec.Callback() {
        public void onInputBufferAvailable(MediaCodec c, int i) {}
        public void onOutputBufferAvailable(MediaCodec c, int i, MediaCodec.BufferInfo info) {
            try {
                ByteBuffer b = c.getOutputBuffer(i);
                // Codec-config buffers are not written as frames. The mux gets the parameter sets
                // once, patched, through onOutputFormatChanged.
                if (b != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // 유효 구간만 남김
                    ((Buffer) b).position(info.offset).limit(info.offset + info.size);
                    boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    // The entry is removed so the map only holds frames still in flight. It is
                    // keyed by pts, so markInput must get the same presentationTimeUs. A miss
                    // gives -1, and count then skips the latency sample.
                    Long t0 = inputAt.remove(info.presentationTimeUs);
                    // 입력 시각과의 차이(µs) — 인코딩 지연 계측용
                    if (mux.write(true, info.presentationTimeUs, b, key) == 0)
                        count(info.size, key, t0 == null ? -1 : System.nanoTime() / 1000 - t0);
                }
                // This runs for skipped and failed-write buffers too. Every output index has to go
                // back to the codec, or it runs out of output buffers.
                c.releaseOutputBuffer(i, false);
            } catch (IllegalStateException e) { Log.w(TAG, "output: " + e); }
        }
        public void onOutputFormatChanged(MediaCodec c, MediaFormat f) {
            Log.i(TAG, "format " + f);
            // When the codec reports a bitrate other than the target, kbps takes the reported
            // value first. Otherwise setBitrate(targetKbps) would return early on its k == kbps
            // check and never reapply the target.
            if (f.containsKey(MediaFormat.KEY_BIT_RATE) && f.getInteger(MediaFormat.KEY_BIT_RATE) != targetKbps * 1000) {
                kbps = f.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
                setBitrate(targetKbps);   // 목표 비트레이트 재적용
            }
            // The mux is configured once only. Later format changes only touch the bitrate.
            if (configured) return;
            ByteBuffer c0 = f.getByteBuffer("csd-0");
            ByteBuffer c1 = f.getByteBuffer("csd-1");
            if (c0 == null) { Log.w(TAG, "csd-0 없음"); return; }
            byte[] csd = new byte[c0.remaining() + (c1 != null ? c1.remaining() : 0)];
            // duplicate() copies csd-0 and then csd-1 into one array without moving the positions
            // of the format's own buffers.
            c0.duplicate().get(csd, 0, c0.remaining());
            if (c1 != null) c1.duplicate().get(csd, c0.remaining(), c1.remaining());
            // 인코딩 크기와 송출 크기의 차이만큼 SPS에 크롭 기록
            byte[] patched = SpsCrop.patch(csd, hevc, encW - sendW, encH - sendH);
            if (mux.configVideo(patched, sendW, sendH) < 0) { Log.w(TAG, "configVideo 실패"); return; }
            configured = true;
        }
        public void onError(MediaCodec c, MediaCodec.CodecException e) { Log.w(TAG, "onError " + e); }
    };

    VideoEncoder(HanMux mux, Handler handler) { this.mux = mux; this.handler = handler; }

    /** 코덱 구성. 성공 시 null, 실패 시 오류 메시지 반환. inputSurface에 입력할 것. */
    String configure(boolean hevc, int w, int h, int fps, int kbps) {
        this.hevc = hevc; this.kbps = kbps; targetKbps = kbps;
        String mime = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo info = findEncoder(mime);
        if (info == null) return (hevc ? "H.265" : "H.264") + " 인코더 없음";
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
        MediaCodecInfo.VideoCapabilities vcaps = caps.getVideoCapabilities();
        int[] cs = resolveSize(vcaps, w, h);   // 지원 크기로 맞춤 (그대로, 정렬 또는 축소)
        // True when the size was used as is or aligned up. Only a downscale gives a smaller encode
        // size.
        boolean exact = cs[0] >= w && cs[1] >= h;
        sendW = exact ? w : cs[0]; sendH = exact ? h : cs[1];   // 정렬로 커졌으면 원본 크기로 송출
        encW = cs[0]; encH = cs[1];
        // 고fps 미지원 시 30fps로 제한
        if (fps > 30 && !safeRateSupported(vcaps, encW, encH, fps)) {
            Log.w(TAG, encW + "x" + encH + "@" + fps + " 미지원 — 30fps");
            fps = 30;
        }
        this.fps = fps;
        MediaFormat f = MediaFormat.createVideoFormat(mime, encW, encH);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        f.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        f.setInteger(MediaFormat.KEY_PRIORITY, 0);
        f.setInteger(MediaFormat.KEY_OPERATING_RATE, fps);
        f.setInteger(MediaFormat.KEY_LATENCY, 0);            // 지연 최소
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);   // B프레임 없음
            // 인코더에 들어가는 fps 상한
            f.setInteger(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
        }
        // 66666 µs is about 66.7 ms, i.e. one repeat after roughly 2 frame times at 30 fps.
        if (repeatFrames) f.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 66666);  // 66.7ms간 새 프레임 없으면 이전 프레임 반복
        MediaCodecInfo.CodecProfileLevel pl = pickProfile(caps, hevc);
        if (pl != null) { f.setInteger(MediaFormat.KEY_PROFILE, pl.profile); f.setInteger(MediaFormat.KEY_LEVEL, pl.level); }
        else Log.w(TAG, "High/Main 프로파일 없음 — 인코더 기본값");
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, pickBitrateMode(caps.getEncoderCapabilities()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency))
            f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);   // 지연 최소화 모드
        try {
            codec = MediaCodec.createByCodecName(info.getName());
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Async mode needs the callback set before start. The input surface must be created
            // between configure and start.
            codec.setCallback(callback, handler);
            inputSurface = codec.createInputSurface();
        } catch (Exception e) {
            Log.e(TAG, "configure " + f + ": " + e);
            release();   // Surface 포함 정리
            return "인코더 설정 실패 " + e.getMessage();
        }
        Log.i(TAG, "configure " + info.getName() + " " + encW + "x" + encH + " send " + sendW + "x" + sendH + " " + f);
        return null;
    }

    /**
     * Only valid after configure returned null; codec is null otherwise.
     */
    void start() { codec.start(); }

    void release() {
        // Drops every pending message on this handler, including scheduled key frame requests.
        handler.removeCallbacksAndMessages(null);
        if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} codec = null; }
        if (inputSurface != null) { inputSurface.release(); inputSurface = null; }
    }

    /** 프레임 입력 시점 기록 — 출력 콜백에서 인코딩 지연 계측용. */
    void markInput(long ptsUs) {
        // Clearing loses the start times of frames still in the encoder, so their latency is not
        // counted.
        if (inputAt.size() > 120) inputAt.clear();   // 과한 쌓임 방지
        inputAt.put(ptsUs, System.nanoTime() / 1000);   // µs
    }

    /**
     * Synchronized with count, which runs on the handler thread while take is called from
     * elsewhere.
     */
    synchronized long[] take() {
        // {전송bytes, frames, keys, 인코딩µs합, 인코딩샘플수} — 주기 통계용 스냅샷+리셋
        long[] r = {bytes, frames, keys, encUsSum, encN};
        encN = encUsSum = keys = frames = bytes = 0;
        return r;
    }
    private synchronized void count(int size, boolean key, long encUs) {
        bytes += size; frames++; if (key) keys++;
        if (encUs >= 0) { encUsSum += encUs; encN++; }
    }

    /** 런타임 비트레이트 변경 (대폭 감축 시 키프레임 요청) */
    void setBitrate(int k) {
        if (codec == null || k == kbps) return;
        // Compared against the old rate before it is overwritten. Example: 4000 → 1500 is below
        // 2000, so a key frame is requested.
        boolean dropped = k < kbps / 2;
        int from = kbps; kbps = k;
        try {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, k * 1000);
            codec.setParameters(b);
            Log.i(TAG, "bitrate " + from + " → " + k + "kbps");
            // 절반 미만으로 급감 시 키프레임 요청
            if (dropped) handler.post(this::sync);   // 핸들러 스레드에서 실행
        } catch (Exception e) { Log.w(TAG, "setBitrate: " + e); }
    }

    /** 키프레임 요청. 핸들러에서 직렬화, 실제 요청은 delay_ms 뒤 + 직전 요청과 최소 1초 간격
     *  — 예약 중에 들어온 요청은 병합 */
    void requestKeyframe(int delay_ms) {
        handler.post(() -> {
            if (codec == null || syncScheduled) return;
            long now = SystemClock.uptimeMillis();
            // Example: last sync at 10000 ms, now 10300, delay 0 gives t = 11000, so the request
            // waits 700 ms.
            long t = Math.max(now + delay_ms, lastSyncMs + sync_min_gap_ms);   // 최소 간격 보장, 그 안 요청은 병합
            // Only reached when delay_ms <= 0 and the last sync is at least sync_min_gap_ms old.
            if (t <= now) { sync(); return; }
            syncScheduled = true;
            // The flag is cleared before sync, so requests that arrive from then on schedule a new
            // one.
            handler.postDelayed(() -> { syncScheduled = false; sync(); }, t - now);
        });
    }

    /** 다음 프레임을 키프레임으로 요청 */
    private void sync() {
        if (codec == null) return;
        lastSyncMs = SystemClock.uptimeMillis();
        try {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(b);
        } catch (Exception e) { Log.w(TAG, "sync: " + e); }
    }

    /** 프로파일 선택: HEVC Main / AVC High 중 최고 레벨, 없으면 프로파일 값 2(AVC Main / HEVC Main10) 중 최고 레벨 */
    private static MediaCodecInfo.CodecProfileLevel pickProfile(MediaCodecInfo.CodecCapabilities caps, boolean hevc) {
        int want = hevc ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain : MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        int second = hevc ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 : MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        MediaCodecInfo.CodecProfileLevel best = null, fallback = null;
        for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
            if (pl.profile == want && (best == null || pl.level > best.level)) best = pl;
            if (pl.profile == second && (fallback == null || pl.level > fallback.level)) fallback = pl;
        }
        return best != null ? best : fallback;
    }

    /** 비트레이트 모드: CBR_FD(API 29+) > CBR > VBR */
    private static int pickBitrateMode(MediaCodecInfo.EncoderCapabilities caps) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD)
                ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD
                : caps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
    }

    /** 송출 크기(정렬 허용)를 코덱이 지원하는지 확인 */
    static boolean canEncode(String mime, int w, int h) {
        MediaCodecInfo info = findEncoder(mime);
        if (info == null) return false;
        try {
            MediaCodecInfo.VideoCapabilities v = info.getCapabilitiesForType(mime).getVideoCapabilities();
            return fits(v, w, h) && fits(v, h, w);   // 가로·세로 둘 다 (디스플레이 방향 무관)
        } catch (Exception e) { return false; }
    }
    private static boolean fits(MediaCodecInfo.VideoCapabilities v, int w, int h) {
        if (v.isSizeSupported(w, h)) return true;
        int wa = v.getWidthAlignment(), ha = v.getHeightAlignment();
        // Rounds up to the next alignment multiple. Example: 1080 with alignment 16 → 1088.
        return v.isSizeSupported((w + wa - 1) / wa * wa, (h + ha - 1) / ha * ha);
    }

   /** 지원 인코더 선택 — API 29+면 첫 하드웨어 인코더 우선. 그 외엔 첫 후보 */
    static MediaCodecInfo findEncoder(String mime) {
        MediaCodecInfo sw = null;
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!i.isEncoder()) continue;
            boolean ok = false;
            for (String t : i.getSupportedTypes()) if (t.equalsIgnoreCase(mime)) { ok = true; break; }
            if (!ok) continue;
            // Before API 29 there is no hardware flag, so the first matching encoder in list order
            // wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && i.isHardwareAccelerated()) return i;   // 첫 하드웨어
            if (sw == null) sw = i;
        }
        return sw;   // API 29 미만이면 첫 후보
    }

    /** 코덱 지원 크기: 그대로 → 정렬 올림 → 5% 단위 축소(30%까지). 모두 실패하면 원래 크기 */
    private static int[] resolveSize(MediaCodecInfo.VideoCapabilities caps, int w, int h) {
        try {
            if (caps.isSizeSupported(w, h)) return new int[]{w, h};
            int wa = caps.getWidthAlignment(), ha = caps.getHeightAlignment();
            int aw = (w + wa - 1) / wa * wa, ah = (h + ha - 1) / ha * ha;   // 다음 정렬 지점
            if (caps.isSizeSupported(aw, ah)) return new int[]{aw, ah};
            for (int pct = 95; pct >= 30; pct -= 5) {   // 요청 크기 기준 축소
                // Scales from the requested size, then rounds down to the alignment. Example: 3840
                // at 95% → 3648.
                int sw = (w * pct / 100) / wa * wa, sh = (h * pct / 100) / ha * ha;
                if (caps.isSizeSupported(sw, sh)) { Log.w(TAG, "size " + w + "x" + h + " → " + sw + "x" + sh); return new int[]{sw, sh}; }
            }
        } catch (Exception e) { Log.w(TAG, "resolveSize: " + e); }
        return new int[]{w, h};   // 그대로 시도
    }

    /** 해상도+fps 동시 지원 여부 (예외 안전) */
    private static boolean safeRateSupported(MediaCodecInfo.VideoCapabilities caps, int w, int h, int fps) {
        try { return caps.areSizeAndRateSupported(w, h, fps); }
        catch (Exception e) { return false; }
    }
}
