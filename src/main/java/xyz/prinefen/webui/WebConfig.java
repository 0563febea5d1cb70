/*
 * Maps a web UI's settings JSON to and from SharedPreferences through a static table of items.
 * Each item ties one JSON path to one preference key and has its own read, write and compare
 * logic. load() first runs migrate(), then turns every stored key into a JSON value, nesting
 * dotted paths one level deep. save() merges a possibly partial JSON object back, writes only
 * values that changed, and logs any JSON keys it cannot map. migrate() runs once, guarded by a
 * marker key, and copies older shared settings into per-source keys.
 */
package xyz.prinefen.webui;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.prinefen.webrtc.MD5Hash;

/**
 * WebUI 설정 JSON <-> SharedPreferences 매핑.
 *
 * 원칙: 프리퍼런스 "키" 하나당 테이블 항목 하나.
 * 원본 키(resolution_preference 등)는 보존 — 웹 전용은 web. 키.
 */
final class WebConfig {
    private static final String TAG = "WebConfig";
    /**
     * Only the presence of this key stops migrate(); the stored int value is never read.
     */
    static final String KEY_MIGRATED = "web.migrated";

    /** 레거시 프리퍼런스 키. */
    static final String K_SERVER     = "server_preference";
    static final String K_ID         = "id_preference";
    static final String K_PW_PLAIN   = "pw_preference"; // 레거시 평문
    static final String K_TITLE      = "display_name_preference";
    static final String K_SPW        = "password_preference";
    static final String K_PROTOCOL   = "protocol";
    static final String K_VIDEO_INPUT = "video input";
    static final String K_RESOLUTION = "resolution_preference";
    static final String K_KBPS       = "maxvideobitratevalue_preference";
    static final String K_AKBPS      = "audio_bitrate_value_preference";
    static final String K_CODEC_WEBRTC = "videocodec_webrtc_preference";
    static final String K_CODEC_WSS  = "videocodec_wss_preference";
    static final String K_MIC        = "mic_enable_preference";
    static final String K_ORIENT     = "video_orientation_preference";
    static final String K_SCREEN_FPS = "screen_fps_preference";
    static final String K_SRT_LATENCY = "srt_latency_preference";

    /** 저장 시 경고 없이 무시할 키. */
    private static final Set<String> IGNORED = new HashSet<>(Collections.singletonList("simple"));

    /** 항목 하나 = 키 하나. get/put/same 으로 타입·표현을 캡슐화. */
    private abstract static class Item {
        /**
         * load and save split the path at its first dot only, so "srv.maxKbps" becomes field
         * "maxKbps" of JSON object "srv".
         */
        final String path;
        final String key;
        /**
         * Set only through ro(); save skips read-only items, but load still outputs them.
         */
        boolean readOnly;

        Item(String path, String key) { this.path = path; this.key = key; }
        /**
         * raw is the value from getAll(), or null when the key is unset; returning null means the
         * item is left out of the loaded JSON.
         */
        abstract Object get(Object raw);
        abstract void put(SharedPreferences.Editor e, Object v);
        /**
         * Compares string forms, so Integer 30 and Long 30 count as equal, and two nulls count as
         * equal.
         */
        boolean same(Object cur, Object next) { return String.valueOf(cur).equals(String.valueOf(next)); }
    }

    /**
     * Filled once in the static block below; load builds its JSON in this order.
     */
    static final List<Item> TABLE = new ArrayList<>();

    /**
     * Turns JSON null into Java null, so an explicit null from the UI is handled like "no value".
     */
    private static Object nul(Object v) { return v == JSONObject.NULL ? null : v; }

    /**
     * Accepts a Number, with any fraction dropped by longValue(), or a trimmed decimal string; for
     * example " 42 " gives 42, and "4.5" or a Boolean gives null.
     */
    private static Long num(Object raw) {
        Object o = nul(raw);
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            try { return Long.parseLong(((String) o).trim()); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    // ===== 항목 팩토리 =====

    private static Item str(final String path, final String key) {
        return new Item(path, key) {
            Object get(Object raw) { Object o = nul(raw); return o == null ? null : String.valueOf(o); }
            void put(SharedPreferences.Editor e, Object v) {
                // A null value removes the key, so sending null clears the preference.
                if (v == null) e.remove(key); else e.putString(key, String.valueOf(v));
            }
        };
    }

    private static Item bool(final String path, final String key) {
        return new Item(path, key) {
            Object get(Object raw) {
                Object o = nul(raw);
                if (o instanceof Boolean) return o;
                // Boolean.valueOf returns true only for "true" in any letter case; any other
                // string gives false.
                if (o instanceof String) return Boolean.valueOf((String) o);
                return null;
            }
            void put(SharedPreferences.Editor e, Object v) {
                // A non-Boolean value is stored as true only when its string form is exactly
                // "true"; for example "yes" is stored as false.
                if (v == null) e.remove(key);
                else e.putBoolean(key, Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)));
            }
        };
    }

