/*
 * Checks Norav's overlay window through Robolectric's window-manager shadow. Nothing is shown
 * until the first connected screen. Then one window is added and reused while its text switches
 * between the connected and disconnected messages. Unbind removes it, and with overlay permission
 * off no overlay appears. screen() posts the state, idles the main looper so the queued work runs,
 * and reads the shown text through Device.
 */
package xyz.prinefen.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import xyz.prinefen.host.Device;

/** Norav's overlay: one window, shown on connect, its text changed after, removed by unbind; none without permission. */
@RunWith(RobolectricTestRunner.class)
public class NoravTest {
    private final Context app = Device.app();
    private final Device device = new Device();

    private List<View> windows() {
        // The shadow of the app's window manager lists the views added to it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private String screen(boolean connected) {
        Norav.onScreen(app, connected);
        ShadowLooper.idleMainLooper();
        return device.overlay();
    }

    @Test
    public void theOverlayIsOneWindowReusedUntilUnbind() {
        Device.setUp();
        assertNull(screen(false));   // nothing shown yet: nothing to tell
        assertEquals("Publishing", screen(true));
        View shown = windows().get(0);
        assertEquals("Server disconnected", screen(false));
        assertEquals("Publishing", screen(true));
        // After three updates there is still one window, the same view object, so updates change
        // its text instead of adding windows.
        assertEquals(1, windows().size());
        assertSame(shown, windows().get(0));
        Norav.unbind();
        ShadowLooper.idleMainLooper();
        assertEquals(0, windows().size());
        // Overlay permission is taken away after unbind, so a new connected state shows nothing.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(screen(true));
    }
}
