/*
 * Keeps a foreground service running while the camera, and optionally the microphone, is in use.
 * The static start() stores the notification, its id and the mic flag and sets want before asking
 * the system to start the service; onStartCommand then reads those same static fields to call
 * startForeground and registers the instance as live. stop() clears want and stops the live
 * instance. Because the system may deliver onStartCommand after a stop(), the want flag is checked
 * again there.
 */
package xyz.prinefen.webui;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 카메라(와 선택적으로 마이크)를 쓰는 동안 돌려 두는 포그라운드 서비스.
 * 이 서비스는 카메라나 마이크를 직접 열지 않는다.
 */
public final class CameraService extends Service {
    private static final String TAG = "CameraService";

    private static CameraService live;
    private static Notification notice;
    private static int noticeId;
    private static boolean mic;
    private static boolean want;

    /**
     * Returns false only if startForegroundService throws; want and notice are then reset, so on()
     * reports false and any late onStartCommand stops itself.
     */
    static boolean start(Context c, int id, Notification n, boolean withMic) {
        notice = n; noticeId = id; mic = withMic; want = true;
        try {
            c.startForegroundService(new Intent(c, CameraService.class));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForegroundService", e);
            want = false; notice = null;
            return false;
        }
    }

    static void stop() {
        want = false;
        // live is taken and cleared first; if stop() runs before onStartCommand has set it, s is
        // null and only want=false takes effect.
        CameraService s = live;
        live = null;
        if (s != null) { s.stopForeground(STOP_FOREGROUND_REMOVE); s.stopSelf(); }
    }

    /**
     * Reports the requested state, not whether the service has actually reached the foreground.
     */
    static boolean on() { return want; }

    @Override public int onStartCommand(Intent i, int f, int s) {
        if (notice == null) { stopSelf(); return START_NOT_STICKY; }   // 알림 없이 재생성됨
        try {
            // On Android 11+ the camera type is always declared and the microphone type only when
            // withMic was passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(noticeId, notice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        | (mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
            } else {
                startForeground(noticeId, notice);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground", e);
            // Clearing want here makes on() report false after a failed startForeground.
            want = false; stopSelf();
            return START_NOT_STICKY;
        }
        // start() 이후 stop() 이 먼저 들어가는 레이스 — startForeground 는 이미 불렸지만
        //   계속 유지할 이유가 없다.
        if (!want) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
        live = this;
        Log.i(TAG, "foreground camera" + (mic ? "|microphone" : ""));
        SendStat.event("cam", "bg service on" + (mic ? " +mic" : ""));
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Cleared only when it still points at this instance.
        if (live == this) live = null;
        SendStat.event("cam", "bg service off");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
