package cm.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import cm.pass.sdk.activity.AuthActivity;
import cm.pass.sdk.auth.AuthDialog;
import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.TokenListener;

import cn.mo99.Host;
import cn.mo99.sail.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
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
public class AuthActivityTest {
    private final List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
    private final TokenListener listener = results::add;
    private Activity app;

    @Before
    public void setUp() {
        Host.freshProcess();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        AuthnHelper.init(app);
    }

    /** The login screen that getAccessTokenOnDisplay opens, before its login starts. */
    private AuthActivity display(String imsi) {
        Host.smsPhone(imsi);
        AuthnHelper.getInstance(app).getAccessTokenOnDisplay(app, Host.APP_ID, Host.APP_KEY, listener);
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(AuthActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInBySmsThenAgainWithTheSavedTokenAfterThreeSeconds() throws Exception {
        AuthActivity activity = display(Host.IMSI);
        assertEquals("Sail", text(activity, R.id.umc_app_name));
        assertEquals("本机号码", text(activity, R.id.umc_account_info));
        idleFor(100);
        assertEquals("正在自动登录", text(activity, R.id.umc_login_text));
        Host.await(() -> results.size() == 1);
        String token = results.get(0).getString("accessToken");
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(activity::isFinishing);

        Thread.sleep(2);
        activity = display(Host.IMSI);
        assertEquals("138XXXX8000", text(activity, R.id.umc_account_info));
        idleFor(100);
        assertEquals(1, results.size());
        idleFor(3000);
        assertEquals(token, results.get(1).getString("accessToken"));
        assertEquals("U13800138000", results.get(1).getString("uniqueid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSmsLoginFallsBackToTheWebPage() throws Exception {
        AuthActivity activity = display("460000000000000");
        idleFor(100);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        Host.webLogin(Host.PHONE, Host.PASSWORD);
        Host.await(() -> results.size() == 1);
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(activity::isFinishing);
    }

    @Test
    public void backAndBackButtonCancel() throws Exception {
        AuthActivity activity = display(Host.IMSI);
        activity.onBackPressed();
        assertEquals("102121", results.get(0).getString("resultcode"));
        assertTrue(activity.isFinishing());

        activity = display(Host.IMSI);
        activity.findViewById(R.id.umc_back_bt).performClick();
        assertEquals("102121", results.get(1).getString("resultcode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAccountLinkGoesToTheWebPage() throws Exception {
        AuthActivity activity = display(Host.IMSI);
        activity.findViewById(R.id.umc_auth_account).performClick();
        Host.webLogin(Host.PHONE, Host.PASSWORD);
        Host.await(() -> results.size() == 1);
        assertEquals("000", results.get(0).getString("resultcode"));
        Host.await(activity::isFinishing);
    }
}
