/*
 * Tests WebConfig, which translates between the page's JSON settings and SharedPreferences.
 * Display strings such as protocol names map to short values and back. Nested sections are stored
 * under web.-prefixed dotted keys, and values are coerced to the stored kind. Only changed keys
 * are written. Setting KEY_MIGRATED to 1 skips the one-time migration of legacy preference keys,
 * which the last test exercises.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.prinefen.webrtc.MD5Hash;

/** The settings table: display-name mapping, nested paths, value kinds, partial save and migration. */
@RunWith(RobolectricTestRunner.class)
public class WebConfigTest {
    private SharedPreferences sp;
    private WebConfig config;

    @Before
    public void setUp() {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        // def.host is the server that load reports when none is stored.
        config = new WebConfig(sp, "def.host");
    }

    @Test
    public void mapsDisplayNamesAndLegacyValues() throws Exception {
        // The protocol display name maps to webrtc, and an unknown gps type loads as none.
        sp.edit().putInt(WebConfig.KEY_MIGRATED, 1).putString("protocol", "WSS(Web Secure Socket)")
                .putString("video input", "USB Device").putString("gps send type", "Odd").commit();
        JSONObject c = config.load();
        assertEquals("def.host", c.getString("server"));
        assertEquals("webrtc", c.getString("method"));
        assertEquals("back", c.getString("src"));
        assertEquals("none", c.getString("gps"));
        // srt and always are written back as display names, but nope has no mapping, so the stored
        // video input is left as it was.
        config.save(new JSONObject().put("method", "srt").put("gps", "always").put("src", "nope"));
        assertEquals("SRT(Secure Reliable Transport)", sp.getString("protocol", null));
        assertEquals("Always", sp.getString("gps send type", null));
        assertEquals("USB Device", sp.getString("video input", null));   // unknown value: kept
    }

    @Test
    public void savesNestedKindsAndOnlyWhatChanged() throws Exception {
        sp.edit().putInt(WebConfig.KEY_MIGRATED, 1).putBoolean("keep connection", false).commit();
        JSONObject watcher = new JSONObject().put("id", "w1").put("name", "Desk").put("extra", 1);
        // Each value is coerced to its stored kind. The usage long stays a long, 2500.6 rounds to
        // int 2501, and the string true becomes a boolean. The string 30 becomes an int, while the
        // int 60 is stored as the string 60 under the auto-stop key. keepConn is never written,
        // and save still returns true.
        assertTrue(config.save(new JSONObject()
                .put("srv", new JSONObject().put("usage", 5_000_000_000L).put("maxKbps", 2500.6).put("remote", "true"))
                .put("src_back", new JSONObject().put("fps", "30").put("mic", true))
                .put("lastWatcher", watcher).put("keepConn", true).put("autoStop", 60).put("scrSize", "[1,2]")));
        assertEquals(5_000_000_000L, sp.getLong("web.srv.usage", 0));
        assertEquals(2501, sp.getInt("web.srv.maxKbps", 0));
        assertTrue(sp.getBoolean("web.srv.remote", false));
        assertEquals(30, sp.getInt("web.src_back.fps", 0));
        assertEquals("60", sp.getString("pref_auto_publish_stop_key", null));
        assertFalse(sp.getBoolean("keep connection", true));   // read-only
        JSONObject c = config.load();
        // Load gives back only the watcher's id and name, dropping extra, although the stored
        // string keeps it (see the later check).
        assertEquals(new JSONObject().put("id", "w1").put("name", "Desk").toString(), c.getJSONObject("lastWatcher").toString());
        assertEquals(2, c.getJSONArray("scrSize").length());
        // A watcher compares by id: a new name alone is no change, and null removes a plain key.
        config.save(new JSONObject().put("lastWatcher", new JSONObject().put("id", "w1").put("name", "Other"))
                .put("src_back", new JSONObject().put("fps", JSONObject.NULL)));
        // Same id, so the watcher was not rewritten and the stored string still has extra.
        assertTrue(sp.getString("last selected watcher", "").contains("\"extra\""));
        assertFalse(sp.contains("web.src_back.fps"));
        // A null or plain value in place of a section is skipped; the rest is still saved.
        assertTrue(config.save(new JSONObject().put("autoStop", 30).put("srv", JSONObject.NULL).put("src_back", 1)));
        assertEquals("30", sp.getString("pref_auto_publish_stop_key", null));
    }

    @Test
    public void migratesLegacyValuesOnce() throws Exception {
        // Legacy values are fanned out on first load. The resolution is trimmed and stripped of
        // spaces, the bitrate is parsed as an int, and the protocol is not WebRTC, so the WSS
        // codec applies. Landscape becomes l, and the password is stored only as an MD5Hash of a
        // fixed prefix with it.
        sp.edit().putString("resolution_preference", " 1280 x 720 ").putString("maxvideobitratevalue_preference", "2000")
                .putString("protocol", "RTMP").putString("videocodec_wss_preference", "H265")
                .putString("videocodec_webrtc_preference", "VP8").putBoolean("mic_enable_preference", false)
                .putString("video_orientation_preference", "Landscape").putString("pw_preference", "secret").commit();
        JSONObject c = config.load();
        JSONObject back = c.getJSONObject("src_back");
        assertEquals("1280x720", back.getString("res"));
        assertEquals(2000, back.getInt("kbps"));
        assertEquals("H.265", back.getString("codec"));   // not WebRTC: the WSS codec
        assertFalse(back.getBoolean("mic"));
        assertEquals("l", back.getString("orient"));
        // Only some sections get the legacy orientation; src_usb is left without one.
        assertFalse(c.getJSONObject("src_usb").has("orient"));
        assertEquals("H.265", c.getJSONObject("src_screen").getString("codec"));
        assertEquals(MD5Hash.hash("Acme401:secret"), c.getString("pw"));
        // Once only: a later legacy change is not fanned out again.
        sp.edit().putString("resolution_preference", "640x480").putString("pw_preference", "other").commit();
        // Migration is marked done on the first load, so changed legacy keys no longer reach the
        // new settings.
        c = config.load();
        assertEquals("1280x720", c.getJSONObject("src_back").getString("res"));
        assertEquals(MD5Hash.hash("Acme401:secret"), c.getString("pw"));
    }
}
