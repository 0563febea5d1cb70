package xyz.prinefen.webui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.R;
import xyz.prinefen.webrtc.RegistrationService;

/**
 * 화면 송출 세션과 그 제어 채널.
 *
 * 세션: NativePublisher 의 Input 으로 VirtualDisplay 를 인코더 입력 surface 에 잇고(repeatFrames 는 켜진 채),
 * 설정 src_screen.audio 가 "app" 이면 기기 소리(DeviceAudio)를 마이크와 섞는다 ("mic" 마이크만, "none" 소리 없음).
 * 채널: MyApp.wsURL 로 WebSocket 하나 — 열리면 {cmd:"screen", id, pw, name, url, size, norav} 로 알리고,
 * 열려 있는 동안 sendControl 과 GPS(GpsService.screen)가 그리로 간다. 끊기면 세션이 도는 동안 5초 뒤 다시 붙는다.
 * norav 모드면 붙고 끊길 때 Norav.onScreen, 서버의 dump 는 Norav.onDump 로.
 */
final class ScreenPublisher implements NativePublisher.Input {
    private static final String TAG = "ScreenPublisher";
    private static final long PAUSE = 5000;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Consumer<JSONObject> gps = ScreenPublisher::sendControl;
    /** 도는 세션 — 메인 스레드에서만 바꾼다. */
    static volatile ScreenPublisher live;
    private final Context ctx;
    private final MediaProjection mp;
    final NativePublisher.Config c = new NativePublisher.Config();
    private String audio;
    String issue;                          // 기기 소리를 못 담은 사유 (DeviceAudio.issue)
    private NativePublisher pub;
    private boolean on;                    // 파이프라인이 열렸다
    private VirtualDisplay vd;
    private volatile WebSocketClient ws;
    private final Runnable tick = this::tick;

    private ScreenPublisher(Context ctx, MediaProjection mp) {
        this.ctx = ctx.getApplicationContext();
        this.mp = mp;
        try {
            JSONObject all = new WebConfig(MyApp.sp, ctx.getString(R.string.default_host)).load();
            JSONObject s = all.optJSONObject("src_screen");
            if (s == null) s = new JSONObject();
            int[] r = PublishCommands.config(all, s, c);
            if (r == null) return;
            // 지금 화면 방향으로 세운다
            boolean land = PublishCommands.landscape(ctx);
            int big = Math.max(r[0], r[1]), small = Math.min(r[0], r[1]);
            c.width = land ? big : small;
            c.height = land ? small : big;
            audio = s.optString("audio", "mic");
            c.mic = !audio.equals("none");
            if (c.mic && ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) c.error = "마이크 권한 없음";
        } catch (Exception e) {
            c.error = "설정을 읽을 수 없습니다 " + e.getMessage();
        }
    }

