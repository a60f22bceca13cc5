package libgame;

import cn.mo99.sail.DeviceJniHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game (libgame): a Robolectric shadow of DeviceJniHelper's native
 * methods that records and prints each call it is handed.
 */
@Implements(DeviceJniHelper.class)
public class ShadowDeviceJniHelper {
    /** Each call, as "method arguments...", in the order received. */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    /** A copy of the bytes of the last image handed over, null when it came without any. */
    public static volatile byte[] lastImage;

    /**
     * Robolectric runs these methods in place of the native ones, so no call reaches the game
     * library; each is only printed and added to calls.
     */
    private static void record(String call) {
        System.out.println("[libgame] " + call);
        calls.add(call);
    }

    @Implementation
    protected static void setApkVersionName(String versionName) {
        record("setApkVersionName " + versionName);
    }

    @Implementation
    protected static void setApkVersionCode(String versionCode) {
        record("setApkVersionCode " + versionCode);
    }

    @Implementation
    protected static void onLoadImageAsny(String pngPath, int dataLen, byte[] data, int handler) {
        lastImage = data == null ? null : Arrays.copyOf(data, dataLen);
        record("onLoadImageAsny " + pngPath + " " + dataLen + " " + (data == null ? "null" : "bytes") + " " + handler);
    }

    @Implementation
    protected static void onLoginEnd(int handler, String json) {
        record("onLoginEnd " + handler + " " + json);
    }
}
