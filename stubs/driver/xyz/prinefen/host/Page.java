// Host stand-in: the page's side of the bridge under Robolectric, for the console driver and the
// tests. It starts WebUiActivity, loads the page through the app's own WebViewClient (the asset
// loader), posts JSON to window.han and reads what the app sends to hanReceive.
package xyz.prinefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.webrtc.WebUiActivity;

public final class Page {
    public final ActivityController<WebUiActivity> controller;
    public final WebView web;
    /** The page as the asset loader served it, or null. */
    public final WebResourceResponse served;

    public Page(Intent intent) {
        PageShadow.scripts.clear();
        controller = Robolectric.buildActivity(WebUiActivity.class, intent).setup();
        web = find(controller.get().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        served = url == null ? null : shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        if (url != null) shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The device's part: the window hands the app its system bar insets.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 66, 0, 33)).build());
        ShadowLooper.idleMainLooper();
    }

    public Page() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public WebUiActivity activity() {
        return controller.get();
    }

    /** Posts one message to window.han as the page does. */
    public void post(String json) {
        try {
            Object han = shadowOf(web).getJavascriptInterface("han");
            han.getClass().getMethod("postMessage", String.class).invoke(han, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The messages the app sent to hanReceive since the last call. */
    public List<JSONObject> received() {
        List<JSONObject> out = new ArrayList<>();
        for (String s; (s = PageShadow.scripts.poll()) != null; ) {
            String m = PageShadow.received(s);
            if (m == null) continue;
            try {
                out.add(new JSONObject(m));
            } catch (Exception e) {
                throw new IllegalStateException(m, e);
            }
        }
        return out;
    }

    /** The last message of that cmd among those received since the last call, or null. */
    public JSONObject last(String cmd) {
        JSONObject found = null;
        for (JSONObject m : received()) if (cmd.equals(m.optString("cmd"))) found = m;
        return found;
    }

    /** Idles the main looper, while the app's worker threads run, until a message of that cmd comes
     *  (5 s at most); returns all that came meanwhile. */
    public List<JSONObject> await(String cmd) throws InterruptedException {
        List<JSONObject> got = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            got.addAll(received());
            for (JSONObject m : got) if (cmd.equals(m.optString("cmd"))) return got;
        }
        return got;
    }

    /** Saves settings as the page's Save does: config.save with that config JSON. */
    public void save(String config) {
        post("{\"cmd\":\"config.save\",\"config\":" + config + "}");
    }

    /** Posts one message, answers a permission request it makes, and awaits a message of that cmd. */
    public List<JSONObject> request(String json, String cmd) throws InterruptedException {
        received();
        post(json);
        answerPermissions();
        return await(cmd);
    }

    /** The first message of that cmd in the list, or null. */
    public static JSONObject find(List<JSONObject> got, String cmd) {
        for (JSONObject m : got) if (cmd.equals(m.optString("cmd"))) return m;
        return null;
    }

    /** The device's permission dialog: answers the app's last runtime permission request, once, with
     *  each permission as the device has it (Device.permit). */
    public void answerPermissions() {
        ShadowActivity.PermissionsRequest r = shadowOf(activity()).getLastRequestedPermission();
        if (r == null || r == answered) return;
        answered = r;
        Device.answer(activity(), r);
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Presses back; the page's hanBack answers with handled. */
    public void back(boolean handled) {
        activity().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(handled));
        ShadowLooper.idleMainLooper();
    }

    /** The page's getUserMedia for camera and microphone from that origin, as WebView hands it on. */
    public Media askMedia(String origin) {
        Media m = new Media(origin);
        shadowOf(web).getWebChromeClient().onPermissionRequest(m);
        ShadowLooper.idleMainLooper();
        return m;
    }

    /** A media permission request whose answer the page reads: granted resources, or denied. */
    public static final class Media extends PermissionRequest {
        private final Uri origin;
        public String[] granted;
        public boolean denied;

        Media(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }

        public boolean answered() { return denied || granted != null; }

        @Override public String toString() {
            return denied ? "denied" : granted == null ? "pending" : "granted " + Arrays.toString(granted);
        }
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
