package xyz.prinefen.webui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

/** 작업이 함께 필요로 하는 추가 런타임 권한. */
public final class RuntimePerms {
    private RuntimePerms() {
    }

    /** 알림(33+)과, 오디오를 쓰면 블루투스 연결(31+) 권한 중 없는 것을 need 에 더한다. */
    public static void addExtras(Context ctx, List<String> need, boolean audio) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(ctx, need, Manifest.permission.POST_NOTIFICATIONS);
        if (audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(ctx, need, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static void add(Context ctx, List<String> need, String p) {
        if (!need.contains(p) && ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
            need.add(p);
    }
}
