/*
 * Single callback through which the SDK hands its final login result to the caller.
 */
package cm.pass.sdk.auth;

import org.json.JSONObject;

/**
 * 认证结果回调，结果由 ResultBuilder 生成：resultcode、resultdesc，成功时还有 accessToken、uniqueid、expiresIn、passId
 */
public interface TokenListener {
    void onGetTokenComplete(JSONObject jsonObject);
}
