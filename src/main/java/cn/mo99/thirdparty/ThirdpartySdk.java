/*
 * Contract between the game shell and one channel SDK. Init comes first and login and pay follow,
 * while the activity lifecycle events and game exit are forwarded to the SDK.
 */
package cn.mo99.thirdparty;

import android.content.Intent;

/**
 * A channel's login and pay SDK as the game shell drives it.
 */
public interface ThirdpartySdk {
    /**
     * params carry the host activity and the app's id and key.
     */
    void initSdk(ThirdpartySdkInitParams params);

    /** Set once the SDK reports that its init has finished; login and pay wait for it. */
    void initSdkFinish(boolean b);

    void login(ThirdpartySdkLoginParams params);

    /** Hands a login result to the game's callback handle. */
    void loginEnd(int callbackHandler, String json);

    void pay(ThirdpartySdkPayParams p);

    void onNewIntent(Intent intent);

    void onAcitivtyResume();

    void onActivityPause();

    void onActivityDestory();

    /** True when the SDK handles the game's exit itself. */
    boolean onGameExit();
}
