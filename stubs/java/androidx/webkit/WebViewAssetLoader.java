// Stand-in for androidx.webkit's WebViewAssetLoader: only the members this app calls. It serves
// https://appassets.androidplatform.net/<prefix><path> from the path handler registered for
// <prefix>; AssetsPathHandler reads <path> from the app's assets.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String DOMAIN = "appassets.androidplatform.net";

    public interface PathHandler {
        // Returns the response for a path below the handler's prefix, or null to let WebView load
        // the URL itself.
        WebResourceResponse handle(String path);
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (url == null || !"https".equals(url.getScheme()) || !DOMAIN.equals(url.getAuthority())) {
            return null;
        }
        String path = url.getPath();
        if (path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> e : handlers.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return e.getValue().handle(path.substring(e.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        // The prefix is a path such as "/assets/": it starts and ends with '/'.
        public Builder addPathHandler(String path, PathHandler handler) {
            if (path.isEmpty() || path.charAt(0) != '/' || !path.endsWith("/")) {
                throw new IllegalArgumentException("path must start and end with '/': " + path);
            }
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(new LinkedHashMap<>(handlers));
        }
    }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            // A ".." segment could leave the assets folder, so it is treated as not found.
            if (("/" + path + "/").contains("/../")) {
                return notFound();
            }
            InputStream in;
            try {
                in = context.getAssets().open(path);
            } catch (IOException e) {
                return notFound();
            }
            return new WebResourceResponse(mimeType(path), "utf-8", in);
        }

        private static WebResourceResponse notFound() {
            return new WebResourceResponse(null, null, 404, "Not Found", null, null);
        }

        private static String mimeType(String path) {
            String guess = URLConnection.guessContentTypeFromName(path);
            return guess != null ? guess : path.endsWith(".js") ? "text/javascript" : "application/octet-stream";
        }
    }
}
