/*
 * Static helpers for the login flow. getLoginType picks a login type from the current network and
 * also stores the detected network type in a static field on every call. startAuthActivity
 * launches AuthActivity with the request data as intent extras. The rest are small string
 * utilities: DES-then-Base64 encryption, dashless UUIDs and phone masking.
 */
package cm.pass.sdk.a;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import cm.pass.sdk.activity.AuthActivity;
import cm.pass.sdk.auth.AuthnHelper;

import java.util.UUID;

/**
 * 登录辅助类
 **/
public class LoginUtil {

    private static int networkType;

    /**
     * Encrypts the default-charset bytes of both arguments with Crypto.desEncrypt, then
     * Base64-encodes the result with NO_WRAP so the output has no line breaks.
     */
    public static String encryptData(String dataAsUTF8, String desKey) {
        byte[] data = Crypto.desEncrypt(dataAsUTF8.getBytes(), desKey.getBytes());
        return Base64Util.encode(data, Base64.NO_WRAP);
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 获取登录类型
     * 
     * @param context
     * @return -1 无网络 3 wap接入方式 4 数据短信 5 up方式
     */
    public static String getLoginType(Context context) {
        String loginType;
        networkType = NetworkUtil.getNetworkType(context);
        Logger.logInfo("networkType", String.valueOf(networkType));
        // The checks run in a fixed order: no network first, then WAP, and only after that the SMS
        // test. A WAP connection therefore never reaches isSmsNetwork, and everything left over
        // falls to the OAUTH type.
        if (networkType == NetworkUtil.NETWORK_NONE) {
            Logger.logInfo("LoginType", "无网络");
            loginType = AuthnHelper.LOGIN_TYPE_NONE;// 无网络
        }
        else if (networkType == NetworkUtil.NETWORK_WAP) {// 先判断wap方式
            Logger.logInfo("LoginType", "wap接入");
            loginType = AuthnHelper.LOGIN_TYPE_WAP;// wap方式
        }
        else {
            if (NetworkUtil.isSmsNetwork(context)) {// 判断移动短信网络
                Logger.logInfo("LoginType", "数据短信");
                loginType = AuthnHelper.LOGIN_TYPE_SMS;// 短信网络
            }
            else {// 其余的都作为up方式
                Logger.logInfo("LoginType", "UP方式");
                loginType = AuthnHelper.LOGIN_TYPE_OATUH;// up方式
            }
        }
        return loginType;
    }

    public static void startAuthActivity(Context context, String loginType, String appId,
            String appKey, String accessToken, String uniqueid, String account, String passId) {
        // These extra keys must match the ones AuthActivity.onCreate reads back.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("loginType", loginType);
        intent.putExtra("appId", appId);
        intent.putExtra("appKey", appKey);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("uniqueid", uniqueid);
        intent.putExtra("account", account);
        intent.putExtra("passId", passId);
        context.startActivity(intent);
    }

    /**
     * Keeps the first three characters and everything from index 7 on, replacing indices 3 to 6,
     * e.g. "12345678901" becomes "123XXXX8901". A string shorter than 7 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String maskPhone(String phone) {
        return phone.substring(0, 3) + "XXXX" + phone.substring(7);
    }
}
