/*
 * Robolectric tests of the gateway calls made through the SDK helper. They cover SIM login by WAP
 * and SMS, web login with an auth code, orders, and the user, status and bill queries. Each test
 * sets the phone up through Host, then reads results either in order through next() or by index in
 * results, which collects every result the listener got in that test.
 */
package cm.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import cm.pass.sdk.a.Crypto;
import cm.pass.sdk.a.LoginUtil;
import cm.pass.sdk.a.TokenStore;
import cm.pass.sdk.model.LoginInfo;

import cn.mo99.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's calls to the login gateway, against its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest extends SdkCaller {
    /**
     * Login type "3" is WAP and "4" is SMS. The returned object is the next result the listener
     * got.
     */
    private JSONObject simLogin(String imsi, String loginType) {
        Host.smsPhone(imsi);
        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, loginType, listener);
        return next();
    }

    @Test
    public void simLoginSavesTheTokenEncryptedForThatSim() throws Exception {
        JSONObject wap = simLogin(Host.IMSI, "3");
        assertEquals("000", wap.getString("resultcode"));
        assertEquals("U13800138000", wap.getString("uniqueid"));
        assertEquals("P0001", wap.getString("passId"));
        // expiresIn comes back as text here, while the saved LoginInfo holds it as the int 24.
        assertEquals("24", wap.getString("expiresIn"));

        JSONObject sms = simLogin(Host.IMSI, "4");
        Thread.sleep(2);
        // The SMS login has saved its record. simId is "SIM-" plus the IMSI, and both the token
        // and the masked phone decrypt with key "12345678".
        LoginInfo saved = TokenStore.getInstance(activity.getApplicationContext()).getValidToken();
        assertEquals("SIM-" + Host.IMSI, saved.getSimId());
        assertEquals(24, saved.getExpiresIn());
        assertEquals(sms.getString("accessToken"), Crypto.decrypt("12345678", saved.getEncryptedToken()));
        assertEquals("138XXXX8000", Crypto.decrypt("12345678", saved.getEncryptedPhone()));
        // LoginUtil.encryptData and Crypto.decrypt round-trip under the same key.
        assertEquals("138XXXX8000", Crypto.decrypt("12345678", LoginUtil.encryptData("138XXXX8000", "12345678")));

        // An IMSI the gateway does not know gives 102201 with its description.
        JSONObject unknown = simLogin("460000000000000", "4");
        assertEquals("102201", unknown.getString("resultcode"));
        assertEquals("未知用户", unknown.getString("resultdesc"));
    }

    @Test
    public void webLoginExchangesTheAuthCodeOnceForAToken() throws Exception {
        Host.webPhone();
        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        // A wrong password gives no redirect.
        assertNull(Host.webLogin(Host.PHONE, "wrong"));
        String redirect = Host.webLogin(Host.PHONE, Host.PASSWORD);
        JSONObject login = next();
        assertEquals("000", login.getString("resultcode"));
        assertEquals("U13800138000", login.getString("uniqueid"));
        assertEquals("P0001", login.getString("passId"));
        assertNotNull(TokenStore.getInstance(activity.getApplicationContext()).getValidToken());

        // Replaying the same redirect, and so the same auth code, on a second login gives 102203:
        // a code is exchanged only once.
        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        Host.redirect(redirect);
        assertEquals("102203", next().getString("resultcode"));
    }

    @Test
    public void webLoginReportsPageErrorAndMissingAuthCode() throws Exception {
        Host.webPhone();
        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        WebView web = Host.loginPage();
        // A load error on the login page ends the login at once with 102101, the same code an
        // unreachable gateway gives.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
        assertEquals("102101", results.get(0).getString("resultcode"));

        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        // A redirect carrying account and passId but no auth code, and one with no query at all,
        // both end with 102199.
        Host.redirect("http://dev.example?account=13800138000&passId=P0001");
        assertEquals("102199", results.get(1).getString("resultcode"));

        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        Host.redirect("http://dev.example");
        assertEquals("102199", results.get(2).getString("resultcode"));
    }

    @Test
    public void backWhileThePageLoadsCancelsOnce() throws Exception {
        Host.webPhone();
        helper.getAccessTokenByType(activity, Host.APP_ID, Host.APP_KEY, "5", listener);
        WebView web = Host.loginPage();
        // onPageStarted shows the loading dialog, and the key events are sent to that dialog
        // directly.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_BACK}) {
            loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The volume key is ignored, and the Back press, both down and up, yields exactly one
        // cancel result, 102121.
        assertEquals(1, results.size());
        assertEquals("102121", results.get(0).getString("resultcode"));
    }

    @Test
    public void orderAfterSmsLoginIsUnpaidUntilTheSubscriberPays() throws Exception {
        Host.smsPhone(Host.IMSI);
        helper.getAuthnOrder(activity, Host.APP_ID, Host.APP_KEY, "wabp-001", listener);
        JSONObject unpaid = next();
        assertEquals("102205", unpaid.getString("resultcode"));
        assertEquals("未支付", unpaid.getString("resultdesc"));

        // Marking the phone as paid turns the same order for wabp-001 from 102205 into success.
        Host.GATEWAY.markPaid(Host.PHONE);
        helper.getAuthnOrder(activity, Host.APP_ID, Host.APP_KEY, "wabp-001", listener);
        JSONObject paid = next();
        assertEquals("000", paid.getString("resultcode"));
        assertEquals("订购成功", paid.getString("resultdesc"));
    }

    @Test
    public void userStatusAndBillNeedEveryArgumentAndAValidToken() throws Exception {
        // Each empty argument is rejected with resultcode 102. The three results are already in
        // place, in call order, without waiting.
        helper.getUserInfo("", "t", "u", listener);
        helper.getStatusByMobileNumber(Host.APP_ID, "", "u", listener);
        helper.getBillByMobileNumber(Host.APP_ID, "t", "", listener);
        assertEquals("102", results.get(0).getString("resultcode"));
        assertEquals("appid is null", results.get(0).getString("resultdesc"));
        assertEquals("accessToken is null", results.get(1).getString("resultdesc"));
        assertEquals("uniqueId is null", results.get(2).getString("resultdesc"));

        JSONObject login = simLogin(Host.IMSI, "4");
        String token = login.getString("accessToken");
        String uniqueId = login.getString("uniqueid");
        // With the token and uniqueid from an SMS login, each query's data fields appear at the
        // top level of the result.
        helper.getUserInfo(Host.APP_ID, token, uniqueId, listener);
        assertEquals(Host.PHONE, next().getString("msisdn"));
        helper.getStatusByMobileNumber(Host.APP_ID, token, uniqueId, listener);
        assertEquals("正常", next().getString("status"));
        helper.getBillByMobileNumber(Host.APP_ID, token, uniqueId, listener);
        assertEquals("36.50", next().getString("bill"));

        // A token the gateway does not know gives 102204.
        helper.getUserInfo(Host.APP_ID, "not-a-token", uniqueId, listener);
        JSONObject invalid = next();
        assertEquals("102204", invalid.getString("resultcode"));
        assertEquals("token无效", invalid.getString("resultdesc"));
    }
}
