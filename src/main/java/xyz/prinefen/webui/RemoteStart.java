package xyz.prinefen.webui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.WebUiActivity;

/** 서버가 보낸 원격 시작 — 대기시켜 두었다가 웹이 보일 때 한 번 `remote.start` 로 넘긴다. */
public final class RemoteStart {
    private static final String TAG = "RemoteStart";
    private static Bridge bridge;
    private static JSONObject pending;

    private RemoteStart() {
    }

    public static synchronized void attach(Bridge b) {
        bridge = b;
    }

    public static synchronized void detach(Bridge b) {
        if (bridge == b) bridge = null;
    }

    /** 서버의 start — 설정의 srv.remote 가 false 면 거절한다. */
    public static void start(Context ctx, JSONObject msg) {
        if (!MyApp.sp.getBoolean("web.srv.remote", true)) {
            MyApp.log(Log.INFO, TAG, "remote start refused by srv.remote");
            return;
        }
        synchronized (RemoteStart.class) {
            pending = msg;
        }
        ctx.startActivity(new Intent(ctx, WebUiActivity.class)
                .putExtra("webui.start", "remote")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        deliver();
    }

    /** 대기 중인 원격 시작을 붙어 있는 웹에 한 번 넘긴다. */
    public static synchronized void deliver() {
        if (pending == null || bridge == null) return;
        try {
            bridge.send(pending.put("cmd", "remote.start"));
        } catch (Exception e) {
            Log.w(TAG, "deliver: " + e);
        }
        pending = null;
    }

    /** norav 모드로 화면 공유를 시작한다. */
    public static void norav(Context ctx) {
        MyApp.device_norav = true;
        ScreenService.share(ctx);
    }
}
