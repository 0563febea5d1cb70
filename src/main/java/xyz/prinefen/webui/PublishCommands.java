package xyz.prinefen.webui;

import android.app.Activity;
import android.view.SurfaceView;

/** 카메라 송출 명령 (publish.*). */
public final class PublishCommands {
    private final Activity activity;
    private final Bridge bridge;
    private final ShellCommands shell;
    private final SurfaceView preview;

    public PublishCommands(Activity activity, Bridge bridge, ShellCommands shell, SurfaceView preview) {
        this.activity = activity;
        this.bridge = bridge;
        this.shell = shell;
        this.preview = preview;
    }

    public void setVisible(boolean visible) {
    }

    public void share() {
    }

    public void detach() {
    }
}
