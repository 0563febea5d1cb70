package xyz.prinefen.media;

import java.nio.ByteBuffer;

/** Builds and recognizes induction handshake packets.
 *  Pure JVM: builds/classifies bytes, the caller owns the socket. */
public final class ProtocolProbe {
    private ProtocolProbe() {}

    public static final int LATENCY_MIN_MS = 20;
    public static final int LATENCY_FACTOR = 4;

    /** 64-byte induction request. */
    public static byte[] inductionPacket() {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.putShort((short) 0x8000)
         .putShort((short) 0)
         .putInt(0)
         .putInt(0)
         .putInt(0)
         .putInt(4)                                               // version
         .putShort((short) 0x0000)
         .putShort((short) 2)
         .putInt((int) (System.nanoTime() & 0x7FFFFFFFL))
         .putInt(1500)
         .putInt(8192)
         .putInt(1)                                               // type
         .putInt((int) (System.nanoTime() & 0x7FFFFFFFL))
         .putInt(0)
         .put(new byte[16]);
        return b.array();
    }

    /** True for a packet of at least 48 bytes with the 0x8000 header,
     *  version 5 and type 1. */
    public static boolean isInductionResponse(byte[] buf, int len) {
        if (len < 48) return false;
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
        if ((b.getShort(0) & 0xFFFF) != 0x8000) return false;
        return b.getInt(16) == 5   // version
            && b.getInt(36) == 1;  // type
    }
}
