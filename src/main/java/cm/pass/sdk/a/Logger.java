/*
 * Forwards error, debug and info messages to android.util.Log only while the shared static enabled
 * flag is true. setEnabled on the singleton instance flips that same static flag, so one call
 * silences or restores logging for every caller at once.
 */
package cm.pass.sdk.a;

import android.util.Log;

public class Logger {

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static final void logError(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static final void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static final void logInfo(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static boolean enabled = true;

    public static final Logger INSTANCE = new Logger();

}
