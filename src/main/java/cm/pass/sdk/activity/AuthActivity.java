/*
 * Shows the one-tap login screen and drives the token request. onCreate reads the extras set by
 * LoginUtil.startAuthActivity, builds the views and starts login 100 ms later. With a cached
 * accessToken, a 3-second timer reports it as success; otherwise AuthnHelper is asked for a token
 * with smsListener, which falls back to the OAUTH type on any non-"000" result. Every outcome
 * reaches the app through helper.getmTokenListener(). quitActivity sets isCancel and removes the
 * timer so nothing more is reported once the screen closes.
 */
package cm.pass.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.pass.sdk.a.LoginUtil;
import cm.pass.sdk.a.ResourceUtil;
import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.TokenListener;
import cm.pass.sdk.auth.ResultBuilder;
import cm.pass.sdk.auth.WaitingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 一键登录
 **/
public class AuthActivity extends Activity implements OnClickListener {
    private LinearLayout umcHeadLayout;
    private ImageView backButton;
    private TextView appNameView;
    private LinearLayout loginButton;
    private TextView accountInfo, loginText;
    private TextView authAccountBt;
    private WaitingBar loginWaitBar;

    private Handler myHandle = new Handler();
    private String accessToken, appId, appKey, loginType, uniqueid, account, passId;
    private AuthnHelper helper;
    /**
     * Set by quitActivity and by the switch-account click. While it is true, smsListener drops
     * results; login clears it again.
     */
    private boolean isCancel = false;
    private JSONObject resultJson = null;

