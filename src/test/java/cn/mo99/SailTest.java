/*
 * Checks Sail's lifecycle, its message handler and its callbacks to the native game through
 * ShadowDeviceJniHelper.calls, the ordered log of native calls. setUp only creates the activity,
 * so tests that need the SDK initialised call started first. post sends a message with arg1 and
 * idles the main looper, so its effect can be asserted right after. tearDown resets the static
 * paid flag and destroys the activity unless the test has already done so.
 */
package cn.mo99;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.mo99.sail.Sail;
import cn.mo99.thirdparty.ThirdpartySdkLoginParams;
import cn.mo99.thirdparty.ThirdpartySdkPayParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Permission;

import libgame.ShadowDeviceJniHelper;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The game shell as Android starts it, with the test playing the native game's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SailTest {
    private ActivityController<Sail> controller;
    private Sail sail;

    @Before
    public void setUp() {
        Host.freshProcess();
        controller = Robolectric.buildActivity(Sail.class).create();
        sail = controller.get();
    }

    @After
    public void tearDown() {
        Purchase.setPaid(false);
        // The isDestroyed check avoids destroying twice after the wake-lock test, which destroys
        // the activity itself.
        if (!sail.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void started() {
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * arg1 carries the game's handle, as the LOGIN_END test shows with 9.
     */
    private static void post(int what, Object obj, int arg1) {
        Message msg = Message.obtain(Sail.handler, what, obj);
        msg.arg1 = arg1;
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if no native call was made yet; every test has at least the two version calls from
     * create.
     */
    private String lastCall() {
        return ShadowDeviceJniHelper.calls.get(ShadowDeviceJniHelper.calls.size() - 1);
    }

    @Test
    public void startHandsOverTheVersionShowsTheSplashAndInitsTheSdk() {
        // create alone hands over the version name and code, adds a second view to the window's
        // decor, starts the image thread, takes the wake lock and shows a progress dialog.
        assertEquals("setApkVersionName 1.0", ShadowDeviceJniHelper.calls.get(0));
        assertEquals("setApkVersionCode 1", ShadowDeviceJniHelper.calls.get(1));
        assertEquals(2, ((ViewGroup) sail.getWindow().getDecorView()).getChildCount());
        assertTrue(Sail.thread.isAlive());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Starting and resuming dismisses that dialog and shows the toast for a successful SDK
        // init.
        started();
        assertFalse(progress.isShowing());
        assertEquals("初始化：初始化结果：初始化成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeSplashViewTakesTheSplashOff() {
        started();
        post(Sail.REMOVE_SPLASH_VIEW, null, 0);
        // One decor child remains, so the splash was the second view added at create.
        assertEquals(1, ((ViewGroup) sail.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void imageThreadHandsAssetBytesToTheGameAndMissingFilesAsEmpty() throws Exception {
        started();
        Sail.thread.loadImageAsnyc("placeholder.png", 7);
        // More than the two calls from create means the image callback has come.
        Host.await(() -> ShadowDeviceJniHelper.calls.size() > 2);
        InputStream in = sail.getAssets().open("placeholder.png");
        // The read must fill the buffer in one go, and that length is the byte count the call
        // reports.
        byte[] expected = new byte[in.available()];
        assertEquals(expected.length, in.read(expected));
        assertEquals("onLoadImageAsny placeholder.png " + expected.length + " bytes 7", lastCall());
        assertArrayEquals(expected, ShadowDeviceJniHelper.lastImage);

        Sail.thread.loadImageAsnyc("missing.png", 8);
        Host.await(() -> ShadowDeviceJniHelper.calls.size() > 3);
        // A missing asset is reported with length 0 and null data, still with its own handle 8.
        assertEquals("onLoadImageAsny missing.png 0 null 8", lastCall());
    }

    @Test
    public void loginAndPayBeforeInitOnlyShowAToast() {
        // Without started the SDK is not initialised. sendMessageAtFrontOfQueue and runOneTask run
        // just this message, ahead of anything else the main looper holds.
        Message login = Message.obtain(Sail.handler, Sail.LOGIN, new ThirdpartySdkLoginParams(3));
        Sail.handler.sendMessageAtFrontOfQueue(login);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("SDK未初始化", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Message pay = Message.obtain(Sail.handler, Sail.PAY, new ThirdpartySdkPayParams("30000001", "x"));
        Sail.handler.sendMessageAtFrontOfQueue(pay);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("SDK未初始化", ShadowToast.getTextOfLatestToast());
        // Only the two calls from create exist, so neither message reached the game.
        assertEquals(2, ShadowDeviceJniHelper.calls.size());
    }

    @Test
    public void loginThroughTheWebPageHandsTheTokenToTheGamesHandle() throws Exception {
        started();
        post(Sail.LOGIN, new ThirdpartySdkLoginParams(42), 0);
        // A redirect must come back, meaning the posted phone number and password were accepted.
        assertNotNull(Host.webLogin(Host.PHONE, Host.PASSWORD));
        Host.await(() -> lastCall().startsWith("onLoginEnd"));
        String call = lastCall();
        // The call starts with handle 42 from the login params, followed by the result JSON:
        // success, uid U13800138000 and a 32-character token.
        assertTrue(call, call.startsWith("onLoginEnd 42 "));
        JSONObject result = new JSONObject(call.substring("onLoginEnd 42 ".length()));
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals("U13800138000", result.getString("uid"));
        assertEquals(32, result.getString("token").length());
    }

    @Test
    public void loginReportsCancelAndNetworkErrors() throws Exception {
        started();
        post(Sail.LOGIN, new ThirdpartySdkLoginParams(5), 0);
        // Backing out of the web dialog reports isCancel to handle 5.
        ShadowDialog.getLatestDialog().onBackPressed();
        Host.await(() -> lastCall().startsWith("onLoginEnd"));
        assertEquals("onLoginEnd 5 {\"isCancel\":true}", lastCall());

        // With no network, handle 6 gets an errorInfo result within the same post, with no need to
        // await.
        Host.network(null, null);
        post(Sail.LOGIN, new ThirdpartySdkLoginParams(6), 0);
        assertEquals("onLoginEnd 6 {\"errorInfo\":\"登录失败,网络连接异常\"}", lastCall());
    }

    @Test
    public void loginEndHandsItsJsonToTheHandleInArg1() {
        started();
        post(Sail.LOGIN_END, "{\"isCancel\":true}", 9);
        assertEquals("onLoginEnd 9 {\"isCancel\":true}", lastCall());
    }

    @Test
    public void payOrdersWithThePayCodeAndPrintsTheBillingResult() {
        started();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output, since the billing result is only printed; the finally block
        // restores the original stream even on failure.
        System.setOut(new PrintStream(printed, true));
        try {
            // A progress dialog shown before paying is dismissed once the order is placed.
            sail.showProgressDialog();
            post(Sail.PAY, new ThirdpartySdkPayParams("30000001", "game-order-1"), 0);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The first order, unpaid, prints the unpaid line. After setPaid(true), the second
            // prints success with OrderID, Paycode 30000002 and tradeID.
            Purchase.setPaid(true);
            post(Sail.PAY, new ThirdpartySdkPayParams("30000002", "game-order-2"), 0);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\n");
        assertEquals("订购结果：未付费", lines[0]);
        assertTrue(lines[1], lines[1].matches("订购结果：订购成功,OrderID ： \\w+,Paycode:30000002,tradeID:\\w+"));
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        started();
        sail.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sail.isFinishing());

        sail.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button ends the process with System.exit. A security manager that permits
        // everything but refuses exit turns that exit into an exception the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the process should end");
        } catch (SecurityException e) {
            // Exit status is 0, and isFinishing afterwards shows that finish ran before the exit
            // call.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally keeps exits working for the rest of the JVM.
            System.setSecurityManager(null);
        }
        assertTrue(sail.isFinishing());
    }

    @Test
    public void wakeLockFollowsTheForegroundAndDestroyStopsTheImageThread() throws Exception {
        started();
        // Pausing releases the wake lock, and resuming takes it again.
        controller.pause();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Kept before destroy, because destroy sets Sail.thread to null.
        Thread thread = Sail.thread;
        controller.pause().stop().destroy();
        // join waits up to two seconds for the image thread to end.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(Sail.thread);
    }
}
