package xyz.prinefen.webui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 웹뷰 ↔ 네이티브 양방향 브리지.
 *
 * 웹은 `window.han.postMessage(json)` 으로 `{ cmd, ...params }` 를 보낸다. cmd 별로 등록한
 * 핸들러가 돌려준 객체에 cmd 를 채워 `window.hanReceive` 로 되돌려 준다.
 *
 * 핸들러는 메인 스레드에서 호출된다 — evaluateJavascript 가 메인 스레드를 요구하기
 * 때문이다. 무거운 일은 핸들러 안에서 직접 하지 말고 워커로 넘겨라.
 */
public final class Bridge {

    private static final String TAG = "Bridge";

    public interface Command {
        /** 전송할 응답. null 이면 아무것도 보내지 않는다. cmd 필드는 자동으로 채워진다. */
        JSONObject handle(JSONObject msg) throws Exception;
    }

    /** 가장 최근에 만든 브리지만 활성. */
    private static volatile Bridge active;

    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Command> commands = new HashMap<>();

    public Bridge(WebView web) {
        this.web = web;
        web.addJavascriptInterface(this, "han");
        active = this;
    }

    /** 활성 브리지에서 물러나고 등록된 핸들러를 비운다. */
    public void detach() {
        // A bridge that has already been replaced does not clear its successor.
        if (active == this) active = null;
        commands.clear();
    }

    /** 활성 브리지, 없으면 null. */
    public static Bridge get() {
        return active;
    }

    /** cmd 핸들러 등록. */
    public Bridge on(String cmd, Command command) {
        commands.put(cmd, command);
        return this;
    }

    public void off(String cmd) {
        commands.remove(cmd);
    }

    /** 웹으로 메시지를 보낸다. 메인 스레드에서 불러도, 워커 스레드에서 불러도 된다. */
    public void send(JSONObject msg) {
        // JSONObject text is also a valid JavaScript object literal. If hanReceive is not defined,
        // the call does nothing.
        String js = "window.hanReceive && hanReceive(" + msg + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) eval(js);
        else main.post(() -> eval(js));
    }

    private void eval(String js) {
        // 활성에서 물러난 브리지는 예약된 eval 도 버린다.
        if (active == this) web.evaluateJavascript(js, null);
    }

    @JavascriptInterface
    public void postMessage(String json) {
        main.post(() -> dispatch(json));       // JS 인터페이스 스레드에서 불리므로 메인으로 넘긴다
    }

    private void dispatch(String json) {
        String cmd = "";
        try {
            JSONObject msg = new JSONObject(json);
            // A missing cmd becomes an empty string, which matches a handler only if one is
            // registered under "".
            cmd = msg.optString("cmd");       // 등록된 cmd 만 처리한다
            Command c = commands.get(cmd);
            if (c == null) {
                Log.i(TAG, "unhandled cmd " + cmd);
                return;
            }
            JSONObject reply = c.handle(msg);
            // Any cmd field the handler set is overwritten with the request's cmd.
            if (reply != null) send(reply.put("cmd", cmd));
        } catch (Exception e) {
            // If parsing or the handler throws, the error is only logged and no reply is sent.
            Log.e(TAG, "cmd " + cmd, e);
        }
    }
}
