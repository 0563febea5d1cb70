/*
 * Exercises Bridge's message dispatch and registration against a Robolectric WebView, reading what
 * it sends from PageShadow's script queue, and checks MD5Hash's hex output. Handlers are
 * registered by cmd name. Only a non-null reply is sent, and it goes out under the request's cmd.
 * Building a bridge makes it the current one, and detach clears that only for the bridge that is
 * still current.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.PageShadow;
import xyz.prinefen.webrtc.MD5Hash;

/** The bridge's dispatch rules, and MD5Hash which the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void replyCarriesTheRequestCmdAndErrorsSendNothing() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        Bridge b = new Bridge(web);
        // The handler sets cmd to other, yet the reply arrives with cmd echo, because the
        // request's name replaces it.
        b.on("echo", m -> new JSONObject().put("cmd", "other").put("v", m.getInt("v")));
        b.on("quiet", m -> null);
        b.on("fail", m -> { throw new IllegalStateException("x"); });
        PageShadow.scripts.clear();
        // One message for each case: a reply, a null reply, a throwing handler and text that is
        // not JSON. Of the four, only echo produces a script.
        for (String s : new String[]{"{\"cmd\":\"echo\",\"v\":3}", "{\"cmd\":\"quiet\"}", "{\"cmd\":\"fail\"}", "not json"})
            b.postMessage(s);
        // The main looper is idled before the queue is read, so any posted replies have run.
        ShadowLooper.idleMainLooper();
        assertEquals("{\"cmd\":\"echo\",\"v\":3}", PageShadow.received(PageShadow.scripts.poll()));
        assertNull(PageShadow.scripts.poll());
    }

    @Test
    public void onlyTheActiveBridgeSends() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        Bridge first = new Bridge(web);
        Bridge second = new Bridge(web);
        first.detach();   // replaced already: does not clear its successor
        assertSame(second, Bridge.get());
        PageShadow.scripts.clear();
        // A bridge that is no longer current adds no script when it sends.
        first.send(new JSONObject());
        assertTrue(PageShadow.scripts.isEmpty());
        second.detach();
        assertNull(Bridge.get());
    }

    @Test
    public void md5HashIsLowerHex() throws Exception {
        // The well-known MD5 of abc in lowercase hex; byte_hash must give the same digest as raw
        // bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Hash.hash("abc"));
        assertEquals(MD5Hash.hash("abc"), toHex(MD5Hash.byte_hash("abc")));
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x gives two digits even for a negative byte, because the formatter takes a byte's
        // unsigned value for hex.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
