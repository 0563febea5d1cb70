/*
 * Computes MD5 digests of strings, either as lowercase hex text via asHex or as raw bytes, and
 * converts hex text back to bytes.
 */
package xyz.prinefen.webrtc;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {
    private static final String TAG = MD5Hash.class.getSimpleName();

    /**
     * Each byte is masked to 0..255 and padded to two digits: 0x0a gives "0a", and (byte) -1 gives
     * "ff".
     */
    private static String asHex(byte[] buf, int start, int len) {
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        for(int i = start; i < len + start; i++) {
            if((buf[i] & 0xff) < 0x10)
                strbuf.append("0");
            strbuf.append(Integer.toHexString(buf[i] & 0xff));
        }
        return strbuf.toString();
    }
    
    public static byte[] reverseHex(String hex) {
        // Reads two characters per byte, so with an odd length the last character is ignored. For
        // example, "0aff" gives {10, -1}.
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++)
            bts[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bts;
    }
    
    /**
     * Any exception, such as one from a null argument, is logged and becomes a null result.
     */
    public static String hash(String string) {
        try {
            return hash(string.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
        return null;
    }
    public String doHash(String aString) {
        // Encodes with the platform default charset, unlike the static hash(String), which uses
        // UTF-8.
        return hash(aString.getBytes());
    }

    private static String hash(byte []bArray) {
        // Stays empty if MD5 is unavailable. Otherwise the 16-byte digest becomes 32 hex
        // characters.
        String reString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bArray);
            byte[] bytes = md.digest();
            reString = asHex(bytes, 0, bytes.length);
        }
        catch(NoSuchAlgorithmException nsae) {
        }
        return reString;
    }

    public static byte[] byte_hash(String string) throws NoSuchAlgorithmException {
        // Gives the same digest as hash(String) in raw form, but a missing algorithm is thrown to
        // the caller.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(string.getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }
}
