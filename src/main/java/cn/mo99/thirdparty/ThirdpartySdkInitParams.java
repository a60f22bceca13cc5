/*
 * Mutable holder for what initSdk needs: the hosting ThirdpartySdkActivity, through which the SDK
 * reaches context, dialogs and toasts, plus the app id and key. Every field stays null until it is
 * set.
 */
package cn.mo99.thirdparty;

public class ThirdpartySdkInitParams {
    private ThirdpartySdkActivity thirdpartySdkActivity;
    private String appId;
    private String appKey;

    public ThirdpartySdkActivity getThirdpartySdkActivity() {
        return thirdpartySdkActivity;
    }

    public void setThirdpartySdkActivity(ThirdpartySdkActivity thirdpartySdkActivity) {
        this.thirdpartySdkActivity = thirdpartySdkActivity;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
