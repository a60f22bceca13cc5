/*
 * Holds the gateway base address, read once when the class loads, and forwards the log switch to
 * the Logger singleton.
 */
package cm.pass.sdk.a;

/**
 * SDK 配置
 **/
public class AppConfig {
    /**
     * 认证网关地址，请求参数直接接在后面（func=...）。系统属性 cm.pass.sdk.authnHost 可改指其他网关。
     */
    public static final String AUTHN_HOST = System.getProperty("cm.pass.sdk.authnHost", "http://authn.example/authn?");

    /**
     * 打开或关闭 SDK 日志
     */
    public static void setEnabled(boolean enabled) {
        Logger.getInstance().setEnabled(enabled);
    }
}