    /** asString: 문자열로 저장되는 SharedPreference. wide: 64비트(long). */
    private static Item num(final String path, final String key, final boolean asString, final boolean wide) {
        return new Item(path, key) {
            Object get(Object raw) {
                Long n = num(raw);
                if (n == null) return null;
                // Items that are not wide are cast to int, which keeps only the low 32 bits;
                // srv.usage and srv.limit are declared wide for this reason.
                return wide ? (Object) n : (int) (long) n;
            }
            void put(SharedPreferences.Editor e, Object v) {
                Long n = num(v);
                // A value that cannot be parsed, or null, removes the key.
                if (n == null) { e.remove(key); return; }
                // asString stores the number as decimal text, for example 30 becomes "30".
                if (asString) e.putString(key, String.valueOf(n));
                else if (wide) e.putLong(key, n); else e.putInt(key, n.intValue());
            }
        };
    }

    /** 문자열 <-> 표시명 매핑. pairs = (값, 표시명, 값, 표시명, ...). 모르는 표시명은 def 로. */
    private static Item map(final String path, final String key, final String def,
                            final String... pairs) {
        return new Item(path, key) {
            Object get(Object raw) {
                Object o = nul(raw);
                if (o == null) return null;
                for (int i = 0; i < pairs.length; i += 2) {
                    // The stored display label is matched against every odd entry, and the first
                    // pair's value is returned; any other label falls back to def, so a stored
                    // "WSS(Web Secure Socket)" loads as "webrtc".
                    if (pairs[i + 1].equals(o)) return pairs[i];
                }
                return def;
            }
            void put(SharedPreferences.Editor e, Object v) {
                for (int i = 0; i < pairs.length; i += 2) {
                    // The first pair with a matching value wins, so "webrtc" is always written as
                    // "WebRTC". A null or unknown value matches no pair, so it is only logged and
                    // the preference stays as it was.
                    if (pairs[i].equals(v)) { e.putString(key, pairs[i + 1]); return; }
                }
                Log.w(TAG, path + ": unknown value");
            }
        };
    }

    /** 값 자체가 JSON(배열 또는 객체) 문자열인 SharedPreference. */
    private static Item json(final String path, final String key) {
        return new Item(path, key) {
            Object get(Object raw) {
                Object o = nul(raw);
                // Only strings that start with '[' or '{' after trimming are parsed; bad JSON also
                // returns null, so the item is left out of load.
                if (!(o instanceof String)) return null;
                String s = ((String) o).trim();
                try {
                    if (s.startsWith("[")) return new JSONArray(s);
                    if (s.startsWith("{")) return new JSONObject(s);
                    return null;
                } catch (Exception e) { return null; }
            }
            void put(SharedPreferences.Editor e, Object v) {
                // Stores the serialized form of the JSONArray or JSONObject that save passes in.
                if (v == null) e.remove(key); else e.putString(key, v.toString());
            }
        };
    }

    /** 감시자 — SharedPreference 에는 받은 JSON 을 그대로 저장하고,
     *  읽을 때는 {id,name}만 돌려준다. id 로만 비교. */
    private static Item watcher(final String path, final String key) {
        return new Item(path, key) {
            Object get(Object raw) {
                Object o = nul(raw);
                if (!(o instanceof String)) return null;
                try {
                    JSONObject w = new JSONObject((String) o);
                    // Returns a copy holding only id and name; a missing or empty id gives null,
                    // so the watcher is left out of load.
                    return w.optString("id").isEmpty() ? null
                            : new JSONObject().put("id", w.optString("id")).put("name", w.optString("name"));
                } catch (Exception e) { return null; }
            }
            void put(SharedPreferences.Editor e, Object v) {
                // The whole received object is stored, extra fields included; any non-object
                // value, null included, stores "{}", which get reads back as null.
                e.putString(key, v instanceof JSONObject ? v.toString() : "{}");
            }
            boolean same(Object cur, Object next) {
                // Missing ids compare as "", so null and "{}" count as equal, and a change to name
                // alone is never written.
                return id(cur).equals(id(next));
            }
            private String id(Object o) {
                return o instanceof JSONObject ? ((JSONObject) o).optString("id") : "";
            }
        };
    }