    private Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "umc_login"));
        loginType = getIntent().getStringExtra("loginType");
        appId = getIntent().getStringExtra("appId");
        appKey = getIntent().getStringExtra("appKey");
        accessToken = getIntent().getStringExtra("accessToken");
        uniqueid = getIntent().getStringExtra("uniqueid");
        account = getIntent().getStringExtra("account");
        passId = getIntent().getStringExtra("passId");
        initView();
        helper = AuthnHelper.getInstance(this);
        // login runs on myHandle 100 ms after onCreate returns, not inside onCreate itself.
        myHandle.postDelayed(new Runnable() {

            @Override
            public void run() {
                login();
            }
        }, 100);
    }

    private void initView() {
        // Moves the view horizontally from 0 to +10 px over 600 ms, and CycleInterpolator(1000)
        // makes that motion oscillate.
        animation = new TranslateAnimation(0, +10, 0, 0);
        animation.setDuration(600);
        CycleInterpolator cycleInterpolator = new CycleInterpolator(1000);
        animation.setInterpolator(cycleInterpolator);

        umcHeadLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "umc_login_head"));
        backButton = (ImageView) findViewById(ResourceUtil.getId(this, "umc_back_bt"));
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here the activity closes before the result is reported. onBackPressed reports
                // the same result first and then closes.
                quitActivity();
                helper.getmTokenListener().onGetTokenComplete(
                        ResultBuilder.build("102121", "", "", "", "auth_code", ""));
            }
        });
        appNameView = (TextView) findViewById(ResourceUtil.getId(this, "umc_app_name"));
        appNameView.setText(ResourceUtil.getAppInfo(this).getAppName());

        authAccountBt = (TextView) findViewById(ResourceUtil.getId(this, "umc_auth_account"));
        authAccountBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests an OAUTH-type token directly. Setting isCancel makes any late
                // smsListener result be ignored, and removing timerRunnable stops a cached token
                // from being reported. Only outhTokenListener's result then reaches the app.
                helper.getAccessTokenByType(AuthActivity.this, appId, appKey, AuthnHelper.LOGIN_TYPE_OATUH, outhTokenListener);
                isCancel = true;
                myHandle.removeCallbacks(timerRunnable);

            }
        });

        loginButton = (LinearLayout) findViewById(ResourceUtil.getId(this, "umc_login_bt"));
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path: login clears isCancel and runs the whole flow again.
                login();
            }
        });
        accountInfo = (TextView) findViewById(ResourceUtil.getId(this, "umc_account_info"));
        accountInfo.setText(account);
        loginText = (TextView) findViewById(ResourceUtil.getId(this, "umc_login_text"));
        loginWaitBar = (WaitingBar) findViewById(ResourceUtil.getId(this, "umc_waitbar"));

        LinearLayout layout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(Color.parseColor("#b0000000"));

        LinearLayout linear1 = new LinearLayout(this);
        linear1.setOrientation(LinearLayout.HORIZONTAL);
        linear1.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(this);
        textView.setLayoutParams(layoutParams);
        textView.setText("正在获取权限登录...");
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(22, 2.0f);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(false);
        linear1.addView(progressBar);
        linear1.addView(textView);
        layout.addView(linear1, layoutParams);

    }

    @Override
    public void onClick(View v) {

    }

    private void quitActivity() {
        // isCancel must be set and the timer removed before finish. Otherwise a pending
        // timerRunnable could still report the cached token, or a late smsListener result could be
        // forwarded, after the activity is gone.
        isCancel = true;
        myHandle.removeCallbacks(timerRunnable);
        finish();
    }

    TokenListener smsListener = new TokenListener() {

        @Override
        public void onGetTokenComplete(JSONObject jsonobject) {
            // Once cancelled, the result is dropped and not forwarded.
            if (!isCancel) {
                resultJson = jsonobject;
                try {
                    // A "000" resultcode is forwarded unchanged, and closing is posted to
                    // myHandle. Any other code is not forwarded: the request is retried as the
                    // OAUTH type, and the app sees only that second result. A missing resultcode
                    // throws JSONException, which is only printed, so the app gets nothing from
                    // this path.
                    if ("000".equals(resultJson.getString("resultcode"))) {
                        helper.getmTokenListener().onGetTokenComplete(resultJson);
                        myHandle.post(new Runnable() {

                            @Override
                            public void run() {
                                quitActivity();
                            }
                        });
                    }
                    else {
                        myHandle.post(new Runnable() {

                            @Override
                            public void run() {
                                helper.getAccessTokenByType(AuthActivity.this, appId,
                                        appKey, AuthnHelper.LOGIN_TYPE_OATUH, outhTokenListener);
                            }
                        });
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    TokenListener outhTokenListener = new TokenListener() {

        @Override
        public void onGetTokenComplete(JSONObject jsonobject) {
            // Forwards every OAUTH result, success or not, then closes the activity. Unlike
            // smsListener, it does not check isCancel.
            helper.getmTokenListener().onGetTokenComplete(jsonobject);
            myHandle.post(new Runnable() {

                @Override
                public void run() {
                    quitActivity();
                }
            });
        }
    };

    private void login() {
        // The loginType from the intent is replaced by a fresh network check on every attempt.
        loginType = LoginUtil.getLoginType(this);
        loginText.setText("正在自动登录");
        loginWaitBar.setVisibility(View.VISIBLE);
        loginWaitBar.startAnimation();
        loginButton.setClickable(false);
        isCancel = false;
        // A non-empty accessToken from the intent skips the network request. After 3000 ms,
        // timerRunnable reports it as a "000" result.
        if (accessToken != null && !"".equals(accessToken)) {
            myHandle.postDelayed(timerRunnable, 3000);
        }
        else {
            // Both branches make the same call, passing the detected loginType and smsListener.
            if (loginType.equals(AuthnHelper.LOGIN_TYPE_WAP)) {
                helper.getAccessTokenByType(this, appId, appKey, loginType, smsListener);
            }
            else {
                helper.getAccessTokenByType(this, appId, appKey, loginType, smsListener);
            }
        }
    }

    /**
     * Builds the success result from the intent's accessToken, uniqueid and passId, reports it,
     * then closes. quitActivity and the switch-account click remove it before it can fire.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            helper.getmTokenListener().onGetTokenComplete(
                    ResultBuilder.build("000", accessToken, uniqueid, "", "", passId));
            quitActivity();
        }
    };

    @Override
    public void onBackPressed() {
        // Reports the same result as the head back button, but before closing rather than after.
        helper.getmTokenListener().onGetTokenComplete(
                ResultBuilder.build("102121", "", "", "", "auth_code", ""));
        quitActivity();
    }
}
