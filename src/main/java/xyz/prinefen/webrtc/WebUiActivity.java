/*
 * Hosts a web bundle from the app's assets in a WebView and connects native helpers to it through
 * a Bridge. onCreate builds the WebView, serves asset requests through a WebViewAssetLoader under
 * one fixed https origin, injects language and platform globals at document start, and stacks the
 * WebView over a hidden preview SurfaceView in a FrameLayout root. Window insets flow from native
 * code to the page, and tone changes flow from the page to native code, as bridge messages. Web
 * camera and microphone requests are checked against that origin, mapped to runtime permissions,
 * and held one at a time in webRequest until the permission result grants or denies them.
 */
package xyz.prinefen.webrtc;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webui.Bridge;
import xyz.prinefen.webui.PublishCommands;
import xyz.prinefen.webui.RemoteStart;
import xyz.prinefen.webui.RuntimePerms;
import xyz.prinefen.webui.ScreenCommands;
import xyz.prinefen.webui.ScreenService;
import xyz.prinefen.webui.ShellCommands;

// WebUI 셸 액티비티 — assets/web 의 번들을 WebView 로 띄우고, 셸 명령·화면공유·원격 시작을
// Bridge 로 웹에 붙인다. 웹→앱 사건(ui.tone 등)은 Bridge 핸들러로 받는다.
public class WebUiActivity extends AppCompatActivity {
    private static final String TAG = WebUiActivity.class.getSimpleName();
    /**
     * Virtual host served by the asset loader; it is also the only origin that gets the injected
     * start script and that can be granted media permissions.
     */
    private static final String origin = "https://appassets.androidplatform.net";
    private static final String start_url = origin + "/assets/web/index.html";
    private WebView web;
    private ViewGroup root;
    /**
     * Last system-bar plus display-cutout insets, in pixels; null until the first insets callback,
     * so sendInsets does nothing before then.
     */
    private Insets safe;
    private Bridge bridge;
    private ShellCommands shell;
    private ScreenCommands screen;
    private PublishCommands publish;
    // 다크 톤 색
    private static final int TONE_DARK = Color.rgb(11, 12, 14);
    // 밝은 톤 색
    private static final int TONE_LIGHT = Color.rgb(242, 243, 245);
    /**
     * webRequest holds the single web media request waiting for a runtime-permission answer,
     * webNeed the permissions launched for it, and webAt its start time, which the retry window in
     * onWebPermissionResult reads.
     */
    private ActivityResultLauncher<String[]> webPermission;
    private PermissionRequest webRequest;
    private String[] webNeed;
    private long webAt;

