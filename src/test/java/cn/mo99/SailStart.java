/*
 * Runs Sail end to end once on a phone set for web login. It creates, starts and resumes the
 * activity, asks the image thread for an asset, removes the splash, logs in through the web page
 * and then pays. Messages go through Sail.handler and the main looper is idled after each one, so
 * each step finishes before the next; Host.await counts native calls to wait for the asynchronous
 * image load and login.
 */
package cn.mo99;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import cn.mo99.sail.Sail;
import cn.mo99.thirdparty.ThirdpartySdkLoginParams;
import cn.mo99.thirdparty.ThirdpartySdkPayParams;

import libgame.ShadowDeviceJniHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches Sail as Android does, with the login gateway stand-in running, and
 * plays the native game's part once. The native stand-in prints each call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SailStart {

    /**
     * Queues the message on Sail.handler and idles the main looper, so it is handled before
     * returning.
     */
    private static void post(int what, Object obj) {
        Message.obtain(Sail.handler, what, obj).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Host.webPhone();
        Robolectric.buildActivity(Sail.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Sail.thread.loadImageAsnyc("placeholder.png", 1);
        // Waits for three calls: the two version calls made during create plus the image callback.
        Host.await(() -> ShadowDeviceJniHelper.calls.size() == 3);
        post(Sail.REMOVE_SPLASH_VIEW, null);

        post(Sail.LOGIN, new ThirdpartySdkLoginParams(2));
        System.out.println("[browser] redirected to " + Host.webLogin(Host.PHONE, Host.PASSWORD));
        // The fourth native call is the login result; it arrives after the redirect, so it is
        // awaited.
        Host.await(() -> ShadowDeviceJniHelper.calls.size() == 4);

        post(Sail.PAY, new ThirdpartySdkPayParams("30000001", "order-1"));
    }
}
