/*
 * Reports connectivity from the active NetworkInfo, and whether the SIM's operator code is in
 * CMCC_OPERATORS. getNetworkType and getNetworkTypeCode read the same active network but differ.
 * The first needs a connection and collapses the network to NETWORK_WAP, NETWORK_OTHER or
 * NETWORK_NONE. The second passes the raw ConnectivityManager type even when the network is not
 * connected.
 */
package cm.pass.sdk.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 **/
public class NetworkUtil {
    public static final int NETWORK_WAP = 1;
    public static final int NETWORK_OTHER = 2;
    public static final int NETWORK_NONE = 3;

    /** 中国移动的 MCC+MNC */
    private static final String[] CMCC_OPERATORS = {"46000", "46002", "46004", "46007", "46008"};

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network; every caller checks for it.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return 3 无网络，1 移动网络的wap接入点，2 其他网络
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        String apn = info.getExtraInfo();
        // Only the end of the APN name is compared, ignoring case. A mobile network with APN
        // "MyWap" gives 1, and the same network with APN "internet" gives 2.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && apn != null && apn.toLowerCase().endsWith("wap")) {
            return NETWORK_WAP;
        }
        return NETWORK_OTHER;
    }

    /**
     * 是否中国移动的SIM卡，可走数据短信
     */
    public static boolean isSmsNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty operator matches no entry and gives false.
        String operator = tm.getSimOperator();
        for (String cmcc : CMCC_OPERATORS) {
            if (cmcc.equals(operator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发给认证网关的网络类型：ConnectivityManager 的网络类型，无网络时 -1
     */
    public static int getNetworkTypeCode(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? -1 : info.getType();
    }
}
