/*
 * Builds the JSONObject results that callers receive. Every result has resultcode and resultdesc;
 * the token overload adds the login fields and the map overload copies extra pairs in.
 */
package cm.pass.sdk.auth;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成返回给调用方的结果
 */
public class ResultBuilder {

    public static JSONObject build(String resultcode, String accessToken, String uniqueid, String expiresIn,
            String resultdesc, String passId) {
        JSONObject json = build(resultcode, resultdesc);
        try {
            // JSONObject.put with a null value removes the key, so a null accessToken, uniqueid,
            // expiresIn or passId is left out of the result.
            json.put("accessToken", accessToken);
            json.put("uniqueid", uniqueid);
            json.put("expiresIn", expiresIn);
            json.put("passId", passId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject build(String resultcode, String resultdesc) {
        return build(resultcode, resultdesc, null);
    }

    public static JSONObject build(String resultcode, String resultdesc, Map<String, String> dataMap) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultcode", resultcode);
            json.put("resultdesc", resultdesc);
            if (dataMap != null) {
                // Map entries are put after the code and description, so a key named resultcode or
                // resultdesc overwrites them.
                for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
