/*
 * Checks the web shell's side of the page under Robolectric. The served HTML must contain both
 * page hooks, and insets are sent in pixels. ui.tone switches the root background and the
 * status-bar icon appearance, and the back key consults the page before the activity finishes. A
 * WebView reported as lacking document-start scripts shows an update screen instead of loading.
 * The property that fakes that last case is cleared after each test, so later tests see a capable
 * WebView.
 */
package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.host.Page;

/** Job 2: the web shell loads the page, sends insets, takes ui.tone and asks hanBack on back. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    @After
    public void clear() {
        System.clearProperty("webview.documentStartScript");
    }

    @Test
    public void loadsThePageAndSendsInsets() throws Exception {
        Page page = new Page();
        String html = read(page.served.getData());
        // Both hook names must appear in the served HTML.
        assertTrue(html.contains("window.hanReceive") && html.contains("window.hanBack"));
        JSONObject insets = page.last("insets");
        // 66 and 33 px at Robolectric's density 1.
        assertEquals(66, insets.getInt("t"));
        assertEquals(33, insets.getInt("b"));
    }

    @Test
    public void toneSwitchesBackgroundAndBarIcons() {
        Page page = new Page();
        // Called once before posting, so the emptiness check at the end concerns only what the
        // posts below produce.
        page.received();
        page.post("{\"cmd\":\"ui.tone\",\"light\":true}");
        View root = (View) page.web.getParent();
        // light true gives the background 0xFFF2F3F5 and sets the light-status-bars appearance
        // bit.
        assertEquals(0xFFF2F3F5, ((ColorDrawable) root.getBackground()).getColor());
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        assertEquals(light, page.activity().getWindow().getInsetsController().getSystemBarsAppearance() & light);
        // Without light the tone reverts to the dark background 0xFF0B0C0E with the bit cleared.
        // Masking with the single flag ignores any other appearance bits.
        page.post("{\"cmd\":\"ui.tone\"}");
        assertEquals(0xFF0B0C0E, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(0, page.activity().getWindow().getInsetsController().getSystemBarsAppearance() & light);
        // No reply for ui.tone, nor for an unknown command.
        page.post("{\"cmd\":\"no.such\"}");
        assertTrue(page.received().isEmpty());
    }

    @Test
    public void backAsksThePageFirst() {
        Page page = new Page();
        // With back(true) the activity keeps running; with back(false) it finishes, so the page's
        // answer decides.
        page.back(true);
        assertFalse(page.activity().isFinishing());
        page.back(false);
        assertTrue(page.activity().isFinishing());
    }

    @Test
    public void oldWebViewShowsTheUpdateScreen() {
        // With the property set to false the WebView counts as lacking document-start scripts, so
        // no URL is ever loaded.
        System.setProperty("webview.documentStartScript", "false");
        Page page = new Page();
        assertNull(shadowOf(page.web).getLastLoadedUrl());
        // The update screen is the root's third child, and its second child is the button, which
        // starts an activity when clicked.
        ViewGroup box = (ViewGroup) ((ViewGroup) page.web.getParent()).getChildAt(2);
        Button go = (Button) box.getChildAt(1);
        assertEquals(page.activity().getString(R.string.webview_update), go.getText().toString());
        go.performClick();
        assertNotNull(shadowOf(page.activity()).getNextStartedActivity());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole stream, then decodes it as UTF-8; transferTo needs Java 9 or later.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
