/*
 * Tests WsClient with no server behind it. Messages sent before the socket opens are logged as
 * dropped. Values under the keys pw and secret are masked in what it logs, while a near name such
 * as pwd is kept. A second test checks that the recording file survives an open that sent nothing,
 * and is still present after an upload error reply.
 */
package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.java_websocket.handshake.HandshakeImpl1Server;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** WsClient's rules: pw and secret are masked in what it logs, and what it sends while not open is dropped. */
@RunWith(RobolectricTestRunner.class)
public class WsClientTest {
    @Test
    public void dropsWhileClosedAndMasksTheLog() throws Exception {
        // The file need not exist; nothing in this test opens a connection.
        WsClient ws = new WsClient(new File("target/none.bin"));
        ws.send(new JSONObject().put("pw", "abc").put("secret", "s").put("pwd", "kept"));
        ws.send(ByteBuffer.allocate(3));
        ws.onMessage("{\"cmd\":\"hello\",\"pw\" : \"abc\"}");
        // Only entries with WsClient[ tags are kept, and lines starting with wss: are left out.
        // Whitespace is removed, so spacing such as "pw" : "abc" does not affect the comparison.
        List<String> log = ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("WsClient[")).map(l -> l.msg)
                .filter(m -> !m.startsWith("wss:")).map(m -> m.replaceAll("\\s", "")).collect(Collectors.toList());
        assertEquals(List.of("drop:{\"pw\":\"***\",\"secret\":\"***\",\"pwd\":\"kept\"}",
                "drop:java.nio.HeapByteBuffer[pos=0lim=3cap=3]", "onMessage:{\"cmd\":\"hello\",\"pw\":\"***\"}"), log);
    }

    @Test
    public void keepsTheFileUntilTheServerHasIt() throws Exception {
        File rec = File.createTempFile("rec", ".bin");
        WsClient.msg_norav_dump = new JSONObject().put("cmd", "dump").put("feed", 7);
        WsClient ws = new WsClient(rec);
        ws.onOpen(new HandshakeImpl1Server());   // the connection dropped: the bytes never left
        assertTrue(rec.exists());
        // An error reply to the upload leaves the file in place; the test then deletes it itself,
        // and a true result proves it still existed.
        ws.onMessage("{\"cmd\":\"upload\",\"result\":\"error\"}");
        assertTrue(rec.delete());
    }
}
