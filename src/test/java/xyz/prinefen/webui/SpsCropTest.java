package xyz.prinefen.webui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The SPS crop when the codec encodes a larger size than is sent. */
public class SpsCropTest {
    // H.264 baseline SPS up to the crop flag: 1280x720 in macroblocks (79, 44), frame_mbs_only, direct_8x8.
    private static final String AVC = "01000010" + "11000000" + "00011111" + "1" + "1" + "011" + "010" + "0"
            + "0000001010000" + "00000101101" + "1" + "1";
    // H.265 SPS up to the conformance window: one layer, 4:2:0, 1280x720.
    private static final String HEVC = "0000" + "000" + "1" + "00000001" + "01100000" + "01000000".repeat(3)
            + "10010000".repeat(6) + "01011101" + "1" + "010" + "000000000010100000001" + "0000000001011010001";
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    @Test
    public void writesTheCropIntoEverySpsAndLeavesTheRest() {
        // No crop yet (flag 0), no VUI, stop bit: gets bottom 8 px = offset 4; the PPS passes as it was.
        byte[] csd = cat(nal(0x67, AVC + "0" + "0" + "1"), PPS);
        assertArrayEquals(cat(nal(0x67, AVC + "1" + "1" + "1" + "1" + "00101" + "0" + "1" + "00"), PPS),
                SpsCrop.patch(csd, false, 0, 8));
        // H.265: right 16 px = offset 8.
        assertArrayEquals(nal2(HEVC + "1" + "1" + "0001001" + "1" + "1" + "1" + "00"),
                SpsCrop.patch(nal2(HEVC + "0" + "1"), true, 16, 0));
    }

    @Test
    public void noCropOrAnOddCropReturnsTheSameArray() {
        byte[] csd = nal(0x67, AVC + "001");
        assertSame(csd, SpsCrop.patch(csd, false, 0, 0));
        assertSame(csd, SpsCrop.patch(csd, false, 0, 7));
    }

    private static byte[] nal(int header, String bits) {
        return cat(new byte[]{0, 0, 0, 1, (byte) header}, bytes(bits));
    }

    private static byte[] nal2(String bits) {
        return cat(new byte[]{0, 0, 0, 1, 0x42, 0x01}, bytes(bits));
    }

    private static byte[] bytes(String bits) {
        byte[] b = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') b[i / 8] |= 0x80 >> (i % 8);
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
}
