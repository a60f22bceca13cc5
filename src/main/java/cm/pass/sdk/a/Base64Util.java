/*
 * Thin wrappers over android.util.Base64; Crypto passes NO_WRAP so its output has no line breaks.
 */
package cm.pass.sdk.a;

import android.util.Base64;

/**
 * Base64 编解码，flags 同 android.util.Base64
 **/
public class Base64Util {

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(byte[] data, int flags) {
        return Base64.decode(data, flags);
    }
}
