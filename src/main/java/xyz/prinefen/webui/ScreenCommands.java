package xyz.prinefen.webui;

import android.app.Activity;

/** 화면 공유 명령 (screen.*). */
public final class ScreenCommands {
    private final Activity activity;
    private final Bridge bridge;

    public ScreenCommands(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public void detach() {
    }
}
