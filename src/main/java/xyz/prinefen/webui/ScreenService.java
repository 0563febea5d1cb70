package xyz.prinefen.webui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** 화면 공유 포그라운드 서비스 (mediaProjection). */
public final class ScreenService extends Service {
    public static void share(Context ctx) {
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
