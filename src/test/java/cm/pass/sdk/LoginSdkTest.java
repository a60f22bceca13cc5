/*
 * Drives AuthnHelper's login calls, its token store, service lookup, SMS observer and log switch
 * from a Robolectric activity. Before each call the test sets the SIM and network through Host,
 * then reads the outcome from the listener's results, the next started activity or the latest
 * dialog. Steps within a test build on what the earlier ones left behind: results pile up in
 * order, saved tokens stay in the TokenStore singleton, and an open web dialog is closed with
 * cancelWebLogin before the next call. The login gateway that Host starts answers the SDK's
 * network requests.
 */
package cm.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cm.pass.sdk.a.AppConfig;
import cm.pass.sdk.a.SmsObserver;
import cm.pass.sdk.a.TokenStore;
import cm.pass.sdk.activity.AuthActivity;
import cm.pass.sdk.auth.AuthDialog;
import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.LoadingDialog;

import cn.mo99.Host;

import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The login SDK's own jobs, as an app calls AuthnHelper from its activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSdkTest extends SdkCaller {
    /**
     * Saves a user with the fixed uniqueId U1, account 138XXXX8000 and passId P1, so tests vary
     * only the token and expiresIn. The 2 ms pause lets time pass before the next step; the test
     * that saves expiresIn "1" expects that token to be invalid already.
     */
    private void saveToken(String token, String expiresIn) throws InterruptedException {
        TokenStore.getInstance(activity.getApplicationContext()).saveUser(token, "U1", "138XXXX8000", expiresIn, "P1");
        Thread.sleep(2);
    }

    /**
     * Reads resultcode from the newest result and throws if none has arrived, so it is used only
     * after calls that answer synchronously or after the looper has been idled.
     */
    private String lastCode() throws Exception {
        return results.get(results.size() - 1).getString("resultcode");
    }

    /**
     * Closes the web login dialog as the back key would, then runs the main looper so the
     * cancellation, and any result it produces, is delivered before the next assertion.
     */
    private void cancelWebLogin() {
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayLoginPicksItsWayByNetworkAndSavedToken() throws Exception {
        // With no active network the display login answers at once, so resultcode 102101 can be
        // read without waiting.
        Host.network(null, null);
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("102101", lastCode());

        // On mobile data through cmwap the SDK answers by starting an activity with loginType "3"
        // instead of calling the listener.
        Host.network(ConnectivityManager.TYPE_MOBILE, "cmwap");
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("loginType"));

        // A 46000 SIM with Host.IMSI on cmnet leads to loginType "4" instead.
        Host.smsPhone(Host.IMSI);
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("4", shadowOf(activity).getNextStartedActivity().getStringExtra("loginType"));

        // Another operator's SIM on Wi-Fi gets the web login dialog and no activity; the dialog is
        // cancelled so the next call starts clean.
        Host.webPhone();
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
        cancelWebLogin();

        // With a token saved, even on that Wi-Fi setup, the started AuthActivity carries the saved
        // token, account and passId from saveToken.
        saveToken("saved-token", "24");
        helper.getAccessTokenOnDisplay(activity, Host.APP_ID, Host.APP_KEY, listener);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("saved-token", intent.getStringExtra("accessToken"));
        assertEquals("138XXXX8000", intent.getStringExtra("account"));
        assertEquals("P1", intent.getStringExtra("passId"));
    }

    @Test
    public void implicitLoginUsesSavedTokenOrFallsBackToWebLogin() throws Exception {
        Host.network(null, null);
        // Implicit login also answers 102101 at once when there is no network.
        helper.getAccessTokenOnImplicit(activity, Host.APP_ID, Host.APP_KEY, true, listener);
        assertEquals("102101", lastCode());

        // With an IMSI other than Host.IMSI, the loading dialog shows while the request runs on
        // another thread. await pumps the main looper until the web dialog replaces it, and by
        // then the loading dialog is dismissed.
        Host.smsPhone("460000000000000");
        helper.getAccessTokenOnImplicit(activity, Host.APP_ID, Host.APP_KEY, true, listener);
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog);
        assertFalse(loading.isShowing());
        cancelWebLogin();

        // With Host.IMSI the request succeeds asynchronously, so await waits for the third result
        // (index 2, after the two earlier ones) and checks for resultcode 000.
        Host.smsPhone(Host.IMSI);
        helper.getAccessTokenOnImplicit(activity, Host.APP_ID, Host.APP_KEY, false, listener);
        Host.await(() -> results.size() == 3);
        assertEquals("000", lastCode());
        String token = results.get(2).getString("accessToken");
        Thread.sleep(2);
        // The second call answers synchronously with the same token and uniqueid U13800138000, so
        // the token saved by the first success is reused.
        helper.getAccessTokenOnImplicit(activity, Host.APP_ID, Host.APP_KEY, false, listener);
        assertEquals(token, results.get(3).getString("accessToken"));
        assertEquals("U13800138000", results.get(3).getString("uniqueid"));
    }

    @Test
    public void implicitLoginGoesToTheWebPageWhenTheGatewayTakesFiveSeconds() throws Exception {
        // Opens a raw connection to the host and port taken from AppConfig.AUTHN_HOST, so the test
        // can send a request that never finishes.
        URL gateway = new URL(AppConfig.AUTHN_HOST);
        Socket stall = new Socket(gateway.getHost(), gateway.getPort());
        try {
            // A request whose body never comes holds the gateway's one worker.
            stall.getOutputStream().write("POST /authn HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes());
            // Gives the gateway time to take the stalled request before the SDK's own request
            // arrives.
            Thread.sleep(100);
            Host.smsPhone(Host.IMSI);
            // The wait is timed on the main looper's clock. After 4999 ms no web dialog shows, and
            // one more millisecond brings it, so the fallback fires at exactly 5000 ms.
            helper.getAccessTokenOnImplicit(activity, Host.APP_ID, Host.APP_KEY, false, listener);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
            assertFalse(ShadowDialog.getLatestDialog() instanceof AuthDialog);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        } finally {
            // Closing in finally frees the gateway even if an assertion fails, because
            // Host.GATEWAY is shared by every later test.
            stall.close();
        }
        // After the cancel, the sleep and idle give the delayed request time to finish and post
        // whatever it would. Exactly one result must be recorded, so the late gateway answer adds
        // nothing.
        cancelWebLogin();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void oauthLoginUsesSavedTokenElseTheWebPage() throws Exception {
        Host.network(null, null);
        // With no network and no saved token, OAuth login answers 102101 at once.
        helper.getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("102101", lastCode());

        // With a SIM on mobile data it opens the web dialog, and cancelling that dialog reports
        // 102121.
        Host.smsPhone(Host.IMSI);
        helper.getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthDialog);
        cancelWebLogin();
        assertEquals("102121", lastCode());

        // A saved token comes back directly through the listener as the third result, with the
        // passId from saveToken.
        saveToken("saved-token", "24");
        helper.getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("saved-token", results.get(2).getString("accessToken"));
        assertEquals("P1", results.get(2).getString("passId"));
    }

    @Test
    public void savedTokenBelongsToItsSimUntilItExpiresAndLogOut() throws Exception {
        // Reads the store directly to see which token it treats as valid for the current SIM.
        TokenStore store = TokenStore.getInstance(activity.getApplicationContext());
        Host.sim("46000", Host.IMSI, "SIM-A");
        saveToken("token-a", "24");
        assertEquals("U1", store.getValidToken().getUniqueId());

        // Switching to SIM-B hides SIM-A's token. A token saved with expiresIn "1" is already
        // invalid after saveToken's pause, while one with "24" stays valid.
        Host.sim("46000", "460009999999999", "SIM-B");
        assertNull(store.getValidToken());
        saveToken("token-b", "1");
        assertNull(store.getValidToken());
        saveToken("token-b2", "24");
        // Even with no network, OAuth login hands back the valid saved token-b2 instead of 102101,
        // as the first result of this test.
        Host.network(null, null);
        helper.getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertEquals("token-b2", results.get(0).getString("accessToken"));

        // Back on SIM-A, its own user U1 is valid again, so each SIM keeps its saved user; logOut
        // returns true and leaves no valid token.
        Host.sim("46000", Host.IMSI, "SIM-A");
        assertEquals("U1", store.getValidToken().getUniqueId());
        assertTrue(helper.logOut());
        assertNull(store.getValidToken());
    }

    @Test
    public void latestServiceIsTheOneWithTheHighestVersion() {
        // Versions are registered in the order 1.0, 2.5, 2.0, so the answer "newest" is neither
        // the first nor the last resolved service and must come from comparing service_version.
        String[] names = {"old", "newest", "middle"};
        float[] versions = {1.0f, 2.5f, 2.0f};
        for (int i = 0; i < names.length; i++) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "sso." + names[i];
            info.serviceInfo.name = names[i];
            info.serviceInfo.metaData = new Bundle();
            info.serviceInfo.metaData.putFloat("service_version", versions[i]);
            // Each ResolveInfo is registered for the SSO service action, which getLatestService
            // must resolve to find them.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent("com.cmcc.sso.service.SsoService"), info);
        }
        assertEquals("newest", helper.getLatestService(activity).serviceInfo.name);
    }

    /** The phone's SMS store, as the host has it. */
    public static class SmsStore extends ContentProvider {
        /**
         * create(null) gives an in-memory database, built anew in onCreate, so every test starts
         * with an empty sms table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The test fills the address, body, date and read columns; person and type stay null.
            db.execSQL("create table sms (_id integer primary key, address text, person text, body text,"
                    + " date integer, type integer, read integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and passes projection, selection, args and sort order straight to
            // the table, with no grouping.
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers with the uri plus the new row id from insert; a failed insert puts -1 in
            // that path.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void smsObserverHandsOnTheNewestUnreadSmsFromTheGateway() {
        // Collects each message's obj on the main looper, so nothing is recorded until the looper
        // is idled.
        List<Object> received = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.obj);
            }
        };
        // Without the right to read SMS, the phone's store answers with no cursor.
        new SmsObserver(activity.getApplicationContext(), handler).onChange(false);
        SmsStore store = Robolectric.setupContentProvider(SmsStore.class, "sms");
        Uri sms = Uri.parse("content://sms/");
        // From 10658102 there are unread rows dated 1 and 3 and a read row dated 5; from 10086
        // there is an unread row dated 6. The expected "code 2222" is the newest unread row from
        // 10658102, skipping both the newer read row and the newer row from the other sender.
        Object[][] rows = {{"10658102", "old code 1111", 1L, 0}, {"10658102", "code 2222", 3L, 0},
                {"10658102", "read code 3333", 5L, 1}, {"10086", "other 4444", 6L, 0}};
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("address", (String) row[0]);
            values.put("body", (String) row[1]);
            values.put("date", (Long) row[2]);
            values.put("read", (Integer) row[3]);
            store.insert(sms, values);
        }
        new SmsObserver(activity.getApplicationContext(), handler).onChange(false);
        // Delivers both posted messages in order: the empty string from the first observer, made
        // before any store existed, then the matching body.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", received.get(0));
        assertEquals("code 2222", received.get(1));
    }

    @Test
    public void initSwitchesTheSdkLogOnAndOff() {
        Host.network(null, null);
        // Turns logging off, then clears earlier log lines so only this call's output is checked.
        AuthnHelper.init(activity, false);
        ShadowLog.clear();
        AuthnHelper.getInstance(activity).getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertTrue(ShadowLog.getLogsForTag("AuthnHelper").isEmpty());

        // Turning it back on makes the same no-network call write under the AuthnHelper tag.
        AuthnHelper.init(activity, true);
        AuthnHelper.getInstance(activity).getAccessTokenOnOuth(activity, Host.APP_ID, Host.APP_KEY, listener);
        assertFalse(ShadowLog.getLogsForTag("AuthnHelper").isEmpty());
    }
}
