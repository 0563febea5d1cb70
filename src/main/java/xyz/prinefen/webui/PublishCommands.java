/*
 * Registers the publish.* handlers on the bridge and runs the camera publishing lifecycle.
 * publish.start builds a Config from stored settings and requests any missing permissions. begin
 * then opens a NativePublisher on a worker thread, and started adopts it on the main thread. pub,
 * starting, stopAsked and detached are main-thread state that block double starts and catch a stop
 * arriving while the pipeline is still opening. While pub is set, tick runs every second to send
 * stats or stop on error. setVisible and sync tie the preview and background publishing to whether
 * the activity is shown.
 */
package xyz.prinefen.webui;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.R;

/**
 * 카메라 송출 명령 (publish.*) — 저장된 설정으로 NativePublisher 를 돌리고 publish.state 와
 * 1초마다 publish.stat 을 웹에 보낸다. 오류(NativePublisher.error)도 그 1초 틱에서 보고 멈춘다.
 * 미리보기는 화면이 보일 때만; 안 보이는 동안은 bgCamera 면 CameraService 로 계속 송출하고, 아니면 멈춘다.
 */
public final class PublishCommands implements SurfaceHolder.Callback {
    private static final String TAG = "PublishCommands";
    /**
     * Exactly the handlers the constructor registers, so detach can unregister all of them.
     */
    private static final String[] CMDS = {"publish.start", "publish.stop", "publish.torch", "publish.zoom", "publish.mute"};
    /**
     * Notification id handed to CameraService.start when publishing continues in the background.
     */
    private static final int NOTICE_ID = 402;
    private final Activity activity;
    private final Bridge bridge;
    private final ShellCommands shell;
    private final SurfaceView preview;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ActivityResultLauncher<String[]> perms;
    /**
     * Cleared by begin; the permission callback hands it to begin, which ignores null.
     */
    private NativePublisher.Config pending;   // 권한 답을 기다리는 시작
    private NativePublisher pub;              // 송출 중 — 메인 스레드에서만 바꾼다
    /**
     * starting runs from begin until started; stopAsked records a stop in that window; visible
     * mirrors setVisible; detached is set once by detach.
     */
    private boolean starting, stopAsked, visible, detached;
    /**
     * One Runnable instance, so removeCallbacks(tick) in stop cancels the exact pending tick.
     */
    private final Runnable tick = this::tick;

