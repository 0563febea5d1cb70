/*
 * Uploads one recording, given as a File or a content Uri, over a wss connection to the /upload
 * path on MyApp.host. On open it sends a JSON upload header carrying the phone id, the feed from
 * msg_norav_dump, the name and size, then the file bytes as one binary frame. An upload reply
 * closes the socket; with result ok it also deletes a local file and reports a copy of
 * msg_norav_dump, tagged with the name, through Norav. msg_norav_dump is static, shared by every
 * instance, and read both in onOpen and on an ok reply.
 */
package xyz.prinefen.webrtc;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webui.Norav;

// 녹음 파일(File 또는 content Uri)을 서버의 /upload 로 올리는 WebSocket 클라이언트
public class WsClient extends WebSocketClient {
    /**
     * Static and shared by all instances; supplies the feed value for the header and the base of
     * the report sent after a successful upload.
     */
    public static JSONObject msg_norav_dump;
    private Uri uri_norav;
    private String name_norav;
    private String TAG = WsClient.class.getSimpleName();
    private File f_norav;

    private WsClient(URI url) {
        super(url);
        // When MyApp holds an SSL context, its socket factory is used for the wss connection;
        // otherwise the library default applies.
        if (MyApp.sslContext != null) setSocketFactory(MyApp.sslContext.getSocketFactory());
    }

    public WsClient(File f_norav) {
        this(URI.create(String.format("wss://%s/upload", MyApp.host)));

        this.f_norav = f_norav;
        name_norav = f_norav.getName();

        TAG = TAG + "[" + f_norav.getAbsolutePath() + "]";
        MyApp.log(Log.INFO, TAG, getURI().toString());
    }

    public WsClient(Uri uri_norav) {
        this(URI.create(String.format("wss://%s/upload", MyApp.host)));

        this.uri_norav = uri_norav;
        // The Uri's last path segment becomes the upload name, while a File upload uses the file
        // name.
        name_norav = uri_norav.getLastPathSegment();

        TAG = TAG + "[" + Uri.class.getSimpleName() + "]";
        MyApp.log(Log.INFO, TAG, getURI().toString());
    } // WsClient(Uri)

    private void upload(FileInputStream fis) throws JSONException, IOException {
        JSONObject msg_upload = (new JSONObject()).put("cmd", "upload").put("id", MyApp.phone);

        {
            msg_upload.put("feed", msg_norav_dump.optLong("feed")).put("name", name_norav);

            // available() on the freshly opened stream is taken as the byte count sent in the
            // header.
            msg_upload.put("size", fis.available());
        }

        msg_upload.put("version", MyApp.version).put("device", "android").put("locale", Locale.getDefault().getLanguage());
        send(msg_upload);

        try {
            FileChannel f_channel = fis.getChannel();
            // The whole file is mapped read-only and sent as a single binary frame after the
            // header, so the server receives metadata before bytes.
            MappedByteBuffer map =
                f_channel.map(FileChannel.MapMode.READ_ONLY, 0, f_channel.size());

            send(map);
        } finally {
            fis.close();
        }
    } // upload(FileInputStream)

    @Override
    public void onOpen(ServerHandshake record) {
        MyApp.log(Log.INFO, TAG, "onOpen: " + record.getHttpStatus() + ", " + record.getHttpStatusMessage());
        try {
            if (uri_norav != null) {
                // The descriptor is closed in finally after upload, which itself closes its
                // stream.
                ParcelFileDescriptor pfd =
                    MyApp.self.getContentResolver().openFileDescriptor(uri_norav, "r");

                try {
                    upload(new FileInputStream(pfd.getFileDescriptor()));
                } finally {
                    pfd.close();
                }
            } else if (f_norav != null) {
                upload(new FileInputStream(f_norav));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // Any JSON or I/O failure while opening or sending closes the socket without retrying.
            close();
        }
    } // onOpen(ServerHandshake)

    @Override
    public void onMessage(String message) {
        try {
            JSONObject response = new JSONObject(message);

            MyApp.log(Log.INFO, TAG, "onMessage: " + masked(message));

            // Any upload reply closes the socket, but the recording is reported, and a local file
            // deleted, only when the result is ok; otherwise the file stays for another try.
            if (response.optString("cmd").equals("upload")) {
                if (response.optString("result").equals("ok")) {
                    if (f_norav != null) f_norav.delete();
                    // 업로드가 끝나면 녹음 정보를 서버에 알린다.
                    try {
                        // Copied through its string form so the shared static object is not
                        // changed by the added result and name.
                        JSONObject msg_norav = new JSONObject(msg_norav_dump.toString());
                        msg_norav.put("result", "ok").put("name", name_norav);
                        Norav.sendToServer(msg_norav);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                close();
            }
        } catch (JSONException e) {
            Log.i(TAG, "onMessage: " + masked(message));
            e.printStackTrace();
        }
    } // onMessage(String)

    @Override
    public void onClose(int code, String reason, boolean remote) {
        MyApp.log(Log.INFO, TAG, "onClose: " + code + ", reason: " + reason + ", remote: " + remote);
    } // onClose(int, String, boolean)

    @Override
    public void onError(Exception e) {
        MyApp.log(Log.ERROR, TAG, "onError: " + e, e);
    } // onError(Exception)

    // 로그에 남기기 전에 pw/secret 값을 가린다.
    private static String masked(String frame) {
        // Only quoted string values are replaced: {"pw":"abc"} is logged as {"pw":"***"}.
        return frame.replaceAll("\"(pw|secret)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\"");
    }

    public void send(JSONObject msg) {
        try {
            // toString(1) indents with one space, so the text frame is pretty-printed JSON.
            String s = msg.toString(1);

            // Frames are sent only while the socket is open; otherwise they are logged as dropped.
            if (isOpen()) {
                super.send(s);

                MyApp.log(Log.INFO, TAG, "send: " + masked(s));
            } else
                MyApp.log(Log.INFO, TAG, "drop: " + masked(s));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } // send(JSONObject)

    @Override
    public void send(ByteBuffer buffer) {
        if (this.isOpen())
            super.send(buffer);
        else
            MyApp.log(Log.INFO, TAG, "drop: " + buffer);
    } // send(ByteBuffer)
}
