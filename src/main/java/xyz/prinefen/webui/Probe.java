/*
 * Answers a probe request with a JSON reply: run picks a check by mode, each check builds a
 * result() payload of ok, why, ms, latency and arg, and run adds cmd and mode. tcp times a plain
 * socket connect. srt sends SRT induction packets over UDP up to srt_tries times and keeps the
 * fastest matching reply. whip times an HTTP OPTIONS request and accepts only 2xx. Each network
 * step is bounded by timeout_ms, and an exception that escapes a check becomes a generic failure
 * reply.
 */
package xyz.prinefen.webui;

import android.util.Log;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import xyz.prinefen.media.ProtocolProbe;
import xyz.prinefen.webrtc.MyApp;

/**
 * 연결 프로브 — 요청의 mode(tcp/srt/whip) 로 서버 경로를 검사해
 * 결과(ok, why, ms, latency, arg)를 돌려준다.
 */
final class Probe {
    private static final String TAG = "Probe";
    /**
     * Bounds the TCP connect, each UDP receive, and the HTTP connect and read.
     */
    private static final int timeout_ms = 2000;
    /** SRT 프로브 시도 횟수 — 한 번이라도 응답하면 성공. */
    private static final int srt_tries = 3;

    private Probe() {
    }

    /** 요청 한 건을 검사해 회신 페이로드를 돌려준다. */
    static JSONObject run(JSONObject r) {
        String mode = r.optString("mode");
        JSONObject out;
        try {
            switch (mode) {
                case "tcp":  out = tcp(r.optString("host"), r.optInt("port")); break;
                case "srt":  out = srt(r.optString("host"), r.optInt("port")); break;
                case "whip": out = whip(r.optString("url")); break;
                // A missing mode reads as an empty string and, like any unknown mode, gets the TCP
                // check.
                default:     out = tcp(r.optString("host"), r.optInt("port")); break;
            }
            out.put("cmd", "probe").put("mode", mode);
        } catch (Exception e) {
            Log.w(TAG, "probe " + mode + ": " + e);
            // Reached, for instance, when srt's socket send throws; ms and latency of -1 mark that
            // nothing was measured.
            out = result(false, "응답 없음", -1, -1, "");
            try { out.put("cmd", "probe").put("mode", mode); } catch (Exception ignored) {}
        }
        Log.i(TAG, "probe " + mode + " " + (out.optBoolean("ok") ? "ok" : "fail")
                + " " + out.optString("why") + " " + out.optDouble("ms") + "ms"
                + " latency " + out.optInt("latency"));
        return out;
    }

    /** 회신 페이로드 — arg 는 why 의 {0} 자리에 들어갈 값. */
    private static JSONObject result(boolean ok, String why, double ms,
                                     int latency, String arg) {
        try {
            return new JSONObject()
                    .put("ok", ok)
                    .put("why", why)
                    .put("ms", ms)
                    .put("latency", latency)
                    .put("arg", arg == null ? "" : arg);
        } catch (Exception e) {
            throw new RuntimeException(e);   // 키/값 타입이 고정 — 발생하지 않음
        }
    }

    /** TCP 커넥트 프로브(기본) — 실패 사유는 arg 로 넘긴다. */
    private static JSONObject tcp(String host, int port) {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return result(false, "서버 이름을 찾지 못했습니다", -1, -1, "");
        }
        try (Socket s = new Socket()) {
            long t0 = System.nanoTime();
            s.connect(new InetSocketAddress(addr, port), timeout_ms);
            // Nanoseconds divided by 1e5 are tenths of a millisecond, rounded and divided by 10
            // for one decimal: 12,345,678 ns gives 123.45678, rounded to 123, so 12.3 ms.
            double ms = Math.round((System.nanoTime() - t0) / 1e5) / 10.0;
            return result(true, "TCP 연결됨", ms, -1, "");
        } catch (Exception e) {
            // Common failures get fixed English reasons; anything else is reported by its
            // exception class name, passed as arg for the {0} slot.
            String why = e instanceof SocketTimeoutException ? "Operation timed out"
                    : e instanceof NoRouteToHostException ? "No route to host"
                    : e instanceof ConnectException ? "Connection refused"
                    : e.getClass().getSimpleName();
            return result(false, "TCP 연결 실패 ({0})", -1, -1, why);
        }
    }

    /** SRT 프로브 — induction 패킷을 UDP 로 보내 응답이 오는지 본다;
     *  가장 빠른 왕복을 ms 로 돌려준다. */
    private static JSONObject srt(String host, int port) throws Exception {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return result(false, "서버 이름을 찾지 못했습니다", -1, -1, "");
        }
        int best = Integer.MAX_VALUE;                 // 회차 중 최선(최소) 왕복 ms
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setSoTimeout(timeout_ms);
            byte[] induction = ProtocolProbe.inductionPacket();
            for (int i = 0; i < srt_tries; i++) {
                // Each try sends a fresh induction packet and times its own round trip; a receive
                // timeout just moves on to the next try.
                long t0 = System.nanoTime();
                sock.send(new DatagramPacket(induction, induction.length, addr, port));
                byte[] buf = new byte[1500];
                DatagramPacket rp = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(rp);
                } catch (SocketTimeoutException ignored) {
                    continue;                         // 다음 회차
                }
                // Whole milliseconds, truncated; a reply that is not an induction response still
                // uses up its try but cannot become best.
                int ms = (int) ((System.nanoTime() - t0) / 1_000_000);
                if (ProtocolProbe.isInductionResponse(buf, rp.getLength()) && ms < best) best = ms;
            }
        }
        // best still at MAX_VALUE means no try got a matching reply within the timeout.
        if (best == Integer.MAX_VALUE) {
            return result(false, "UDP 무응답 — 막혔거나 서버가 꺼져 있습니다", -1, -1, "");
        }
        // latency: 왕복의 4배, 최소 20ms
        return result(true, "UDP 로 SRT 응답 받음", best, Math.max(ProtocolProbe.LATENCY_MIN_MS, best * ProtocolProbe.LATENCY_FACTOR), "");
    }

    /** WHIP 프로브 — OPTIONS 응답 코드로 판정, 2xx 만 성공. */
    private static JSONObject whip(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // An HTTPS connection uses the app's SSL context when one is set, otherwise the
            // platform default.
            if (con instanceof HttpsURLConnection && MyApp.sslContext != null) {
                ((HttpsURLConnection) con).setSSLSocketFactory(MyApp.sslContext.getSocketFactory());
            }
            con.setRequestMethod("OPTIONS");
            con.setConnectTimeout(timeout_ms);
            con.setReadTimeout(timeout_ms);
            long t0 = System.nanoTime();
            // getResponseCode performs the request, so ms covers the connect as well as the
            // response headers.
            int code = con.getResponseCode();
            double ms = Math.round((System.nanoTime() - t0) / 1e5) / 10.0;
            boolean ok = code / 100 == 2;
            // The status code goes to arg for the {0} slot; ms is reported only for a 2xx.
            return result(ok, ok ? "HTTPS 응답 {0}" : "HTTPS 응답 {0} — WHIP 을 받지 않습니다",
                    ok ? ms : -1, -1, String.valueOf(code));
        } catch (UnknownHostException e) {
            return result(false, "서버 이름을 찾지 못했습니다", -1, -1, "");
        } catch (Exception e) {
            Log.w(TAG, "whip: " + e);
            return result(false, "응답 없음", -1, -1, "");
        } finally {
            // The connection is disconnected on every path, including failures.
            if (con != null) {
                con.disconnect();
            }
        }
    }

}