    /** 읽기 전용 표시 항목 — 저장 호출 시 무시된다. */
    private static Item ro(Item i) { i.readOnly = true; return i; }

    /**
     * Settings used only by the web UI are stored under this prefix; legacy keys keep their own
     * names.
     */
    private static final String K_PREFIX = "web.";

    // ===== 테이블 (최상위 → srv → src_*) =====
    static {
        TABLE.add(str("server", K_SERVER));
        TABLE.add(str("id", K_ID));
        TABLE.add(str("pw", K_PREFIX + "pw"));       // MD5 해시
        TABLE.add(str("name", K_PREFIX + "name"));
        TABLE.add(str("title", K_TITLE));
        TABLE.add(str("spw", K_SPW));
        // Two pairs share the value "webrtc", so the legacy WSS label loads as webrtc but is never
        // written.
        TABLE.add(map("method", K_PROTOCOL, "webrtc",
                "webrtc", "WebRTC",
                "whip", "WHIP(WebRTC ingest)",
                "rtsp", "RTSP",
                "srt", "SRT(Secure Reliable Transport)",
                "rtmp", "RTMP",
                "webrtc", "WSS(Web Secure Socket)"));  // 레거시 호환 역매핑
        // The "USB Device" label loads as "back", because its pair has that value.
        TABLE.add(map("src", K_VIDEO_INPUT, "back",
                "back", "Back Camera",
                "front", "Front Camera",
                "screen", "Android Screen",
                "back", "USB Device"));                // 레거시 호환 역매핑
        // The SRT latency is stored as an int preference, not as a string.
        TABLE.add(num("srtLat", K_SRT_LATENCY, false, false));
        TABLE.add(bool("camBar", "camera.toolbar.shown"));
        TABLE.add(bool("camStatus", "camera.status.shown"));

        TABLE.add(str("tone", K_PREFIX + "tone"));
        TABLE.add(bool("stopConfirm", K_PREFIX + "stopConfirm"));

        TABLE.add(bool("autoPublish", "auto publish"));
        // autoStop is a number stored as decimal text, because asString is true.
        TABLE.add(num("autoStop", "pref_auto_publish_stop_key", true, false));
        TABLE.add(map("gps", "gps send type", "none", "none", "None", "publish", "On Publish", "always", "Always"));
        TABLE.add(bool("useUsb", "usb_device_enable_preference"));

        TABLE.add(bool("selectWatcher", "select_watcher_preference"));
        TABLE.add(watcher("fixedWatcher", "fixed_watcher_preference"));
        TABLE.add(watcher("lastWatcher", "last selected watcher"));
        // Shown to the UI but never written by save.
        TABLE.add(ro(bool("keepConn", "keep connection"))); // 표시 전용
        TABLE.add(bool("keepScreen", "keep_screen_on_preference"));
        TABLE.add(bool("bgCamera", K_PREFIX + "bgCamera"));
        TABLE.add(json("scrSize", K_PREFIX + "scrSize"));

        // srv.* — 서버 측 설정
        TABLE.add(num("srv.maxKbps", K_PREFIX + "srv.maxKbps", false, false));
        TABLE.add(num("srv.maxShort", K_PREFIX + "srv.maxShort", false, false));
        TABLE.add(num("srv.usage", K_PREFIX + "srv.usage", false, true));  // long — int 로 절단 금지
        TABLE.add(num("srv.limit", K_PREFIX + "srv.limit", false, true));
        TABLE.add(json("srv.methods", K_PREFIX + "srv.methods"));
        TABLE.add(json("srv.control", K_PREFIX + "srv.control"));
        TABLE.add(str("srv.mode", K_PREFIX + "srv.mode"));
        TABLE.add(str("srv.mport", K_PREFIX + "srv.mport"));
        TABLE.add(str("srv.jport", K_PREFIX + "srv.jport"));
        TABLE.add(bool("srv.remote", K_PREFIX + "srv.remote"));

        // 카메라별 (back/front/usb/screen) — path src_<x>.<f> → pref key web.src_<x>.<f>
        for (String src : new String[]{"back", "front", "usb", "screen"}) {
            // For example, with src "back" the path src_back.fps maps to the key web.src_back.fps.
            String gp = "src_" + src;          // path 프리픽스
            String k = K_PREFIX + gp + ".";     // pref key 프리픽스
            TABLE.add(str(gp + ".res", k + "res"));
            TABLE.add(num(gp + ".fps", k + "fps", false, false));
            TABLE.add(num(gp + ".kbps", k + "kbps", false, false));
            TABLE.add(str(gp + ".codec", k + "codec"));
            TABLE.add(num(gp + ".akbps", k + "akbps", false, false));
            // The screen source gets an audio string instead of the mic and orient fields the
            // cameras have.
            if (src.equals("screen")) {
                TABLE.add(str(gp + ".audio", k + "audio"));
            } else {
                TABLE.add(bool(gp + ".mic", k + "mic"));
                TABLE.add(str(gp + ".orient", k + "orient"));
            }
        }
    }

