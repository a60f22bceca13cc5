/*
 * Declares the Java-to-native entry points into the game. Each call fails with
 * UnsatisfiedLinkError unless the native library was loaded first.
 */
package cn.mo99.sail;

/**
 * Calls into the native game (libgame), which Sail loads when its class loads.
 */
public class DeviceJniHelper {

    /**
     * Version name and version code are both passed as strings.
     */
    public static native void setApkVersionName(String versionName);

    public static native void setApkVersionCode(String versionCode);

    /**
     * Hands an image the game asked for to its callback handle. A missing file comes with length
     * 0 and a null buffer.
     */
    public static native void onLoadImageAsny(String pngPath, int dataLen, byte[] data, int handler);

    public static native void onLoginEnd(int handler, String json);
}
