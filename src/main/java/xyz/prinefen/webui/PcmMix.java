package xyz.prinefen.webui;

import java.util.Arrays;

/**
 * 여러 PCM 소스를 프레임 단위로 더해 short 범위로 잘라 내보낸다.
 *
 * 소스는 고정 크기 링 버퍼 — 넘치면 오래된 샘플부터 버리고(dropped), high 를
 * 넘으면 target 까지 건너뛴다.
 *
 * 시작은 예열형(prime) — 소스별 target 만큼 모일 때까지 기다리고, 한 프레임이
 * 모자라면(gaps) 다시 예열한다.
 */
final class PcmMix {

    /** 소스 하나의 링 버퍼 — write 는 생산자, take 는 믹서가 부른다. */
    static final class Src {
        final String name;
        private final short[] buf;
        private final int frame, target, high;
        private int readPos, count;
        private boolean primed;
        private long dropped, gaps;

        /** @param capFrames 버퍼 크기(프레임 단위) */
        Src(String name, int frameSamples, int targetFrames, int highFrames, int capFrames) {
            this.name = name;
            frame = frameSamples;
            target = frameSamples * targetFrames;
            high = frameSamples * highFrames;
            buf = new short[frameSamples * capFrames];
        }

        /** 생산자 측 — 넘치는 만큼 오래된 샘플을 버리고 쓴다 */
        synchronized void write(short[] src, int off, int len) {
            // E.g. capacity 960 and len 1000: the first 40 samples are skipped and counted as
            // dropped.
            if (len > buf.length) {     // 총량 초과 — 최신 쪽만, drop 으로 센다
                off += len - buf.length;
                dropped += len - buf.length;
                len = buf.length;
            }
            // Any space still missing is freed from the oldest samples.
            int prodDrop = count + len - buf.length;
            if (prodDrop > 0) {
                skip(prodDrop);
                dropped += prodDrop;
            }
            int wi = (readPos + count) % buf.length;
            for (int i = 0; i < len; i++) {
                buf[wi] = src[off + i];
                wi = wi + 1 == buf.length ? 0 : wi + 1;
            }
            count += len;
        }

        /** 한 프레임을 acc 에 더한다 — 준비가 안 됐으면 더하지 않는다 */
        synchronized void take(int[] acc) {
            // Above high the backlog is cut back to exactly target; e.g. frame 480, target 1440,
            // high 2880 and count 3000 drop 1560 samples.
            if (count > high) {
                dropped += count - target;
                skip(count - target);
            }
            if (!primed) {
                if (count < target) return;
                primed = true;
            }
            // An underrun adds nothing this frame and re-primes, so this source resumes only after
            // target samples collect again.
            if (count < frame) {
                primed = false;
                gaps++;
                return;
            }
            for (int i = 0; i < frame; i++) {
                acc[i] += buf[readPos];
                readPos = readPos + 1 == buf.length ? 0 : readPos + 1;
            }
            count -= frame;
        }

        private void skip(int n) {
            // n never exceeds count at either call site.
            readPos = (readPos + n) % buf.length;
            count -= n;
        }

        synchronized int buffered() {
            return count;
        }

        /** {gaps, dropped} 를 돌려주고 0 으로 되돌린다 */
        synchronized long[] stats() {
            long[] s = {gaps, dropped};
            gaps = 0;
            dropped = 0;
            return s;
        }
    }

    private final Src[] srcs;
    final int frame;                   // 프레임 샘플 수(mix 의 out 크기)
    /**
     * Kept as int so the sum of several shorts cannot overflow before clamping.
     */
    private final int[] acc;

    PcmMix(int frameSamples, Src... srcs) {
        frame = frameSamples;
        this.srcs = srcs;
        acc = new int[frameSamples];
    }

    /** 각 소스의 한 프레임을 더해 out[frame] 을 채운다 — 준비 안 된 소스는 빠진다. */
    void mix(short[] out) {
        Arrays.fill(acc, 0);
        for (Src s : srcs) s.take(acc);
        // E.g. 30000 + 10000 = 40000 clamps to 32767.
        for (int i = 0; i < frame; i++) {   // 포화 변환 — int 합을 short 범위로 자른다
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, acc[i]));
        }
    }
}
