package xyz.prinefen.webui;

import android.util.Log;

import org.json.JSONObject;

/** 앱 쪽 사건을 로그에 남기고 웹에 `event` 로 넘긴다. */
final class SendStat {
    private static final String TAG = "SendStat";

    private SendStat() {
    }

    static void event(String kind, String text) {
        Log.i(TAG, kind + ": " + text);
        Bridge b = Bridge.get();
        if (b == null) return;
        try {
            b.send(new JSONObject().put("cmd", "event").put("kind", kind).put("text", text));
        } catch (Exception ignored) {
        }
    }
}
