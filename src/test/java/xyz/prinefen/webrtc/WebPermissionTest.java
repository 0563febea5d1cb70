/*
 * Drives the page's media-permission flow through the host Page helper under Robolectric and
 * checks three outcomes. A request that arrives while another is pending is denied at once. An
 * empty permission result is asked again only within a time window. A partial runtime grant gives
 * the page just the matching web resource. Each test builds a fresh Page, asks for media from one
 * origin, then answers through Device permits, the shadow activity's permission results or the
 * main looper's clock.
 */
package xyz.prinefen.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;

/** The web-permission branches: one pending request, the retry window and a partial grant. */
@RunWith(RobolectricTestRunner.class)
public class WebPermissionTest {
    /**
     * Origin every request here comes from, so each request goes on to the runtime-permission
     * step.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test
    public void aSecondRequestWhilePendingIsDenied() {
        Page page = new Page();
        Page.Media first = page.askMedia(ORIGIN);
        // The second ask comes before the first is answered, so it is denied straight away while
        // the first stays pending.
        assertTrue(page.askMedia(ORIGIN).denied);
        Device.permit(Device.CAMERA, true);
        Device.permit(Device.MIC, true);
        // Both permits are set before answering, so the first request ends with two granted
        // resources, camera and mic.
        page.answerPermissions();
        assertEquals(2, first.granted.length);
    }

    @Test
    public void anEmptyResultAsksAgainWithinTheWindowOnly() {
        Page page = new Page();
        Page.Media m = page.askMedia(ORIGIN);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity()).getLastRequestedPermission();
        // A cancelled request (empty result) within 8 s is asked again 500 ms later.
        page.activity().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After 500 ms the activity has made a new permission request, a different object from the
        // one answered, and the page is still unanswered.
        assertNotSame(asked, shadowOf(page.activity()).getLastRequestedPermission());
        assertTrue(!m.answered());
        // After the window the current state is used as it is: nothing granted, so denied.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // The request made after the window is also answered empty; one second later no further
        // request exists, so the page gets its denial.
        asked = shadowOf(page.activity()).getLastRequestedPermission();
        page.activity().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(asked, shadowOf(page.activity()).getLastRequestedPermission());
        assertTrue(m.denied);
    }

    @Test
    public void aPartialGrantGivesThePageWhatWasGranted() {
        Page page = new Page();
        Page.Media m = page.askMedia(ORIGIN);
        // Only CAMERA is granted to the application. The zero-filled result array reports every
        // permission as granted, since PERMISSION_GRANTED is 0. Yet only video capture reaches the
        // page, so the outcome follows the real grant state and not the result codes.
        shadowOf(page.activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity()).getLastRequestedPermission();
        page.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, m.granted);
    }
}
