/*
 * Before each test, builds a fresh Robolectric activity with AuthnHelper initialised on it. Every
 * JSONObject the SDK hands to listener is collected into results in arrival order, and next waits
 * for the first result after those already seen.
 */
package cm.pass.sdk;

import android.app.Activity;

import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.TokenListener;

import cn.mo99.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The app that calls the login SDK: its activity, AuthnHelper, and the results its listener gets.
 */
public abstract class SdkCaller {
    protected Activity activity;
    protected AuthnHelper helper;
    /**
     * A copy-on-write list, so the listener can add results from the SDK's request threads while
     * the test thread reads them.
     */
    protected final List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
    protected final TokenListener listener = results::add;

    @Before
    public void setUp() {
        // Resets the native call log and the TokenStore singleton before the activity and SDK are
        // built, so no token from an earlier test is seen.
        Host.freshProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthnHelper.init(activity);
        helper = AuthnHelper.getInstance(activity);
    }

    /** The next result, once it has come. */
    protected JSONObject next() {
        // Counts before waiting, so the returned result is the first one added after that point.
        // If none arrives within await's ten seconds, the test fails.
        int count = results.size();
        Host.await(() -> results.size() > count);
        return results.get(count);
    }
}
