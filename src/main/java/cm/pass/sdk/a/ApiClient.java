/*
 * Sends each gateway call as an HTTP GET on a new thread: query builds the query string and answer
 * appends it to AppConfig.AUTHN_HOST. answer turns the reply body into a JSONObject. On any
 * failure it returns a 102101 result from ResultBuilder instead, so each call's callback fires
 * exactly once. requestToken spreads the answer into AuthCallback's fields, and request flattens
 * its data object into a map for ResultCallback. Both count a call as successful only when
 * resultcode is "000". Callbacks run on the worker thread, so callers must switch to the main
 * thread before touching views.
 */
package cm.pass.sdk.a;

import android.content.Context;

import cm.pass.sdk.auth.ResultBuilder;
import cm.pass.sdk.callback.AuthCallback;
import cm.pass.sdk.callback.ResultCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 认证网关接口。每个请求在后台线程中执行，结果在该线程回调；网关不可达时回调 102101。
 **/
public class ApiClient {
    private static final String TAG = "ApiClient";

    /**
     * 每个请求各自建立连接，无需预先准备
     */
    public static void init(Context context) {
    }

    /**
     * SIM卡登录（3 wap，4 短信），account 为 IMSI
     */
    public static void requestAccessToken(Context context, String msisdn, String account, String loginType,
            String appid, String appkey, String redirectUri, int networkType, AuthCallback callback) {
        // The IMSI goes out as imsi and the network type as its decimal text, so 0 becomes "0".
        // The context is not used.
        requestToken(query("SimLogin", "msisdn", msisdn, "imsi", account, "logintype", loginType, "appid", appid,
                "appkey", appkey, "redirecturi", redirectUri, "networktype", String.valueOf(networkType)), callback);
    }

    /**
     * 用网页登录得到的授权码换取 accessToken
     */
    public static void getAccessToken(Context context, String authCode, String appid, String appSecret,
            String redirectUri, AuthCallback callback) {
        // The app secret is sent under the same appkey parameter that SIM login uses for the app
        // key.
        requestToken(query("GetAccessToken", "authcode", authCode, "appid", appid, "appkey", appSecret,
                "redirecturi", redirectUri), callback);
    }

    public static void requestOrder(String appid, String wabpSub, String accessToken, String uniqueId, String passId,
            ResultCallback callback) {
        request(query("Order", "appid", appid, "wabpsub", wabpSub, "token", accessToken, "uniqueid", uniqueId,
                "passid", passId), callback);
    }

    public static void getUserInfo(String appid, String accessToken, String uniqueId, ResultCallback callback) {
        request(query("GetUserInfo", "appid", appid, "token", accessToken, "uniqueid", uniqueId), callback);
    }

    public static void getStatusByMobileNumber(String appid, String accessToken, String uniqueId,
            ResultCallback callback) {
        request(query("GetStatus", "appid", appid, "token", accessToken, "uniqueid", uniqueId), callback);
    }

    public static void getBillByMobileNumber(String appid, String accessToken, String uniqueId,
            ResultCallback callback) {
        request(query("GetBill", "appid", appid, "token", accessToken, "uniqueid", uniqueId), callback);
    }

    /**
     * params must alternate name and value. Names are appended as they are, and values are
     * URL-encoded as UTF-8, with a null value sent as empty. For example, query("GetBill",
     * "appid", "a b", "token", null) gives func=GetBill&appid=a+b&token=.
     */
    private static String query(String func, String... params) {
        StringBuilder sb = new StringBuilder("func=").append(func);
        try {
            for (int i = 0; i < params.length; i += 2) {
                sb.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this is not expected to run. Wrapping keeps the checked
            // exception off every caller.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * 网关的应答：resultcode、resultdesc 及其他字段；请求失败时为 102101
     */
    private static JSONObject answer(String query) {
        try {
            // The query is appended to the host string with no separator, so the configured host
            // must already end where a query begins.
            HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.AUTHN_HOST + query).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A failing HTTP status makes getInputStream throw, and that also ends in the 102101
            // result below.
            InputStream in = conn.getInputStream();
            try {
                // The \A delimiter makes the whole body one token. An empty body gives "", which
                // JSONObject rejects, and that also ends as 102101.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return new JSONObject(scanner.hasNext() ? scanner.next() : "");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.logError(TAG, "request failed: " + e);
            return ResultBuilder.build("102101", "网络连接异常");
        }
    }

    private static void requestToken(final String query, final AuthCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = answer(query);
                // optString yields "" for a missing field, so a reply without resultcode counts as
                // a failure rather than throwing.
                String resultCode = json.optString("resultcode");
                // xmlData receives the full JSON text, including fields that are not passed
                // separately.
                callback.onCallback("000".equals(resultCode), resultCode, json.optString("resultdesc"),
                        json.optString("uniqueid"), json.optString("accessToken"), json.optString("expiresIn"),
                        json.optString("account"), json.optString("passId"), json.toString());
            }
        }).start();
    }

    private static void request(final String query, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = answer(query);
                // Every value in data is turned to text with optString. A reply without data gives
                // an empty map, never null.
                Map<String, String> dataMap = new HashMap<String, String>();
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                        String key = keys.next();
                        dataMap.put(key, data.optString(key));
                    }
                }
                String resultCode = json.optString("resultcode");
                callback.onResult("000".equals(resultCode), resultCode, json.optString("resultdesc"), dataMap);
            }
        }).start();
    }
}
