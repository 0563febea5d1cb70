package xyz.prinefen.webui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The mixer of device audio and microphone: 2-sample frames, target 2 frames, high 3, room 4. */
public class PcmMixTest {
    private final short[] out = new short[2];

    private static PcmMix.Src src(String name) {
        return new PcmMix.Src(name, 2, 2, 3, 4);
    }

    private short[] mix(PcmMix m) {
        m.mix(out);
        return out.clone();
    }

    @Test
    public void sourcesJoinOncePrimedAndSumsClamp() {
        PcmMix.Src a = src("a"), b = src("b");
        PcmMix m = new PcmMix(2, a, b);
        a.write(new short[]{30000, 1, 30000, 2}, 0, 4);
        b.write(new short[]{10000, 5}, 0, 2);                 // below its target: left out
        assertArrayEquals(new short[]{30000, 1}, mix(m));
        b.write(new short[]{10000, 6}, 0, 2);
        assertArrayEquals(new short[]{32767, 7}, mix(m));     // 40000 clamps
        assertArrayEquals(new short[]{10000, 6}, mix(m));     // a ran dry: a gap, a primes again
        a.write(new short[]{1, 1}, 0, 2);                     // not yet its target again
        assertArrayEquals(new short[]{0, 0}, mix(m));
        assertArrayEquals(new long[]{1, 0}, a.stats());
    }

    @Test
    public void overflowDropsTheOldestAndABacklogSkipsToTarget() {
        PcmMix.Src c = src("c");
        c.write(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 0, 10);   // room 8: 0 and 1 dropped
        // 8 buffered is above high (6): cut back to target (4) before taking.
        assertArrayEquals(new short[]{6, 7}, mix(new PcmMix(2, c)));
        assertArrayEquals(new long[]{0, 6}, c.stats());
    }
}
