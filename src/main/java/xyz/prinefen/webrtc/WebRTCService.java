package xyz.prinefen.webrtc;

import android.net.Uri;
import android.os.Message;

import java.io.File;

import org.json.JSONObject;

/** 메인 서비스로 가는 메시지 — what 0: 저장된 norav 덤프의 녹음 파일을 /upload 로 올린다. */
public final class WebRTCService {
    private WebRTCService() {
    }

    public static void send(Message msg) {
        JSONObject dump = WsClient.msg_norav_dump;
        if (msg.what != 0 || dump == null) return;
        Uri uri = Uri.parse(dump.optString("uri"));
        WsClient ws = "file".equals(uri.getScheme()) ? new WsClient(new File(uri.getPath())) : new WsClient(uri);
        ws.connect();
    }
}