    // 현재 안전 영역 inset 을 dp 단위로 웹에 보낸다
    private void sendInsets() {
        if (safe == null || bridge == null) return;
        // Insets arrive in pixels and are sent in dp: a 72 px top inset at density 3.0 becomes
        // t=24.
        float d = getResources().getDisplayMetrics().density;
        try {
            bridge.send(new JSONObject().put("cmd", "insets")
                    .put("t", Math.round(safe.top / d))
                    .put("b", Math.round(safe.bottom / d))
                    .put("l", Math.round(safe.left / d))
                    .put("r", Math.round(safe.right / d)));
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        web = new WebView(this);
        // WebView 는 투명하게 두고 root 배경(TONE_DARK)이 첫 페인트 전까지 보이게 한다.
        web.setBackgroundColor(Color.TRANSPARENT);
        {
            WebSettings ws = web.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setMediaPlaybackRequiresUserGesture(false);  // 미디어 재생이 사용자 제스처 없이 시작되게
        }

        // Requests under the /assets/ path of the fixed origin are answered from the app's assets;
        // for any other URL the loader returns null and the WebView fetches it normally.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "onReceivedSslError: " + error.getUrl() + ", " + error.getPrimaryError());
                // 인증서 오류는 WebView 기본 처리(로드 취소)에 맡긴다.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 로드 완료 시점에 현재 inset 을 한 번 밀어넣는다
                sendInsets();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                WebUiActivity.this.onWebPermission(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clears the pending slot only if the canceled request is the one held, so a late
                // permission result cannot grant it.
                if (webRequest == request) webRequest = null;
            }
        });
        // Registered in onCreate, before the activity starts; the callback resolves whichever
        // request webRequest holds at that moment.
        webPermission = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onWebPermissionResult);
        // 페이지가 로드되기 전에 언어·플랫폼을 심는다.
        String lang = Locale.getDefault().getLanguage();
        // ok decides both whether the globals are injected and, at the end of onCreate, whether
        // the bundle is loaded at all or the update screen is shown.
        boolean ok = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        // JSONObject.quote turns the language code into a JS string literal, and the script runs
        // only for frames on the fixed origin.
        if (ok)
            WebViewCompat.addDocumentStartJavaScript(web,
                    "window.APP_LANG=" + JSONObject.quote(lang) + ";window.APP_PLATFORM='android';",
                    Collections.singleton(origin));
        else
            // 지원하지 않는 WebView 에서는 번들을 로드하지 않고 업데이트 안내 화면을 띄운다.
            Log.e(TAG, "DOCUMENT_START_SCRIPT not supported — WebView 업데이트 안내 화면");

        // The bridge is created before the helpers that take it, and all of them before any page
        // load.
        bridge = new Bridge(web);
        shell = new ShellCommands(this, bridge);
        screen = new ScreenCommands(this, bridge);
        RemoteStart.attach(bridge);
        // WebView 아래에 깔리는 미리보기 표면
        SurfaceView preview = new SurfaceView(this);
        preview.setVisibility(View.GONE);
        root = new FrameLayout(this);
        // 첫 렌더부터 톤과 맞춘다.
        root.setBackgroundColor(TONE_DARK);
        // The preview is added first so it sits under the WebView, whose transparent background
        // lets it show through.
        root.addView(preview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        publish = new PublishCommands(this, bridge, shell, preview);
        bridge.on("ui.tone", args -> {
            // optBoolean gives false when "light" is missing, so a bare ui.tone message selects
            // the dark tone.
            setTone(args.optBoolean("light"));
            return null;
        });
        // inset 은 여기서(네이티브) 읽고 웹으로 밀어넣는다.
        ViewCompat.setOnApplyWindowInsetsListener(web, (v, in) -> {
            // Returning CONSUMED stops these insets from padding the views, so the page itself
            // lays out around them from the values sent over the bridge.
            safe = in.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            sendInsets();
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // 뒤로 가기는 먼저 웹의 window.hanBack 에 묻고, 처리하지 않았을 때만 기본 동작으로 넘긴다.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // evaluateJavascript hands back the JSON-encoded result, so a handled back press
                // arrives as the string "true"; anything else, including a missing hanBack, falls
                // through.
                web.evaluateJavascript(
                        "typeof window.hanBack === 'function' ? !!window.hanBack() : false", result -> {
                    if ("true".equals(result)) return;
                    // This callback is disabled while re-dispatching so the next callback or the
                    // default finish runs instead of looping back here, then it is enabled again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                });
            }
        });
        if (ok) {
            web.loadUrl(start_url);
            Log.i(TAG, "load " + start_url + " lang " + lang);
            // Launch intents are handled only on the path that loads the bundle, never when the
            // update screen is shown.
            onStartIntent(getIntent());
        } else showWebViewUpdate();
    }

    /**
     * Handles the launch cases in priority order: screen-share extra, then USB attach action, then
     * remote start; an intent matching none is ignored. Called from onCreate and onNewIntent.
     */
    private void onStartIntent(Intent i) {
        if (i == null) return;
        // 화면공유 요청
        if ("screen.share".equals(i.getStringExtra("webui.action"))) {
            i.removeExtra("webui.action");  // 같은 인텐트로 다시 처리되지 않게
            ScreenService.share(this);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) {
            UsbDevice device = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            Log.i(TAG, "usb attached: " + MyApp.toString(device));
            MyApp.putDevice(device);
            // 권한이 있으면 여기서 probe 를 요청한다.
            if (MyApp.self != null && MyApp.self.hasUsbPermission())
                MyApp.self.requestUsbPermission(MyApp.PermissionPurpose.PROBE);
            // 웹이 꽂힌 장치를 새로 읽어 가도록 바뀜을 알린다
            ShellCommands.usbChanged();
        // 원격 시작이면 잠금 화면 위로도 띄우고 잠금 해제를 요청한다.
        } else if ("remote".equals(i.getStringExtra("webui.start"))) {
            MyApp.enableShowWhenLocked(this);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // The keyguard is asked to dismiss only while it is locked; null means no callback for
            // the outcome.
            if (km != null && km.isKeyguardLocked())
                km.requestDismissKeyguard(this, null);
        }
    }

    // 화면이 보일 때마다 대기 중인 원격 시작을 웹에 넘긴다.
    @Override
    protected void onResume() {
        super.onResume();
        RemoteStart.deliver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Publishing is told the activity is visible between onStart and onStop.
        publish.setVisible(true);
    }

    @Override
    protected void onStop() {
        // setVisible(false) runs before super.onStop, while the activity is still in its started
        // state.
        publish.setVisible(false);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  // 이후 Activity.getIntent() 가 최신 것을 돌려주게
        onStartIntent(intent);
        // "share" is a different value from "screen.share"; since onStartIntent removes the
        // "screen.share" extra, this check never sees that one.
        if ("share".equals(intent.getStringExtra("webui.action"))) publish.share();
    }

    @Override
    protected void onDestroy() {
        // A still-pending web request is denied so the page is not left waiting on a destroyed
        // activity.
        if (webRequest != null) {
            webRequest.deny();
            webRequest = null;
        }
        // Helpers are detached before bridge.detach and web.destroy, since each was built on the
        // bridge.
        publish.detach();
        screen.detach();
        RemoteStart.detach(bridge);
        shell.detach();
        bridge.detach();
        web.destroy();
        super.onDestroy();
    }

    // WebView 업데이트 안내 — 번들과 무관한 네이티브 화면이다.
    private void showWebViewUpdate() {
        // Sizes are in dp converted to px: at density 2.0 the 32 dp padding is 64 px and the 24 dp
        // button margin 48 px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(TONE_DARK);
        box.setClickable(true);  // 터치를 삼켜 밑 레이어에 새지 않게
        int pad = Math.round(32 * d);
        box.setPadding(pad, pad, pad, pad);
        TextView msg = new TextView(this);
        msg.setText(R.string.webview_update_needed);
        msg.setTextColor(Color.WHITE);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        msg.setGravity(Gravity.CENTER);
        box.addView(msg);
        Button go = new Button(this);
        go.setText(R.string.webview_update);
        go.setOnClickListener(v -> {
            try {
                // Tries the store app's listing first; if no app handles that URI it falls back to
                // the web listing, and if that fails too it only logs.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.webview")));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                } catch (ActivityNotFoundException e2) {
                    Log.w(TAG, "WebView 업데이트 페이지를 열 수 없음: " + e2);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(24 * d);
        box.addView(go, lp);
        // Laid over the root, which still holds the hidden preview and the WebView that never
        // loaded a page.
        root.addView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // 화면 톤 지정 — root 배경 + 상태/내비바 색 + 아이콘 밝기를 한 번에 잡는다 (ui.tone).
    private void setTone(boolean light) {
        int c = light ? TONE_LIGHT : TONE_DARK;
        root.setBackgroundColor(c);
        // Android 15(SDK 35)부터 바 색 지정이 무시된다 — API 34↓ 에서만 직접 칠한다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(c);
            getWindow().setNavigationBarColor(c);
        }
        // light=true asks for dark status and navigation icons so they stay readable on
        // TONE_LIGHT; false gives light icons on TONE_DARK.
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), root);
        ic.setAppearanceLightStatusBars(light);
        ic.setAppearanceLightNavigationBars(light);
    }

    private void onWebPermission(PermissionRequest request) {
        Uri o = request.getOrigin();
        // Compares scheme and host only, so a request from any port or path on the fixed host
        // passes.
        if (o == null || !origin.equals(o.getScheme() + "://" + o.getHost())) {
            Log.w(TAG, "web permission denied — origin " + o);
            request.deny();
            return;
        }
        // Only one request is held at a time; a second one arriving while the first waits is
        // denied at once.
        if (webRequest != null) {
            request.deny();
            return;
        }
        List<String> need = new ArrayList<>();
        // Only video and audio capture map to a permission; other resources add nothing here and
        // are later left out of the grant.
        for (String r : request.getResources()) {
            String p = permissionOf(r);
            if (p != null && ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        // need is passed to RuntimePerms.addExtras together with whether audio capture was
        // requested, before it is copied into webNeed.
        RuntimePerms.addExtras(this, need,
                Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        webRequest = request;
        webNeed = need.toArray(new String[0]);
        webAt = SystemClock.elapsedRealtime();
        // With nothing to ask, a non-empty placeholder map skips the retry branch so the request
        // is resolved at once from the permissions already held.
        if (need.isEmpty()) onWebPermissionResult(Collections.singletonMap("", true));
        else webPermission.launch(webNeed);
    }

    private void onWebPermissionResult(Map<String, Boolean> result) {
        PermissionRequest request = webRequest;
        if (request == null) return;
        // An empty result within 8000 ms of the request is retried after 500 ms, and only if the
        // same request is still pending: an empty result at 3 s relaunches, one at 9 s resolves
        // from current state.
        if (result.isEmpty() && SystemClock.elapsedRealtime() - webAt < 8000) {
            // 결과가 비어 오면 요청 후 잠시 동안은 거부하지 않고 다시 요청한다.
            web.postDelayed(() -> {
                if (webRequest == request) webPermission.launch(webNeed);
            }, 500);
            return;
        }
        // Cleared before granting or denying so a new web request can be accepted afterwards.
        webRequest = null;
        List<String> ok = new ArrayList<>();
        // Grants only resources whose permission is now held: camera allowed and microphone
        // refused grants video capture alone; none held denies the whole request.
        for (String r : request.getResources()) {
            String p = permissionOf(r);
            if (p != null && ContextCompat.checkSelfPermission(this, p)
                    == PackageManager.PERMISSION_GRANTED) ok.add(r);
        }
        Log.i(TAG, "web permission " + ok + " / " + request.getResources().length);
        if (ok.isEmpty()) request.deny();
        else request.grant(ok.toArray(new String[0]));
    }

    private static String permissionOf(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
            return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
            return Manifest.permission.RECORD_AUDIO;
        return null;
    }
}
