/*
 * Receives a gateway login reply split into fields, plus the whole reply as text in xmlData.
 */
package cm.pass.sdk.callback;

/**
 * 认证网关的登录结果
 */
public interface AuthCallback {
    void onCallback(boolean success, String resultCode, String resultDesc, String uniqueId, String accessToken,
            String expiresIn, String account, String passId, String xmlData);
}
