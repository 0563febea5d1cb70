// Host stand-in: Robolectric's WebView runs no JavaScript, so this shadow keeps every script the
// app evaluates, in order, for the console driver and the tests to read as the page would.
package xyz.prinefen.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();
    private static final String RECEIVE = "window.hanReceive && hanReceive(";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The message of a hanReceive call, or null for any other script. */
    public static String received(String script) {
        return script.startsWith(RECEIVE) ? script.substring(RECEIVE.length(), script.length() - 1) : null;
    }
}
