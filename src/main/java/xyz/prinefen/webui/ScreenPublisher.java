package xyz.prinefen.webui;

import org.json.JSONObject;

/** 화면 송출 세션과 그 제어 채널. */
final class ScreenPublisher {
    private ScreenPublisher() {
    }

    static boolean sendControl(JSONObject msg) {
        return false;
    }

    static void stopNorav() {
    }
}
