package xyz.prinefen.webui;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.function.Consumer;

import org.json.JSONObject;

import xyz.prinefen.webrtc.GpsService;
import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.R;

/** 셸 명령 — 설정(WebConfig), 연결 프로브, USB 상태, 연결 유지. 붙어 있는 동안 GPS 를 웹으로 받는다. */
public final class ShellCommands {
    private static final String TAG = "ShellCommands";
    private static final String[] CMDS = {"config.load", "config.save", "probe", "usb", "keep"};
    private final Bridge bridge;
    final WebConfig config;
    private final Consumer<JSONObject> gps;

    public ShellCommands(Activity activity, Bridge bridge) {
        this.bridge = bridge;
        config = new WebConfig(MyApp.sp, activity.getString(R.string.default_host));
        String keepKey = activity.getString(R.string.pref_keep_connection_key);
        bridge.on("config.load", m -> new JSONObject().put("config", config.load()));
        bridge.on("config.save", m -> new JSONObject().put("ok", config.save(m.getJSONObject("config"))));
        bridge.on("probe", m -> {
            new Thread(() -> bridge.send(Probe.run(m)), "probe").start();
            return null;
        });
        bridge.on("usb", m -> usbState());
        bridge.on("keep", m -> {
            MyApp.putBoolean(keepKey, m.optBoolean("on"));
            return new JSONObject().put("ok", true);
        });
        gps = bridge::send;
        GpsService.web = gps;
    }

    public void detach() {
        for (String c : CMDS) bridge.off(c);
        if (GpsService.web == gps) GpsService.web = null;
    }

    /** USB 장치가 바뀌면 살아 있는 브리지에 `usb` 를 보낸다. */
    public static void usbChanged() {
        Bridge b = Bridge.get();
        if (b == null) return;
        try {
            b.send(usbState().put("cmd", "usb"));
        } catch (Exception e) {
            Log.w(TAG, "usbChanged: " + e);
        }
    }

    private static JSONObject usbState() throws Exception {
        UsbDevice d = MyApp.usbDevice;
        String caps = MyApp.self == null ? null : MyApp.self.usbSupportedSize();
        return new JSONObject()
                .put("enabled", MyApp.usb_device_enabled)
                .put("device", d == null ? JSONObject.NULL : MyApp.toString(d))
                .put("caps", caps == null ? JSONObject.NULL : new JSONObject(caps));
    }
}
