/*
 * Receives a gateway query reply with its data object flattened into string pairs.
 */
package cm.pass.sdk.callback;

import java.util.Map;

/**
 * 认证网关的查询结果，dataMap 为网关返回的数据
 */
public interface ResultCallback {
    void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> dataMap);
}
