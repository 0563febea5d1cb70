package xyz.prinefen.webrtc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 연결 유지 — 서버 /publish 에 WebSocket 하나를 붙들고 있는 포그라운드 서비스. */
public class RegistrationService extends Service {
    public static RegistrationService self;
    public static String status = "server_disconnected";
    public static String text = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