    /** table 에 매핑된 키인지. */
    static boolean mapped(String key) {
        // Linear search by preference key, not by JSON path.
        for (Item i : TABLE) if (i.key.equals(key)) return true;
        return false;
    }

    // ===== 로드 / 저장 =====
    private final SharedPreferences sp;
    /**
     * Used by load only when no server value was produced.
     */
    private final String defaultHost; // 서버 미설정 시 기본값

    WebConfig(SharedPreferences sp, String defaultHost) {
        this.sp = sp;
        this.defaultHost = defaultHost;
    }

    /** 프리퍼런스 → GUI 설정 JSON. 미설정 키는 생략. */
    JSONObject load() throws Exception {
        // Migration runs first, so the per-source keys it creates already show up in this load.
        migrate();
        Map<String, ?> all = sp.getAll();
        JSONObject c = new JSONObject();
        for (Item i : TABLE) {
            // An unset key gives null from all.get, so get returns null and the item is skipped.
            Object v = i.get(all.get(i.key));
            if (v == null) continue;
            // A dotted path nests under its prefix; the first "srv.*" item creates c.srv, and
            // later ones add to the same object.
            int dot = i.path.indexOf('.');
            if (dot < 0) { c.put(i.path, v); continue; }
            String top = i.path.substring(0, dot);
            JSONObject o = c.optJSONObject(top);
            if (o == null) { o = new JSONObject(); c.put(top, o); }
            o.put(i.path.substring(dot + 1), v);
        }
        // If the server preference is unset, defaultHost is returned in its place but is not
        // stored.
        if (!c.has("server")) c.put("server", defaultHost);
        return c;
    }

