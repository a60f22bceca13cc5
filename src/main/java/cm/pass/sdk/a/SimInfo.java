/*
 * Reads the SIM serial number and IMSI through TelephonyManager. A null answer, or a
 * SecurityException from a missing permission, becomes an empty string. getInstance builds a new
 * object each time around the given context's telephony service.
 */
package cm.pass.sdk.a;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 本机SIM卡信息，取不到时为空串
 **/
public class SimInfo {
    private TelephonyManager telephonyManager;

    private SimInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static SimInfo getInstance(Context context) {
        return new SimInfo(context);
    }

    /**
     * SIM卡序列号
     */
    public String getSimId() {
        try {
            return nonNull(telephonyManager.getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * IMSI
     */
    public String getSubscriberId() {
        try {
            return nonNull(telephonyManager.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
