/*
 * Sets device state for the tests through Robolectric shadows: the SIM's identity and the active
 * network, with smsPhone and webPhone as the two setups the tests use. It also plays the browser:
 * it finds the login WebView in the latest dialog, fetches and posts its page over HTTP, and
 * passes any redirect to the page's WebViewClient. LoginGateway starts once when the class loads
 * and stays up for every test in the JVM, while await pumps the main looper as other threads work.
 */
package cn.mo99;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cm.pass.sdk.a.TokenStore;

import gateway.LoginGateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import libgame.ShadowDeviceJniHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as the device and its user do it: the SIM and network state, the browser that
 * follows the login page, and the login gateway stand-in the SDK talks to.
 */
public class Host {
    /**
     * Started during class initialisation. If start throws IOException, startGateway rethrows it
     * unchecked, loading Host fails, and every test that touches it errors.
     */
    public static final LoginGateway GATEWAY = startGateway();

    public static final String IMSI = "460001234567890";
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "sail1234";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    private static LoginGateway startGateway() {
        try {
            return LoginGateway.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process: the native game and the SDK's token store forget the last test. */
    public static void freshProcess() {
        // The native call log is a static list; without clearing, calls from earlier tests would
        // shift the indices that tests assert on.
        ShadowDeviceJniHelper.calls.clear();
        // Sets the static TokenStore instance to null by reflection, so the previous test's
        // singleton is no longer referenced.
        ReflectionHelpers.setStaticField(TokenStore.class, "instance", null);
    }

    /** The SIM: its operator (MCC+MNC), IMSI and serial number. */
    public static void sim(String operator, String imsi, String serial) {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setSimSerialNumber(serial);
    }

    /** The active network: a ConnectivityManager type and its access point, or none for null. */
    public static void network(Integer type, String apn) {
        // A null type leaves info null, which clears the active network. Otherwise the network is
        // connected and available, with apn as its extra info.
        NetworkInfo info = null;
        if (type != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
            shadowOf(info).setExtraInfo(apn);
        }
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** A China Mobile SIM on the operator's data network, where the SDK logs in by SMS. */
    public static void smsPhone(String imsi) {
        // The 46000 operator and the cmnet access point make up the SMS case. The serial comes
        // from the IMSI, so Host.IMSI gives SIM-460001234567890 and different IMSIs count as
        // different SIMs.
        sim("46000", imsi, "SIM-" + imsi);
        network(ConnectivityManager.TYPE_MOBILE, "cmnet");
    }

    /** Another operator's SIM on Wi-Fi, where the SDK logs in through the web page. */
    public static void webPhone() {
        // A 46001 operator with a fixed IMSI and serial, on Wi-Fi with no access point name.
        sim("46001", "460011111111111", "SIM-WEB");
        network(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Runs the main looper until done holds, while the SDK's requests run on their threads. */
    public static void await(BooleanSupplier done) {
        // Sets a ten-second wall-clock deadline. Each pass idles the main looper to run posted
        // callbacks, then sleeps 10 ms so the SDK's threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The login page's WebView in the dialog that shows last. */
    public static WebView loginPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find((ViewGroup) dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first over the children in order and returns the first WebView found, or null
     * if the tree has none.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The browser: fetches the login page that the WebView was asked to load, posts the phone
     * number and password, and hands the redirect to the page's WebViewClient. Returns the
     * redirect, or null when the page came back instead.
     */
    public static String webLogin(String phone, String password) throws IOException {
        String url = shadowOf(loginPage()).getLastLoadedUrl();
        // Sends a GET first, checking that the page itself loads with 200, before the form is
        // posted to the same URL.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of the gateway's answer can be read
        // and handed to the WebView's client.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(("phone=" + URLEncoder.encode(phone, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                .getBytes("UTF-8"));
        // Closing the body stream ends the request body; getHeaderField then sends the request and
        // reads the response.
        out.close();
        String location = post.getHeaderField("Location");
        if (location != null) {
            // Only a redirect is passed on; when the page comes back there is nothing for the
            // client to see.
            redirect(location);
        }
        return location;
    }

    /** The browser follows a redirect of the login page. */
    public static void redirect(String location) {
        WebView web = loginPage();
        // Calls the page's WebViewClient directly with the redirect target, as a WebView would ask
        // it before navigating.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