    public PublishCommands(Activity activity, Bridge bridge, ShellCommands shell, SurfaceView preview) {
        this.activity = activity;
        this.bridge = bridge;
        this.shell = shell;
        this.preview = preview;
        // onCreate 안에서 만들어지므로 여기서 등록해도 된다 (launcher 는 시작 전에 등록해야 한다).
        perms = ((ComponentActivity) activity).registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), r -> begin(pending));
        // Surface callbacks carry preview surfaces; detach removes this registration.
        preview.getHolder().addCallback(this);
        bridge.on("publish.start", m -> {
            // starting covers the window where the worker is opening and pub is still null.
            if (pub != null || starting) return answer("이미 송출 중");
            NativePublisher.Config c = config();
            if (c.error != null) return answer(c.error);
            List<String> need = new ArrayList<>();
            if (!granted(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
            if (c.mic && !granted(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
            RuntimePerms.addExtras(activity, need, c.mic);
            // 답(begin)이 publish.start 응답을 보낸다
            if (need.isEmpty()) begin(c);
            else { pending = c; perms.launch(need.toArray(new String[0])); }
            return null;
        });
        bridge.on("publish.stop", m -> {
            stop(null);
            return new JSONObject().put("ok", true);
        });
        // Replies ok false when nothing is publishing; zoom defaults to factor 1.
        bridge.on("publish.torch", m -> new JSONObject().put("ok", pub != null && pub.setTorch(m.optBoolean("on"))));
        bridge.on("publish.zoom", m ->
                new JSONObject().put("ok", pub != null && pub.setZoom((float) m.optDouble("factor", 1))));
        bridge.on("publish.mute", m -> {
            // Kept in MyApp.mic_muted so the next start picks it up; NativePublisher.open copies
            // it into the audio encoder.
            MyApp.mic_muted = m.optBoolean("muted");
            if (pub != null) pub.mute(MyApp.mic_muted);
            return new JSONObject().put("ok", true).put("muted", MyApp.mic_muted);
        });
    }

    private boolean granted(String p) {
        return activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    private static JSONObject answer(String error) throws JSONException {
        JSONObject a = new JSONObject().put("ok", error == null);
        // answer(null) gives {ok:true}; answer("x") gives {ok:false, error:"x"}.
        return error == null ? a : a.put("error", error);
    }

    // 저장된 설정 → 송출 설정. 못 쓰는 설정이면 c.error 에 사유.
    private NativePublisher.Config config() throws Exception {
        JSONObject all = shell.config.load();
        NativePublisher.Config c = new NativePublisher.Config();
        String src = all.optString("src", "back");
        // USB 는 src 값이 아니라 useUsb + 꽂힌 UVC 장치로 고른다 (레거시 "USB Device" 는 back 으로 읽힌다)
        c.usb = MyApp.usb_device_enabled && UvcCapture.available();
        // Without USB, only back and front are accepted; with USB enabled and a device present,
        // any src passes.
        if (!c.usb && !src.equals("back") && !src.equals("front")) {
            c.error = "카메라 소스가 아닙니다: " + src;
            return c;
        }
        c.front = !c.usb && src.equals("front");
        // Reads src_usb, src_back or src_front; a missing block means every value falls back to
        // its default.
        JSONObject s = all.optJSONObject("src_" + (c.usb ? "usb" : src));
        if (s == null) s = new JSONObject();
        // null means the shared part already set c.error; c is returned so the caller reports it.
        int[] r = config(all, s, c);
        if (r == null) return c;
        int w = r[0], h = r[1];
        int big = Math.max(w, h), small = Math.min(w, h);
        // orient: l 가로, p 세로, 그 밖(fit)은 지금 화면 방향. USB 카메라는 설정 크기 그대로.
        String orient = s.optString("orient", "fit");
        // && binds tighter: landscape when orient is "l", or when it is not "p" and the screen is
        // landscape.
        boolean land = orient.equals("l") || !orient.equals("p") && landscape(activity);
        // Example, res 720x1280 in portrait: big 1280 and small 720, so the camera is asked for
        // 1280x720 and the output is 720x1280. USB keeps 720x1280 for both.
        c.capW = c.usb ? w : big;
        c.capH = c.usb ? h : small;
        c.width = c.usb ? w : land ? big : small;
        c.height = c.usb ? h : land ? small : big;
        // getRotation returns 0 to 3, giving 0, 90, 180 or 270.
        c.display = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        c.mic = s.optBoolean("mic", true);
        c.bg = all.optBoolean("bgCamera");
        return c;
    }

    /** 카메라·화면이 같이 쓰는 몫 — s(src_<x>)의 fps·kbps(srv.maxKbps 까지)·akbps·codec, 전송 방식과 주소.
     *  res 를 {w, h} 로 돌려준다; 못 쓰는 설정이면 c.error 에 사유를 두고 null. */
    static int[] config(JSONObject all, JSONObject s, NativePublisher.Config c) {
        JSONObject srv = all.optJSONObject("srv");
        if (srv == null) srv = new JSONObject();
        String res = s.optString("res", "1280x720");
        // matches() needs the whole string: "1280x720" passes, while "1280x720p" is rejected.
        Matcher r = Pattern.compile("(\\d+)x(\\d+)").matcher(res);
        if (!r.matches()) {
            c.error = "해상도 형식 오류 " + res;
            return null;
        }
        c.fps = s.optInt("fps", 30);
        c.kbps = s.optInt("kbps", 2500);
        // A missing or zero maxKbps means no cap; kbps 4000 with maxKbps 3000 becomes 3000.
        if (srv.optInt("maxKbps") > 0) c.kbps = Math.min(c.kbps, srv.optInt("maxKbps"));
        c.akbps = s.optInt("akbps", 64);
        c.codec = s.optString("codec", "H.264");
        // Any codec name containing "265", such as "H.265", selects HEVC.
        c.hevc = c.codec.contains("265");
        c.method = all.optString("method", "webrtc");
        // srt maps to mpegts and rtmp to flv; every other method is used as its own format name.
        c.format = c.method.equals("srt") ? "mpegts" : c.method.equals("rtmp") ? "flv" : c.method;
        c.url = ingest(c.method, all.optString("server"), srv.optString("mport"), srv.optString("jport"),
                all.optInt("srtLat"), all.optString("id"));
        // ingest returns null only for a method it does not know.
        if (c.url == null) c.error = "지원하지 않는 전송 방식 " + c.method;
        return c.url == null ? null : new int[]{Integer.parseInt(r.group(1)), Integer.parseInt(r.group(2))};
    }

    static boolean landscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 송출 주소 (README "Ingest URL"). server 는 host[:port]; 모르는 method 는 null. */
    static String ingest(String method, String server, String mport, String jport, int srtLatMs, String id) {
        // The last colon splits off the port: "h:8443" gives host h and port 8443, and with no
        // colon the port is 443.
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        String sport = colon < 0 ? "443" : server.substring(colon + 1);
        String key = Uri.encode(id);
        switch (method) {
            // Latency is given in ms and multiplied by 1000, so 120 becomes latency=120000; 0 or a
            // missing srtLat adds nothing.
            case "srt": return "srt://" + host + ":" + or(mport, "9000") + "?streamid=publish:" + key
                    + (srtLatMs > 0 ? "&latency=" + srtLatMs * 1000 : "");
            case "rtmp": return "rtmp://" + host + ":" + or(mport, "1935") + "/live/" + key;
            case "rtsp": return "rtsp://" + host + ":" + or(mport, "8554") + "/live/" + key;
            // whip and webrtc use jport when set, otherwise the server's own port.
            case "whip": return "https://" + host + ":" + or(jport, sport) + "/whip/" + key;
            case "webrtc": return "wss://" + host + ":" + or(jport, sport) + "/webrtc/" + key;
            default: return null;
        }
    }

    private static String or(String v, String def) {
        // Only an empty string is replaced, and optString returns "" for missing keys.
        return v.isEmpty() ? def : v;
    }

    // 권한을 확인하고 워커에서 파이프라인을 연다 (카메라 열기를 기다리므로 메인 스레드가 아니다).
    private void begin(NativePublisher.Config c) {
        if (c == null) return;
        pending = null;
        // Checked again because the user may have refused. The error goes through started so the
        // web still gets its publish.start reply.
        String err = !granted(Manifest.permission.CAMERA) ? "카메라 권한 없음"
                : c.mic && !granted(Manifest.permission.RECORD_AUDIO) ? "마이크 권한 없음" : null;
        if (err != null) {
            started(null, err);
            return;
        }
        // Set before the thread starts, so a second publish.start is refused and a stop is
        // remembered.
        starting = true;
        stopAsked = false;
        NativePublisher p = new NativePublisher(activity, c);
        new Thread(() -> {
            String e = p.start(null);
            // The result is posted back so pub and the flags only change on the main thread.
            main.post(() -> started(p, e));
        }, "publish.start").start();
    }

    private void started(NativePublisher p, String err) {
        starting = false;
        // A stop or detach during opening closes a pipeline that opened successfully and reports
        // it as stopped.
        if (err == null && (stopAsked || detached)) {
            p.stop();
            err = "중지됨";
        }
        try {
            // The one place the publish.start reply is sent, for permission errors and worker
            // results alike.
            bridge.send(answer(err).put("cmd", "publish.start"));
        } catch (JSONException ignored) {
        }
        if (err != null) {
            Log.w(TAG, "start: " + err);
            // pub is still null here, so publish.state carries on false with the error.
            state(err);
            return;
        }
        pub = p;
        MyApp.play(MyApp.sampleId_start);
        if (gpsOnPublish()) GpsService.start(activity);
        main.postDelayed(tick, 1000);
        state(null);
        sync();
        // If the activity was hidden while opening, the background decision is made now.
        if (!visible) background();
    }

    /** 송출을 멈추고 알린다. error 는 멈춘 사유(사용자가 멈추면 null). */
    private void stop(String error) {
        // While opening, only stopAsked is set and pub is null; started then stops the new
        // pipeline.
        if (starting) stopAsked = true;
        NativePublisher p = pub;
        if (p == null) return;
        // Cleared first, so sync hides the preview and state reports on false.
        pub = null;
        main.removeCallbacks(tick);
        CameraService.stop();
        sync();
        p.stop();
        if (gpsOnPublish()) GpsService.stop();
        MyApp.play(MyApp.sampleId_stop);
        state(error);
    }

    private static boolean gpsOnPublish() {
        return "On Publish".equals(MyApp.gps_send_type);
    }

    private void state(String error) {
        try {
            JSONObject s = new JSONObject().put("cmd", "publish.state").put("on", pub != null);
            if (pub != null) {
                NativePublisher.Config c = pub.c;
                s.put("src", c.usb ? "usb" : c.front ? "front" : "back").put("url", c.url)
                        .put("size", c.width + "x" + c.height).put("torch", pub.hasTorch()).put("maxZoom", pub.maxZoom());
            }
            if (error != null) s.put("error", error);
            bridge.send(s);
        } catch (JSONException ignored) {
        }
    }

    private void tick() {
        NativePublisher p = pub;
        if (p == null) return;
        // An error stops publishing, and stop removes any pending tick.
        String err = p.error();
        if (err != null) {
            stop(err);
            return;
        }
        try {
            bridge.send(p.stat().put("cmd", "publish.stat"));
        } catch (JSONException ignored) {
        }
        // Posted again only while pub is set, so the loop ends after stop.
        main.postDelayed(tick, 1000);
    }

    /** 액티비티가 보이는지 — 보이는 동안만 미리보기, 안 보이면 bgCamera 일 때만 계속 송출. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Back in view, the background service is stopped and publishing continues here; when
        // hidden while publishing, background decides.
        if (visible) CameraService.stop();
        else if (pub != null) background();
        sync();
    }

    private void background() {
        // Publishing continues only if bgCamera is set and CameraService.start returns true;
        // otherwise it stops with a reason.
        if (pub.c.bg && CameraService.start(activity, NOTICE_ID, notice(), pub.c.mic)) return;
        stop("화면을 벗어나 송출을 멈췄습니다");
    }

    private Notification notice() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification reopens this activity's class.
        PendingIntent open = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(activity, TAG).setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(activity.getString(R.string.status_publish)).setContentText(pub.c.url)
                .setContentIntent(open).setOngoing(true).build();
    }

    // 미리보기 표면은 보이고 송출 중일 때만 — 이미 있는 표면은 바로 넘기고, 새 표면은 surfaceChanged 가 넘긴다.
    private void sync() {
        boolean on = visible && pub != null;
        preview.setVisibility(on ? View.VISIBLE : View.GONE);
        Surface s = preview.getHolder().getSurface();
        // The surface may not exist yet; surfaceChanged then passes it with its real size.
        if (on && s != null && s.isValid()) pub.setPreview(s, preview.getWidth(), preview.getHeight());
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
    }

    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
        if (pub != null && visible) pub.setPreview(h.getSurface(), w, hgt);
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // A null surface turns the renderer's preview off.
        if (pub != null) pub.setPreview(null, 0, 0);
    }

    /** 송출 주소 공유 — R.string.send_share_url 에 서버와 아이디를 채워 ACTION_SEND 선택창을 띄운다. */
    public void share() {
        String url = activity.getString(R.string.send_share_url, MyApp.host, Uri.encode(MyApp.phone));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(send, null));
    }

    public void detach() {
        // Set before stop, so a started that arrives later stops its pipeline.
        detached = true;
        for (String c : CMDS) bridge.off(c);
        preview.getHolder().removeCallback(this);
        // Also sets stopAsked if a start is still opening.
        stop(null);
    }
}
