/*
 * Robolectric tests of AuthActivity, each screen opened through display after the phone is set up
 * for SMS login with a given IMSI. Results the listener receives pile up in results across
 * displays within one test, so later checks read index 1. An IMSI the gateway does not know makes
 * the SIM login fail, and the screen then opens the web login dialog instead.
 */
package cm.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cm.pass.sdk.activity.AuthActivity;
import cm.pass.sdk.auth.AuthDialog;

import cn.mo99.Host;
import cn.mo99.sail.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The one-key login screen, started as getAccessTokenOnDisplay starts it on a phone that logs in
 * by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends SdkCaller {
    /** The login screen that getAccessTokenOnDisplay opens, before its login starts. */
    private AuthActivity display(String imsi) {
        Host.smsPhone(imsi);
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        // The helper only starts an intent on the test activity. The screen is built from that
        // intent and taken through create, start and resume.
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(AuthActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInBySmsThenAgainWithTheSavedTokenAfterThreeSeconds() throws Exception {
        AuthActivity screen = display(Host.IMSI);
        assertEquals("Sail", text(screen, R.id.umc_app_name));
        assertEquals("本机号码", text(screen, R.id.umc_account_info));
        // After 100 ms the automatic login has begun and its text is shown.
        idleFor(100);
        assertEquals("正在自动登录", text(screen, R.id.umc_login_text));
        Host.await(() -> results.size() == 1);
        String token = results.get(0).getString("accessToken");
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(screen::isFinishing);

        Thread.sleep(2);
        screen = display(Host.IMSI);
        // With a token already saved for this SIM, the screen shows the masked phone number
        // instead of the generic label.
        assertEquals("138XXXX8000", text(screen, R.id.umc_account_info));
        idleFor(100);
        // A saved token is not reported at once. After 100 ms nothing new has arrived; only after
        // a further 3000 ms does the screen report the same token and finish.
        assertEquals(1, results.size());
        idleFor(3000);
        assertEquals(token, results.get(1).getString("accessToken"));
        assertEquals("U13800138000", results.get(1).getString("uniqueid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedSmsLoginFallsBackToTheWebPage() throws Exception {
        AuthActivity screen = display("460000000000000");
        idleFor(100);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        Host.webLogin(Host.PHONE, Host.PASSWORD);
        Host.await(() -> results.size() == 1);
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(screen::isFinishing);
    }

    @Test
    public void backAndBackButtonCancel() throws Exception {
        AuthActivity screen = display(Host.IMSI);
        screen.onBackPressed();
        // Both ways of leaving report 102121 without waiting and finish the screen.
        assertEquals("102121", results.get(0).getString("resultcode"));
        assertTrue(screen.isFinishing());

        screen = display(Host.IMSI);
        screen.findViewById(R.id.umc_back_bt).performClick();
        assertEquals("102121", results.get(1).getString("resultcode"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherAccountLinkGoesToTheWebPage() throws Exception {
        AuthActivity screen = display(Host.IMSI);
        // This link skips the SIM login and goes straight to the web page.
        screen.findViewById(R.id.umc_auth_account).performClick();
        Host.webLogin(Host.PHONE, Host.PASSWORD);
        Host.await(() -> results.size() == 1);
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(screen::isFinishing);
    }
}