    /** GUI 설정 → 프리퍼런스 (부분 병합). 바뀐 항목만 기록. */
    boolean save(JSONObject c) {
        // Snapshot of the stored values taken before any edits; each incoming value is compared
        // against it.
        Map<String, ?> all = sp.getAll();
        SharedPreferences.Editor e = sp.edit();
        int n = 0;
        // Collects every top-level name and full path in the table, plus the ignored names, for
        // the unmapped-key warnings below.
        Set<String> known = new HashSet<>(IGNORED);
        for (Item i : TABLE) {
            int dot = i.path.indexOf('.');
            // Added before the read-only check, so keepConn is still known and is not reported as
            // unmapped.
            known.add(dot < 0 ? i.path : i.path.substring(0, dot));
            known.add(i.path);
            if (i.readOnly) continue;    // 표시 전용 (keepConn) — 저장 안 함
            Object v;
            if (dot < 0) {
                // A missing key leaves the preference untouched; an explicit null goes on to put,
                // which clears it for most item kinds.
                if (!c.has(i.path)) continue;
                v = nul(c.opt(i.path));
            } else {
                JSONObject o = c.optJSONObject(i.path.substring(0, dot));
                if (o == null || !o.has(i.path.substring(dot + 1))) continue;
                v = nul(o.opt(i.path.substring(dot + 1)));
            }
            // 정수가 아닌 숫자는 반올림해 long 으로 정규화
            if (v instanceof Number && !(v instanceof Integer) && !(v instanceof Long))
                v = Math.round(((Number) v).doubleValue());
            // Non-integer numbers are first rounded to Long, for example 2.6 becomes 3. A stored
            // int 30 compared with an incoming 30.0 then gives "30" on both sides, so nothing is
            // written.
            if (i.same(i.get(all.get(i.key)), v)) continue; // 변경 없음
            i.put(e, v);
            // n counts only items actually handed to the editor.
            n++;
        }
        // 무시 대상·알려진 키는 조용히, 모르는 키는 경고
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            // Unknown top-level keys are only logged; nothing is stored for them.
            if (!known.contains(k)) { Log.w(TAG, "save: unmapped " + k); continue; }
            // Only src_* and srv objects have their fields checked one level down.
            if (k.startsWith("src_") || k.equals("srv")) {
                JSONObject o = c.optJSONObject(k);
                if (o == null) continue;     // null 이나 객체가 아닌 값 — 살펴볼 하위 키가 없다
                for (Iterator<String> it2 = o.keys(); it2.hasNext(); ) {
                    String f = k + "." + it2.next();
                    if (!known.contains(f)) Log.w(TAG, "save: unmapped " + f);
                }
            }
        }
        Log.i(TAG, "save " + n + " keys");
        // With no changes, true is returned without committing; otherwise the synchronous commit
        // result is returned.
        return n == 0 || e.commit();
    }

    /** 최초 1회: 레거시 통합 값 → 카메라별 키 팬아웃 + 평문 PW → MD5. 이후 no-op. */
    void migrate() {
        // Checks only whether the marker exists, not its value.
        if (sp.contains(KEY_MIGRATED)) return;
        Map<String, ?> all = sp.getAll();
        SharedPreferences.Editor e = sp.edit();
        // The res, codec and mic copies go only to these three cameras; screen is handled
        // separately.
        String[] cams = {"back", "front", "usb"}; // screen 은 해상도·코덱·마이크 별도

        Object res = all.get(K_RESOLUTION);
        // Copied only when the value looks like digits x digits, with all whitespace removed; for
        // example " 1280 x 720 " becomes "1280x720".
        if (res instanceof String && ((String) res).matches("\\s*\\d+\\s*x\\s*\\d+\\s*")) {
            for (String s : cams) e.putString(K_PREFIX + "src_" + s + ".res", ((String) res).replaceAll("\\s", ""));
        }

        Long kbps = num(all.get(K_KBPS));
        Long akbps = num(all.get(K_AKBPS));
        // Bitrates are copied to all four sources, including screen, cast to int.
        for (String s : new String[]{"back", "front", "usb", "screen"}) {
            if (kbps != null) e.putInt(K_PREFIX + "src_" + s + ".kbps", kbps.intValue());
            if (akbps != null) e.putInt(K_PREFIX + "src_" + s + ".akbps", akbps.intValue());
        }

        // An unset protocol counts as WebRTC; the protocol picks which legacy codec key feeds the
        // cameras, while screen always reads the WSS key.
        boolean rtc = "WebRTC".equals(all.get(K_PROTOCOL)) || !all.containsKey(K_PROTOCOL);
        String camCodec = codec(all.get(rtc ? K_CODEC_WEBRTC : K_CODEC_WSS));
        String scrCodec = codec(all.get(K_CODEC_WSS));
        if (camCodec != null) for (String s : cams)
            e.putString(K_PREFIX + "src_" + s + ".codec", camCodec);
        if (scrCodec != null)
            e.putString(K_PREFIX + "src_screen.codec", scrCodec);

        // 레거시 protocol 값 'WSS(Web Secure Socket)' → 'WebRTC'.
        if ("WSS(Web Secure Socket)".equals(all.get(K_PROTOCOL)))
            e.putString(K_PROTOCOL, "WebRTC");

        // Copied only when the stored value is a real Boolean.
        Object mic = all.get(K_MIC);
        if (mic instanceof Boolean) for (String s : cams)
            e.putBoolean(K_PREFIX + "src_" + s + ".mic", (Boolean) mic);

        // The three known labels become the codes p, l and fit, and any other value is skipped;
        // only back and front receive an orientation.
        Object or = all.get(K_ORIENT);
        String orient = "Portrait".equals(or) ? "p" : "Landscape".equals(or) ? "l"
                : "fit to screen".equals(or) ? "fit" : null;
        if (orient != null) for (String s : new String[]{"back", "front"})
            e.putString(K_PREFIX + "src_" + s + ".orient", orient);

        // The legacy screen frame rate goes only to the screen source.
        Long sfps = num(all.get(K_SCREEN_FPS));
        if (sfps != null) e.putInt(K_PREFIX + "src_screen.fps", sfps.intValue());

        // A non-empty plain password is hashed with a fixed prefix, and only when no hash is
        // stored yet; this step does not remove the plain key.
        Object pw = all.get(K_PW_PLAIN);
        if (pw instanceof String && !((String) pw).isEmpty() && !all.containsKey(K_PREFIX + "pw"))
            e.putString(K_PREFIX + "pw", MD5Hash.hash("Acme401:" + pw)); // 해시만 (평문 미저장)

        // The marker is written in the same commit, so if the commit fails, migration runs again
        // next time.
        e.putInt(KEY_MIGRATED, 1); // 이후 재실행 안 함

        // The commit result is only logged; callers cannot see a failure.
        boolean ok = e.commit();
        Log.i(TAG, "migrate " + ok);
    }

    /**
     * Any string containing "265" maps to H.265; every other string, including an empty one, maps
     * to H.264, and non-strings give null.
     */
    private static String codec(Object v) {
        if (!(v instanceof String)) return null;
        return ((String) v).contains("265") ? "H.265" : "H.264";
    }
}