    /** 동의로 얻은 projection 으로 세션을 연다 (메인 — ScreenService 가 부른다). */
    static void start(Context ctx, MediaProjection mp) {
        ScreenPublisher p = new ScreenPublisher(ctx, mp);
        live = p;
        // 시스템이 캡처를 끝내면 세션도 끝낸다 (Android 14+ 는 createVirtualDisplay 전에 콜백이 있어야 한다).
        mp.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                p.end(null);
            }
        }, main);
        if (p.c.error != null) {
            p.end(p.c.error);
            return;
        }
        p.pub = new NativePublisher(ctx, p.c);
        new Thread(() -> {
            String e = p.pub.start(p);
            main.post(() -> p.started(e));
        }, "screen.start").start();
    }

    private void started(String err) {
        if (live != this) {   // 여는 사이 끝났다
            pub.stop();
            return;
        }
        if (err != null) {
            end(err);
            return;
        }
        on = true;
        connect();
        main.postDelayed(tick, 1000);
        ScreenCommands.state(null);
    }

    @Override public String open(VideoEncoder ve) {
        try {
            vd = mp.createVirtualDisplay(TAG, ve.sendW, ve.sendH, ctx.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ve.inputSurface, null, null);
        } catch (Exception e) {
            return "화면 캡처 실패 " + e.getMessage();
        }
        if (audio.equals("app") && (c.app = DeviceAudio.open(ctx, mp)) == null) issue = DeviceAudio.issue();
        return null;
    }

    @Override public void close() {
        if (vd != null) vd.release();
        vd = null;
    }

    /** 세션을 끝낸다 — 채널과 서비스도. */
    static void stop() {
        ScreenPublisher p = live;
        if (p != null) p.end(null);
    }

    /** norav 모드를 끝내고 그 세션도. */
    static void stopNorav() {
        MyApp.device_norav = false;
        stop();
    }

    /** 채널이 열려 있으면 보낸다 — 아니면 false. 어느 스레드에서 불러도 된다. */
    static boolean sendControl(JSONObject msg) {
        ScreenPublisher p = live;
        WebSocketClient w = p == null ? null : p.ws;
        if (w == null || !w.isOpen()) return false;
        w.send(msg.toString());
        return true;
    }

    // 세션·채널·서비스를 닫고 screen.state 로 알린다. error 는 멈춘 사유.
    private void end(String error) {
        if (live != this) return;
        live = null;
        main.removeCallbacks(tick);
        WebSocketClient w = ws;
        ws = null;
        if (w != null) {
            w.close();
            disconnected();
        }
        if (on) pub.stop();   // 여는 중이면 started 가 닫는다
        mp.stop();
        ScreenService.end();
        if (MyApp.device_norav) Norav.unbind();   // 저절로 끝나거나 못 열어도 norav 모드를 끝낸다
        ScreenCommands.state(error);
    }

    private void tick() {
        if (live != this) return;
        String err = pub.error();
        if (err != null) {
            end(err);
            return;
        }
        try {
            Bridge b = Bridge.get();
            if (b != null) b.send(pub.stat().put("cmd", "screen.stat"));
        } catch (JSONException ignored) {
        }
        main.postDelayed(tick, 1000);
    }

    // 제어 채널 — 소켓 콜백은 자기 스레드에서 오므로 메인으로 넘긴다.
    private void connect() {
        if (live != this || ws != null) return;
        WebSocketClient w = new WebSocketClient(MyApp.wsURL) {
            @Override public void onOpen(ServerHandshake h) {
                main.post(() -> opened(this));
            }

            @Override public void onMessage(String m) {
                main.post(() -> message(this, m));
            }

            @Override public void onClose(int code, String reason, boolean remote) {
                main.post(() -> closed(this));
            }

            @Override public void onError(Exception e) {
                MyApp.log(Log.WARN, TAG, "onError: " + e);
            }
        };
        if (MyApp.sslContext != null) w.setSocketFactory(MyApp.sslContext.getSocketFactory());
        ws = w;
        w.connect();
    }

    private void opened(WebSocketClient w) {
        if (w != ws) return;
        try {
            w.send(RegistrationService.hello("screen").put("url", c.url).put("size", c.width + "x" + c.height)
                    .put("norav", MyApp.device_norav).toString());
        } catch (Exception e) {
            MyApp.log(Log.WARN, TAG, "screen: " + e);
        }
        GpsService.screen = gps;
        if (MyApp.device_norav) Norav.onScreen(ctx, true);
    }

    private void message(WebSocketClient w, String m) {
        if (w != ws) return;
        MyApp.log(Log.INFO, TAG, "onMessage: " + m);
        try {
            JSONObject msg = new JSONObject(m);
            if (msg.optString("cmd").equals("dump")) Norav.onDump(msg);
        } catch (JSONException e) {
            MyApp.log(Log.WARN, TAG, "onMessage: " + e);
        }
    }

    private void closed(WebSocketClient w) {
        if (w != ws) return;
        ws = null;
        disconnected();
        main.postDelayed(this::connect, PAUSE);
    }

    private void disconnected() {
        if (GpsService.screen == gps) GpsService.screen = null;
        if (MyApp.device_norav) Norav.onScreen(ctx, false);
    }
}
