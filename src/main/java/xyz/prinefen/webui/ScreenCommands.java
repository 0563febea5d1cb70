package xyz.prinefen.webui;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/** 화면 공유 명령 (screen.*). screen.state·screen.stat 은 살아 있는 웹으로 간다 — 시작 인텐트나 norav 로 시작해도. */
public final class ScreenCommands {
    private static final String[] CMDS = {"screen.start", "screen.stop"};
    private final Bridge bridge;

    public ScreenCommands(Activity activity, Bridge bridge) {
        this.bridge = bridge;
        bridge.on("screen.start", m -> {
            ScreenService.share(activity);   // 답은 screen.state
            return null;
        });
        bridge.on("screen.stop", m -> {
            ScreenService.stop();
            return new JSONObject().put("ok", true);
        });
    }

    public void detach() {
        for (String c : CMDS) bridge.off(c);
    }

    /** screen.state {on, url, size[, audio: 기기 소리를 못 담은 사유][, error: 멈춘·못 연 사유]} */
    static void state(String error) {
        Bridge b = Bridge.get();
        if (b == null) return;
        ScreenPublisher p = ScreenPublisher.live;
        try {
            JSONObject s = new JSONObject().put("cmd", "screen.state").put("on", p != null);
            if (p != null) s.put("url", p.c.url).put("size", p.c.width + "x" + p.c.height).putOpt("audio", p.issue);
            b.send(s.putOpt("error", error));
        } catch (JSONException ignored) {
        }
    }
}
