/*
 * Keeps one WebSocket to MyApp.wsURL open while the service lives, and reconnects after drops.
 * onCreate enters the foreground and calls connect. Socket callbacks are posted to the main
 * looper, where opened, message and closed first check that their client is still the current ws,
 * so events from a replaced or closed socket are dropped. Opening sends a register hello and
 * publishes the connection state through the static status/text fields and MyApp.notify. A "start"
 * message is handed to Norav or RemoteStart, and "logout" sets a flag and turns keep_connection
 * off. Closing schedules connect again after PAUSE unless logout was seen.
 */
package xyz.prinefen.webrtc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webui.Norav;
import xyz.prinefen.webui.RemoteStart;

/** 연결 유지 — 서버 /publish 에 WebSocket 하나를 붙들고 있는 포그라운드 서비스. */
public class RegistrationService extends Service {
    private static final String TAG = RegistrationService.class.getSimpleName();
    /**
     * Points to the running instance: set in onCreate and cleared in onDestroy. connect compares
     * it with this, so a delayed retry left behind by a destroyed instance does nothing.
     */
    public static RegistrationService self;
    /**
     * Becomes server_connected in opened, and server_disconnected in onCreate, closed and
     * onDestroy; it is passed to MyApp.notify together with text.
     */
    public static String status = "server_disconnected";
    public static String text = "";
    /** 끊긴 뒤 다시 붙기까지 쉬는 시간(ms). */
    private static final long PAUSE = 5000;
    // 소켓 콜백은 자기 스레드에서 오므로 모두 메인으로 넘겨 처리한다.
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The current client, or null when none is open or pending. Every callback is compared against
     * it.
     */
    private WebSocketClient ws;
    /**
     * Set by a logout message; closed then skips notify and reconnect, and onDestroy detaches the
     * notification instead of removing it.
     */
    private boolean logout;

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        status = "server_disconnected";
        text = MyApp.host;
        MyApp.startForeground(this);
        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, and onCreate then connects again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        self = null;
        // Drops queued callbacks and any pending delayed connect so nothing runs on the destroyed
        // instance.
        main.removeCallbacksAndMessages(null);
        WebSocketClient c = ws;
        // Cleared before close so the resulting onClose finds c != ws and closed() neither
        // notifies nor schedules a retry.
        ws = null;
        if (c != null) c.close();
        status = "server_disconnected";
        // 로그아웃 알림은 서비스가 끝나도 남긴다.
        stopForeground(logout ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        // Skips when this instance is no longer current, a socket already exists, or
        // keep_connection is off; this ends the retry loop.
        if (self != this || ws != null || !MyApp.keep_connection) return;
        MyApp.log(Log.INFO, TAG, "connect " + MyApp.wsURL);
        WebSocketClient c = new WebSocketClient(MyApp.wsURL) {
            @Override
            public void onOpen(ServerHandshake h) {
                main.post(() -> opened(this));
            }

            @Override
            public void onMessage(String m) {
                main.post(() -> message(this, m));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                main.post(() -> closed(this, code + " " + reason));
            }

            @Override
            public void onError(Exception e) {
                MyApp.log(Log.WARN, TAG, "onError: " + e);
            }
        };
        // When MyApp holds an SSL context, its socket factory is used for this connection.
        if (MyApp.sslContext != null) c.setSocketFactory(MyApp.sslContext.getSocketFactory());
        // Assigned before connect so callbacks from this client match ws.
        ws = c;
        c.connect();
    }

    /** 서버에 이 기기를 알리는 첫 메시지 — pw 는 웹의 web.pw 해시, 없으면 레거시 pw. */
    public static JSONObject hello(String cmd) throws JSONException {
        String pw = MyApp.sp.getString("web.pw", "");
        return new JSONObject().put("cmd", cmd).put("id", MyApp.phone)
                .put("pw", pw.isEmpty() ? MyApp.pw : pw).put("name", MyApp.name);
    }

    private void opened(WebSocketClient c) {
        if (c != ws) return;
        try {
            // A failed send is only logged; status still becomes server_connected.
            c.send(hello("register").put("version", MyApp.version).put("device", "android").toString());
        } catch (Exception e) {
            MyApp.log(Log.WARN, TAG, "register: " + e);
        }
        status = "server_connected";
        text = MyApp.host;
        MyApp.notify(status, text);
    }

    private void message(WebSocketClient c, String m) {
        if (c != ws) return;
        MyApp.log(Log.INFO, TAG, "onMessage: " + m);
        try {
            JSONObject msg = new JSONObject(m);
            // optString yields "" when cmd is missing, so such messages and unknown commands do
            // nothing.
            switch (msg.optString("cmd")) {
                case "start":
                    if (msg.optBoolean("norav")) Norav.bind(this);
                    else RemoteStart.start(this, msg);
                    break;
                case "logout":
                    // keep connection 을 끄면 MyApp 이 서비스를 멈춘다.
                    logout = true;
                    MyApp.notify("logout", MyApp.host);
                    MyApp.putBoolean(getString(R.string.pref_keep_connection_key), false);
                    break;
            }
        } catch (Exception e) {
            MyApp.log(Log.WARN, TAG, "onMessage: " + e);
        }
    }

    private void closed(WebSocketClient c, String reason) {
        if (c != ws) return;
        ws = null;
        status = "server_disconnected";
        // Example: code 1006 with an empty reason gives "1006 ", which trim turns into "host
        // (1006)".
        text = MyApp.host + " (" + reason.trim() + ")";
        // After logout the logout notification is left in place and no reconnect is scheduled.
        if (logout) return;
        MyApp.notify(status, text);
        // keep connection 이 켜져 있는 동안만 잠시 뒤 다시 붙는다.
        main.postDelayed(this::connect, PAUSE);
    }
}
