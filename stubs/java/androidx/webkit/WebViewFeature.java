// Stand-in for androidx.webkit's WebViewFeature: only the members this app uses. The only feature
// known here is DOCUMENT_START_SCRIPT, which WebViewCompat provides; it reads as unsupported when
// the system property "webview.documentStartScript" is "false", so the app's WebView-update
// screen can be shown.
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return DOCUMENT_START_SCRIPT.equals(feature)
                && !"false".equals(System.getProperty("webview.documentStartScript"));
    }
}
