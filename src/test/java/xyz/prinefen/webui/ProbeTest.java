/*
 * Tests Probe.run's results for srt, whip and an unresolvable host, and the induction packets the
 * srt mode relies on. The srt test answers from a local UDP thread that echoes each request with
 * the version set to 5 or 4, so only the valid echoes count as responses. The whip test uses the
 * JDK's HttpServer: a 2xx status is ok, while any other status comes back in arg with ms -1. An
 * unknown host gives a name-lookup reason and echoes back the mode.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.media.ProtocolProbe;

/** Probe results for srt and whip, and the induction packets they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void inductionPacketsAndResponses() {
        // A request is 64 bytes with 0x8000 in its first two bytes, the version 4 at offset 16 and
        // 1 at offset 36.
        byte[] p = ProtocolProbe.inductionPacket();
        ByteBuffer b = ByteBuffer.wrap(p);
        assertEquals(64, p.length);
        // Masking with 0xFFFF reads the short as unsigned, so 0x8000 compares equal instead of as
        // a negative value.
        assertEquals(0x8000, b.getShort(0) & 0xFFFF);
        assertEquals(4, b.getInt(16));
        assertEquals(1, b.getInt(36));
        assertFalse(ProtocolProbe.isInductionResponse(p, p.length));   // a request, version 4
        // Version 5 makes the same bytes a response; 48 bytes are enough for the check, while 47
        // are not.
        b.putInt(16, 5);
        assertTrue(ProtocolProbe.isInductionResponse(p, 48));
        assertFalse(ProtocolProbe.isInductionResponse(p, 47));
        // A 2 at offset 36 makes it fail even at full length.
        b.putInt(36, 2);
        assertFalse(ProtocolProbe.isInductionResponse(p, p.length));
    }

    @Test
    public void srtCountsOnlyInductionResponses() throws Exception {
        // Runs once with a server that answers with version 5 and once with one that answers with
        // version 4.
        for (boolean valid : new boolean[]{true, false}) {
            try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                Thread t = new Thread(() -> answer(server, valid));
                t.start();
                JSONObject r = Probe.run(new JSONObject().put("mode", "srt").put("host", "127.0.0.1")
                        .put("port", server.getLocalPort()));
                t.join();
                assertEquals(valid, r.getBoolean("ok"));
                // Latency is four times the measured ms, with 20 as the floor: ms 3 gives max(20,
                // 12) = 20, and ms 10 gives 40.
                if (valid) assertEquals(Math.max(20, r.getInt("ms") * 4), r.getInt("latency"));
                else assertEquals("UDP 무응답 — 막혔거나 서버가 꺼져 있습니다", r.getString("why"));
            }
        }
    }

    private static void answer(DatagramSocket s, boolean valid) {
        try {
            // Answers three requests in turn; the test joins this thread before the socket closes,
            // and any failure ends it quietly.
            for (int i = 0; i < 3; i++) {
                DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
                s.receive(in);
                byte[] out = in.getData().clone();
                // Each request is echoed with only the version changed, and sent as its first 64
                // bytes.
                ByteBuffer.wrap(out).putInt(16, valid ? 5 : 4);
                s.send(new DatagramPacket(out, 64, in.getSocketAddress()));
            }
        } catch (Exception ignored) {
        }
    }

    @Test
    public void whipTakesOnly2xxAndNamesAnUnknownHost() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /whip is served, answering 204 with no body (length -1); any other path gets the
        // server's 404.
        http.createContext("/whip", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            JSONObject ok = Probe.run(new JSONObject().put("mode", "whip").put("url", base + "/whip"));
            assertTrue(ok.getBoolean("ok"));
            assertEquals("204", ok.getString("arg"));
            JSONObject no = Probe.run(new JSONObject().put("mode", "whip").put("url", base + "/none"));
            assertFalse(no.getBoolean("ok"));
            assertEquals("404", no.getString("arg"));
            assertEquals(-1, no.getInt("ms"));
        } finally {
            http.stop(0);
        }
        // Mode other with a host under .invalid, a reserved name that never resolves.
        JSONObject unknown = Probe.run(new JSONObject().put("mode", "other").put("host", "no-such-host.invalid").put("port", 1));
        assertEquals("서버 이름을 찾지 못했습니다", unknown.getString("why"));
        assertEquals("other", unknown.getString("mode"));
    }
}
