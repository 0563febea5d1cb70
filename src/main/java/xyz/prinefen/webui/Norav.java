/*
 * Carries the norav feature's side effects. Dumps are stored on WsClient and the main service is
 * notified, outgoing messages go over ScreenPublisher's control channel, and connection state
 * appears in a small overlay window. bind only delegates to RemoteStart.norav; unbind clears the
 * dump, stops the channel and removes the overlay. Overlay changes are posted to the main looper,
 * so the window is added, relabeled and removed on the UI thread.
 */
package xyz.prinefen.webui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;

import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.R;
import xyz.prinefen.webrtc.WebRTCService;
import xyz.prinefen.webrtc.WsClient;

/**
 * norav 기능 — RemoteStart.norav 로 활성화한다. 서버로 보내는 메시지는
 * ScreenPublisher 채널로 흘려보내고, 덤프는 메인 서비스(WebRTCService.send)로
 * 넘긴다. 상태는 화면 위 오버레이 글자로 표시.
 */
public final class Norav {
    private static final String TAG = "Norav";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Touched only from runnables posted to main; null means no overlay window is attached.
     */
    private static TextView overlay;

    private Norav() {
    }

    /** RemoteStart.norav 로 활성화한다. */
    public static void bind(Context ctx) {
        RemoteStart.norav(ctx);
    }

    /** 덤프를 비우고 ScreenPublisher 채널 정리, 상태 창 지움(main). */
    public static void unbind() {
        WsClient.msg_norav_dump = null;
        ScreenPublisher.stopNorav();
        main.post(Norav::removeOverlay);
    }

    /** 덤프를 WsClient 에 두고 메인 서비스에 알린다. */
    static void onDump(JSONObject msg) {
        WsClient.msg_norav_dump = msg;
        // The dump is stored before the message is sent, so it is already in WsClient when the
        // service handles the notice.
        WebRTCService.send(Message.obtain(null, 0));
    }

    /** ScreenPublisher 채널로 보낸다 — false 면 보내지 못함. */
    public static boolean sendToServer(JSONObject msg) {
        return ScreenPublisher.sendControl(msg);
    }

    /** connected 면 상태 창 표시, 아니면 서버 끊김 문구로 교체. */
    static void onScreen(Context ctx, boolean connected) {
        main.post(() -> {
            if (connected) {
                showOverlay(ctx.getApplicationContext());
            } else if (overlay != null) {
                overlay.setText(ctx.getString(R.string.status_server_disconnected));
            }
        });
    }

    /** 상태 창 — WindowManager 오버레이 창. */
    private static void showOverlay(Context ctx) {
        String text = ctx.getString(R.string.status_publish);
        // With a watcher selected, its name replaces the default text, which stays as the fallback
        // when the entry has no name.
        if (MyApp.select_watcher) {
            text = MyApp.get_watcher(ctx.getString(R.string.last_selected_watcher))
                    .optString("name", text);
        }
        // An existing overlay is only relabeled, so repeated connects do not add a second window.
        if (overlay != null) {
            overlay.setText(text);
            return;
        }
        // Without the draw-over-apps permission no window is attempted; the next connect checks
        // again.
        if (!Settings.canDrawOverlays(ctx)) {
            Log.i(TAG, "overlay permission 없음 — 상태 글자 생략");
            return;
        }
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources()
                .getDimension(R.dimen.norav_text_size));
        tv.setTextColor(Color.YELLOW);
        tv.setBackgroundColor(ctx.getColor(R.color.black_overlay));
        tv.setPadding(10, 0, 10, 0);
        tv.setText(text);
        // Not focusable and not touchable, so input goes through to whatever is below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.RGBA_8888);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.END;
        try {
            ctx.getSystemService(WindowManager.class).addView(tv, params);
            // overlay is set only after addView succeeds, so a failed add is tried again on the
            // next connect.
            overlay = tv;
        } catch (Exception e) {
            Log.w(TAG, "overlay: " + e);
        }
    }

    private static void removeOverlay() {
        if (overlay == null) return;
        try {
            overlay.getContext().getSystemService(WindowManager.class).removeView(overlay);
        } catch (Exception e) {
            Log.w(TAG, "overlay remove: " + e);
        }
        // Cleared even when removeView throws, so a later connect creates a fresh window.
        overlay = null;
    }

}
