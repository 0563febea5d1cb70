/*
 * Rewrites the cropping rectangle of every H.264 or H.265 sequence parameter set found in an
 * Annex-B byte buffer and leaves all other bytes as they were. patch splits the buffer at start
 * codes and passes each NAL unit to patchAvc or patchHevc. Those return non-SPS units unchanged.
 * For an SPS they strip emulation-prevention bytes, read each field with Bits and write it back
 * through BitWriter until the crop block. They then write the enlarged crop block, copy the
 * remaining bits, and re-escape the result. Any exception along the way gives back the original
 * array.
 */
package xyz.prinefen.webui;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Patches the frame cropping rectangle in H.264 (AVC) or H.265 (HEVC) SPS
 * NAL units carried inside CSD / an Annex-B stream.
 *
 * Strategy: parse the SPS syntax bit-by-bit (Exp-Golomb), re-emitting every
 * field identically up to the frame_cropping / conformance_window block. That
 * block is always written with its flag set; the right and bottom offsets
 * become at least the requested values, the rest of the source rect is kept.
 * Every bit after it is copied verbatim. On any failure the input is returned
 * untouched.
 */
final class SpsCrop {

    private SpsCrop() {}

    /**
     * Return a CSD copy in which every SPS crops at least {@code cropRightPx}
     * on the right and {@code cropBottomPx} at the bottom, or the input
     * unchanged if no crop is asked for, a value is odd, or patching failed.
     */
    static byte[] patch(byte[] csd, boolean hevc, int cropRightPx, int cropBottomPx) {
        // Returns the same array reference, not a copy, so callers can compare identity to tell
        // whether anything was tried.
        if (cropRightPx <= 0 && cropBottomPx <= 0) return csd;
        if ((cropRightPx & 1) != 0 || (cropBottomPx & 1) != 0) return csd; // even chroma invariant

        // crop offsets are written in 2-pixel units
        int right = cropRightPx / 2, bottom = cropBottomPx / 2;

        // right and bottom are half the pixel values; for example cropRightPx 8 gives offset 4.
        // Any exception from a malformed unit, such as an out-of-range copy, returns the whole
        // input unpatched.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(csd.length + 16);
            int pos = 0;
            // Each pass writes one NAL unit, from its start code up to the next start code or the
            // end of the buffer.
            while (pos < csd.length) {
                int sc = nextStartCode(csd, pos);
                // No start code remains from pos, so the tail is copied through unchanged and the
                // loop ends.
                if (sc < 0) {
                    out.write(csd, pos, csd.length - pos);
                    break;
                }
                // Bytes before the first start code are kept as they are.
                if (sc > pos) out.write(csd, pos, sc - pos);
                // Searching from sc + 3 skips the current start code, so the search finds the next
                // unit rather than this one again.
                int end = nextStartCode(csd, sc + 3);
                if (end < 0) end = csd.length;
                byte[] nal = Arrays.copyOfRange(csd, sc, end);
                // A non-SPS unit comes back as the same array and is written unchanged.
                byte[] patched = hevc ? patchHevc(nal, right, bottom) : patchAvc(nal, right, bottom);
                out.write(patched, 0, patched.length);
                pos = end;
            }
            return out.toByteArray();
        } catch (Exception ignored) {
            return csd;
        }
    }

    /** Length of the start code at the beginning of {@code d}: 4, 3, or 0 if none. */
    private static int startCodeLength(byte[] d) {
        if (d.length >= 4 && d[0] == 0 && d[1] == 0 && d[2] == 0 && d[3] == 1)
            return 4;
        if (d.length >= 3 && d[0] == 0 && d[1] == 0 && d[2] == 1)
            return 3;
        return 0;
    }

    /**
     * Returns the index of the first zero of a 00 00 01 or 00 00 00 01 pattern at or after from,
     * or -1 if there is none; i + 2 < d.length keeps every lookahead in bounds.
     */
    private static int nextStartCode(byte[] d, int from) {
        for (int i = Math.max(from, 0); i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0) {
                if (d[i + 2] == 1) return i;
                if (i + 3 < d.length && d[i + 2] == 0 && d[i + 3] == 1) return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- H.264

    /** H.264: re-emit the SPS with frame_cropping replaced. {@code nal} includes its start code. */
    private static byte[] patchAvc(byte[] nal, int right, int bottom) {
        int sc = startCodeLength(nal);
        if (sc + 1 >= nal.length) return nal;
        if ((nal[sc] & 0x1F) != 7) return nal; // not an SPS

        // The SPS payload starts after the one-byte NAL header; the escaped 0x03 bytes are removed
        // so the reader sees the raw syntax.
        Bits r = new Bits(unescape(Arrays.copyOfRange(nal, sc + 1, nal.length)));
        BitWriter w = new BitWriter();

        // Every field is read and written back at once with the same width, so the output is
        // bit-identical up to the crop block.
        int profile_idc = r.readBits(8); w.writeBits(profile_idc, 8);
        w.writeBits(r.readBits(8), 8);     // constraint flags
        w.writeBits(r.readBits(8), 8);     // level_idc
        w.ue(r.ue());                      // seq_parameter_set_id

        // Only these profile_idc values carry the chroma, bit depth and scaling-matrix fields; a
        // profile misclassified here would shift every later field.
        if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 ||
                profile_idc == 244 || profile_idc == 44 || profile_idc == 83 ||
                profile_idc == 86 || profile_idc == 118 || profile_idc == 128 ||
                profile_idc == 138 || profile_idc == 139 || profile_idc == 134) {
            int chroma_format_idc = r.ue(); w.ue(chroma_format_idc);
            if (chroma_format_idc == 3) w.writeFlag(r.readFlag());
            w.ue(r.ue()); w.ue(r.ue());     // bit_depth_luma/chroma_minus8
            w.writeFlag(r.readFlag());      // qpprime_y_zero_transform_bypass_flag
            int scalMatrix = r.readFlag(); w.writeFlag(scalMatrix);
            if (scalMatrix == 1) {
                // Six 4x4 lists of 16 coefficients come first, then 8x8 lists of 64: two more for
                // 4:2:0/4:2:2 and six more for 4:4:4.
                int lists = (chroma_format_idc != 3) ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    int flag = r.readFlag(); w.writeFlag(flag);
                    if (flag == 1) copyScalingList(r, w, i < 6 ? 16 : 64);
                }
            }
        }

        w.ue(r.ue());                      // log2_max_frame_num_minus4
        // poc_type 2 carries no extra fields, so only 0 and 1 are handled.
        int poc_type = r.ue(); w.ue(poc_type);
        if (poc_type == 0) {
            w.ue(r.ue());                  // log2_max_pic_order_cnt_lsb_minus4
        } else if (poc_type == 1) {
            w.writeFlag(r.readFlag());     // delta_pic_order_always_zero_flag
            w.se(r.se()); w.se(r.se());    // offset_for_non_ref/top_to_bottom (signed)
            int n = r.ue(); w.ue(n);
            for (int i = 0; i < n; i++) w.se(r.se());
        }
        w.ue(r.ue());                      // max_num_ref_frames
        w.writeFlag(r.readFlag());         // gaps_in_frame_num_allowed_flag
        w.ue(r.ue());                      // pic_width_in_mbs_minus1
        w.ue(r.ue());                      // pic_height_in_map_units_minus1
        int frame_mbs_only_flag = r.readFlag(); w.writeFlag(frame_mbs_only_flag);
        // mb_adaptive_frame_field_flag is present only when frame_mbs_only_flag is 0.
        if (frame_mbs_only_flag == 0) w.writeFlag(r.readFlag());
        w.writeFlag(r.readFlag());         // direct_8x8_inference_flag

        // frame_cropping block: read the source rect, write it back with right/bottom enlarged.
        int[] src = {0, 0, 0, 0};
        // If the source has no cropping, src stays all zeros, so the output gets left 0, top 0 and
        // the requested right and bottom.
        if (r.readFlag() == 1) src = new int[]{r.ue(), r.ue(), r.ue(), r.ue()};

        // The flag is always set. Example: source right offset 2 with requested 4 writes 4; source
        // 6 with requested 4 keeps 6, so the crop is never reduced.
        w.writeFlag(1);                    // frame_cropping_flag
        w.ue(src[0]);                      // left
        w.ue(Math.max(src[1], right));     // right
        w.ue(src[2]);                      // top
        w.ue(Math.max(src[3], bottom));    // bottom

        // ---- copy remaining RBSP bits verbatim (rbsp_trailing_bits) ----
        while (r.left() > 0) w.writeFlag(r.readFlag());

        // The copy loop above carries the original stop bit and its alignment zeros. bytes() then
        // zero-pads the last partial byte, and escape re-inserts emulation bytes because the
        // shifted bits can form new 00 00 0x runs.
        byte[] body = escape(w.bytes());
        // The start code and the header byte are copied verbatim in front of the rewritten
        // payload.
        byte[] head = new byte[sc + 1];
        System.arraycopy(nal, 0, head, 0, sc + 1);

        byte[] outNal = new byte[head.length + body.length];
        System.arraycopy(head, 0, outNal, 0, head.length);
        System.arraycopy(body, 0, outNal, head.length, body.length);

        return outNal;
    }

    /**
     * Reads and re-emits one scaling list's delta codes without keeping the values; nextScale is
     * tracked only to know when deltas stop.
     */
    private static void copyScalingList(Bits r, BitWriter w, int size) {
        int lastScale = 8, nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                int delta = r.se(); w.se(delta);
                // Example: lastScale 8 with delta -8 gives nextScale 0, after which no further
                // deltas are read for this list.
                nextScale = (lastScale + delta + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    // ---------------------------------------------------------------- H.265

    /** H.265: re-emit the SPS with conformance_window replaced. {@code nal} includes start code. */
    private static byte[] patchHevc(byte[] nal, int right, int bottom) {
        // The H.265 NAL header is two bytes, and the unit type sits in bits 6 to 1 of the first
        // byte.
        int sc = startCodeLength(nal);
        if (sc + 2 >= nal.length) return nal;
        int naluType = (nal[sc] >> 1) & 0x3F;
        if (naluType != 33) return nal; // not SPS

        // The payload starts after both header bytes.
        Bits r = new Bits(unescape(Arrays.copyOfRange(nal, sc + 2, nal.length)));
        BitWriter w = new BitWriter();

        w.writeBits(r.readBits(4), 4);     // vps_id
        int sub = r.readBits(3); w.writeBits(sub, 3); // max_sub_layers_minus1
        w.writeFlag(r.readFlag());         // temporal_id_nesting
        w.writeBits(r.readBits(8), 8);     // general_profile_space/tier/profile_idc
        // readBits(32) fills all 32 bits of an int; the sign does not matter because writeBits writes
        // the same bit pattern back.
        w.writeBits(r.readBits(32), 32);
        // The 48 bits of constraint and reserved flags are moved as three 16-bit chunks.
        w.writeBits(r.readBits(16), 16); w.writeBits(r.readBits(16), 16); w.writeBits(r.readBits(16), 16);
        w.writeBits(r.readBits(8), 8);     // general_level_idc
        // sub is 0 to 7 from a 3-bit field; with 0 every sub-layer loop is skipped.
        int[] profilePresent = new int[sub], levelPresent = new int[sub];
        for (int i = 0; i < sub; i++) {
            profilePresent[i] = r.readFlag(); levelPresent[i] = r.readFlag();
            w.writeFlag(profilePresent[i]); w.writeFlag(levelPresent[i]);
        }
        // Two-bit reserved slots fill the sub-layer count up to 8 only when sub > 0; sub 2 gives
        // six slots, 12 bits.
        if (sub > 0) for (int i = sub; i < 8; i++) w.writeBits(r.readBits(2), 2);
        for (int i = 0; i < sub; i++) {
            if (profilePresent[i] == 1) {
                w.writeBits(r.readBits(8), 8); // sub-layer profile space/tier/profile idc
                w.writeBits(r.readBits(32), 32); // profile_compatibility
                w.writeBits(r.readBits(16), 16); w.writeBits(r.readBits(16), 16); w.writeBits(r.readBits(16), 16);
            }
            if (levelPresent[i] == 1) w.writeBits(r.readBits(8), 8);
        }

        w.ue(r.ue());                      // sps_id
        int chroma_format_idc = r.ue(); w.ue(chroma_format_idc);
        // With 4:4:4 a separate-colour-plane flag follows and is copied.
        if (chroma_format_idc == 3) w.writeFlag(r.readFlag());
        w.ue(r.ue());                      // pic_width_in_luma_samples
        w.ue(r.ue());                      // pic_height_in_luma_samples
        int[] src = {0, 0, 0, 0};
        // The conformance window is handled like the H.264 crop block: the flag is forced on and
        // right and bottom take the larger of the source and requested offsets.
        if (r.readFlag() == 1) src = new int[]{r.ue(), r.ue(), r.ue(), r.ue()};
        w.writeFlag(1);                    // conformance_window_flag
        w.ue(src[0]); w.ue(Math.max(src[1], right));
        w.ue(src[2]); w.ue(Math.max(src[3], bottom));

        while (r.left() > 0) w.writeFlag(r.readFlag());

        byte[] body = escape(w.bytes());
        // The start code and both header bytes are kept unchanged.
        byte[] head = new byte[sc + 2];
        System.arraycopy(nal, 0, head, 0, sc + 2);

        byte[] outNal = new byte[head.length + body.length];
        System.arraycopy(head, 0, outNal, 0, head.length);
        System.arraycopy(body, 0, outNal, head.length, body.length);

        return outNal;
    }

    // ------------------------------------------------------------ RBSP escaping

    private static byte[] unescape(byte[] ebsp) {
        // Drops a 0x03 that follows two zero bytes; 00 00 03 01 becomes 00 00 01. The zero count
        // restarts after the dropped byte.
        ByteArrayOutputStream o = new ByteArrayOutputStream(ebsp.length);
        int zeros = 0;
        for (byte b0 : ebsp) {
            int b = b0 & 0xFF;
            if (zeros == 2 && b == 3) { zeros = 0; continue; } // drop emulation byte
            o.write(b);
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /**
     * Inserts 0x03 before any byte 0 to 3 that follows two zeros; 00 00 01 becomes 00 00 03 01, so
     * the payload cannot imitate a start code.
     */
    private static byte[] escape(byte[] rbsp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(rbsp.length + 16);
        int zeros = 0;
        for (byte b0 : rbsp) {
            int b = b0 & 0xFF;
            if (zeros >= 2 && b <= 3) { o.write(3); zeros = 0; } // insert emulation byte
            o.write(b);
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------- bit reader / writer

    private static final class Bits {
        private final byte[] d;
        /**
         * Counts bits from the start of d, most significant bit of each byte first.
         */
        private int pos; // bit position

        Bits(byte[] data) { this.d = data; }

        int left() { return d.length * 8 - pos; }

        int bit() {
            // Reads past the end yield 0 instead of throwing.
            if (pos >= d.length * 8) return 0;
            int v = (d[pos >> 3] >> (7 - (pos & 7))) & 1;
            pos++;
            return v;
        }

        int readBits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) v = (v << 1) | bit();
            return v;
        }

        int readFlag() { return readBits(1); }

        /**
         * Exp-Golomb: counts leading zeros z, then reads z more bits. Example: 00100 gives z 2,
         * suffix 0, value 3.
         */
        int ue() {
            int z = 0;
            while (bit() == 0 && z < 31) z++;
            // z is capped at 31 so the shift stays inside an int.
            return ((1 << z) - 1) + (z > 0 ? readBits(z) : 0);
        }

        /**
         * Maps codes 1, 2, 3, 4 to +1, -1, +2, -2; code 0 gives 0.
         */
        int se() {
            int k = ue();
            int mag = (k + 1) >> 1;
            return (k & 1) == 0 ? -mag : mag;
        }
    }

    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * cur holds up to seven pending bits, and bits counts them; a full byte is flushed at
         * once.
         */
        private int cur, bits;

        void bit(int b) {
            cur = (cur << 1) | (b & 1);
            if (++bits == 8) { out.write(cur); cur = 0; bits = 0; }
        }

        void writeBits(int v, int n) {
            for (int i = n - 1; i >= 0; i--) bit((v >> i) & 1);
        }

        /**
         * Example: v 3 gives x 4, n 3, so two zeros then 100, which is 00100; the same code
         * Bits.ue reads as 3.
         */
        void ue(int v) {
            int x = v + 1;
            int n = 32 - Integer.numberOfLeadingZeros(x);
            for (int i = 0; i < n - 1; i++) bit(0);
            writeBits(x, n);
        }

        void writeFlag(int f) { bit(f); }

        /**
         * The inverse of Bits.se: +2 is written as code 3 and -2 as code 4.
         */
        void se(int v) { ue(v <= 0 ? (-v) << 1 : (v << 1) - 1); }

        byte[] bytes() {
            if (bits != 0) { out.write(cur << (8 - bits)); cur = 0; bits = 0; } // pad last byte with zeros
            return out.toByteArray();
        }
    }
}
