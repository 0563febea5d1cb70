// Stand-in for androidx.webkit's WebViewCompat: only the member this app calls. The host has no
// document-start script hook, so the script runs once right away with evaluateJavascript; origins
// are not checked.
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        webView.evaluateJavascript(script, null);
    }
}
