package xyz.prinefen.webui;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.R;

/** 화면 공유 포그라운드 서비스 (mediaProjection) — 동의를 받으면 떠서 ScreenPublisher 를 연다. 알림의 멈춤으로 끝낸다. */
public final class ScreenService extends Service {
    private static final String TAG = "ScreenService";
    private static final int NOTICE_ID = 403;
    private static final String STOP = "xyz.prinefen.webui.ScreenService.stop";
    static Intent consent;           // 지난 동의 — 다음 공유에 다시 쓴다
    private static Intent granted;   // onStartCommand 가 가져갈 동의
    private static ScreenService live;

    /** 마이크(와 추가 권한)·캡처 동의를 받고 서비스를 띄운다. 이미 공유 중이면 screen.state 만. */
    public static void share(Context ctx) {
        if (ScreenPublisher.live != null) {
            ScreenCommands.state(null);
            return;
        }
        List<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        RuntimePerms.addExtras(ctx, need, true);
        Context app = ctx.getApplicationContext();
        if (!ConsentActivity.launch(ctx, need.toArray(new String[0]), consent, r -> {
            if (r.getResultCode() != Activity.RESULT_OK) {
                if (MyApp.device_norav) Norav.unbind();
                ScreenCommands.state("화면 공유 동의를 받지 못했습니다");
                return;
            }
            consent = granted = r.getData();
            app.startForegroundService(new Intent(app, ScreenService.class));
        })) {
            if (MyApp.device_norav) Norav.unbind();
            ScreenCommands.state("동의 화면을 열 수 없습니다");
        }
    }

    /** 사용자의 멈춤 (screen.stop, 알림) — norav 모드면 Norav.unbind 로. */
    static void stop() {
        if (MyApp.device_norav) Norav.unbind();
        else ScreenPublisher.stop();
    }

    /** 포그라운드를 내리고 멈춘다 (ScreenPublisher 가 세션을 끝낼 때). */
    static void end() {
        ScreenService s = live;
        live = null;
        if (s != null) {
            s.stopForeground(STOP_FOREGROUND_REMOVE);
            s.stopSelf();
        }
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        if (i != null && STOP.equals(i.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        Intent data = granted;
        granted = null;
        live = this;
        MediaProjection mp = null;
        try {
            // Android 14+ 는 mediaProjection 포그라운드가 된 뒤에야 projection 을 준다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTICE_ID, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(NOTICE_ID, notice());
            mp = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, data);
        } catch (Exception e) {
            Log.w(TAG, "projection: " + e);
        }
        if (mp != null) ScreenPublisher.start(this, mp);
        else {
            consent = null;   // 못 쓰는 동의는 버린다
            end();
            if (MyApp.device_norav) Norav.unbind();
            ScreenCommands.state("화면 캡처를 시작할 수 없습니다");
        }
        return START_NOT_STICKY;
    }

    private Notification notice() {
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, ScreenService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, TAG).setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.video_input_media_projection))
                .setContentText(getString(R.string.status_publish)).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, getString(R.string.stop), stop).build()).build();
    }

    @Override public void onDestroy() {
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) {
        return null;
    }
}
