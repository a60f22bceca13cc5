/*
 * Runs an OAuth login inside a full-screen translucent dialog that holds a WebView, and turns the
 * redirect back into an access-token result. The start URL is built from the app id, a timestamp
 * and an MD5 code, and the dialog then watches navigation for a URL that begins with the redirect
 * URI. When that URL appears, handleUrl reads authCode, account and passId from its query and
 * exchanges the code through ApiClient.getAccessToken. The result goes as JSON to the private
 * TokenListener, which dismisses the dialog and reports to the caller's AuthCallback. Back presses
 * and page load errors take the same listener path with fixed failure codes, and a static instance
 * field keeps the dialog a singleton until it is dismissed or detached.
 */
package cm.pass.sdk.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cm.pass.sdk.a.ApiClient;
import cm.pass.sdk.a.AppConfig;
import cm.pass.sdk.a.Logger;
import cm.pass.sdk.callback.AuthCallback;

import java.net.URLDecoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthDialog extends Dialog {
	private static String TAG = "AuthnDialog";
	/**
	 * Every constructor call overwrites this, so the prefix that AuthnWebViewClient matches is the
	 * redirect URI of the dialog constructed most recently.
	 */
	private static String REDIRECT_URI = "https://203.0.113.10:18443/uas/testIdmp.shtml";
	private static final String AUTHN_HOST = AppConfig.AUTHN_HOST;

	private ProgressDialog mProgress;
	private WebView mWebView;
	private RelativeLayout mContainer;
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	/**
	 * dismiss and onDetachedFromWindow clear this, so the next getAuthDialog call builds a fresh
	 * dialog.
	 */
	private static AuthDialog instance = null;

	private UrlData urlData;
	private String mUrl;
	private Context mContext;
	/**
	 * 用户在开发者平台上申请到的应用id
	 */
	private String appid;
	private String appSecret;
	/**
	 * 
	 * @param appid_
	 *            用户在开发者平台上申请到的应用id
	 */
	private AuthDialog(Context context, String appid_, String appSecret,
			String redirectUri, String scope, final AuthCallback callback) {
		super(context, theme);
		mContext = context;
		REDIRECT_URI = redirectUri;
		appid = appid_;
		this.appSecret = appSecret;
		// Every outcome ends here. The listener dismisses the dialog first. A resultcode of "000"
		// becomes a success callback with the token fields plus account and passId from urlData.
		// Any other code becomes a failure callback that carries only the code and description. If
		// a JSON key this branch reads is missing, the caller gets failure "102199".
		mListener = new TokenListener() {
			public void onGetTokenComplete(JSONObject jsonObject) {
				try {
					dismiss();
					String resultcode = jsonObject.getString("resultcode");
					String resultdesc = jsonObject.getString("resultdesc");
					String accessToken = "";
					String uniqueid = "";
					String expiresd = "";

					if ("000".equals(resultcode)) {
						resultcode = jsonObject.getString("resultcode");
						accessToken = jsonObject.getString("accessToken");
						uniqueid = jsonObject.getString("uniqueid");
						expiresd = jsonObject.getString("expiresIn");
						callback.onCallback(true, resultcode, resultdesc,
								uniqueid, accessToken, expiresd,
								urlData.account, urlData.passId, null);
					} else {
						resultcode = jsonObject.getString("resultcode");
						callback.onCallback(false, resultcode, resultdesc,
								null, null, null, null, null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onCallback(false, "102199", "get accessToken fail",
							null, null, null, null, null, null);
				}

			}

		};

		// The same millisecond timestamp goes into both the MD5 input (fixed text, app id,
		// timestamp, fixed text) and the rnd parameter, so both must come from this one value.
		long timestamp = System.currentTimeMillis();
		String source = DigestUtils.md5Hex("2.088885" + appid
				+ timestamp + "12345678");
		mUrl = AUTHN_HOST + "func=UAOpenOAuthLogin&ver=2.0&sourceid=8888"
				+ "&appid=5&clientid=" + appid + "&rnd="
				+ timestamp + "&code=" + source;
	}

	/**
	 * When a dialog is already live, this returns it and ignores the new arguments. The callback
	 * and redirect URI of the first call stay in effect until dismiss or detach clears instance.
	 */
	public static AuthDialog getAuthDialog(Context context, String appid,
			String appSecret, String redirectUri, String scope,
			final AuthCallback callback) {
		if (null == instance) {
			instance = new AuthDialog(context, appid, appSecret, redirectUri,
					scope, callback);
		}
		return instance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		// 透明
		getWindow().setFeatureDrawableAlpha(android.view.Window.FEATURE_OPTIONS_PANEL, 0);

		// initWebView adds the WebView to this transparent container, so the container must exist
		// before initWebView runs.
		mContainer = new RelativeLayout(mContext);
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		addContentView(mContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// onPageStarted shows this progress dialog and onPageFinished hides it. While it is
		// visible it receives key events, so its key listener passes a released Back key on to
		// this dialog's onBackPressed, letting the user still cancel.
		mProgress = new ProgressDialog(mContext);
		mProgress.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		mProgress.setMessage("Loading...");
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setOnKeyListener(new OnKeyListener() {
			// 取消进度条
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					onBackPressed();
				return false;
			}

		});

		initWebView();
	}

	private void initWebView() {
		Logger.logError(TAG, "initWebView :" + instance.toString());
		mWebView = new WebView(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContainer.addView(mWebView, params);
		mContainer.setGravity(Gravity.CENTER);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The custom client watches for the redirect URI both in shouldOverrideUrlLoading and in
		// onPageStarted.
		mWebView.setWebViewClient(new AuthnWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// 让页面进行缩放
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDatabaseEnabled(true);
		// WebView database storage is placed in the application's private "databases" directory.
		String databasePath = mContext.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);

		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancellation. It hides the progress dialog, then stops and destroys the
		// WebView while swallowing any exception. It then reports code "102121" through mListener,
		// which also dismisses the dialog.
		if (mProgress.isShowing())
			mProgress.dismiss();
		if (null != mWebView) {
			try {
				mWebView.stopLoading();
				mWebView.destroy();
			} catch (Exception e) {
			}
		}
		mListener.onGetTokenComplete(ResultBuilder.build("102121", "", "", "", "auth_code", ""));
	}

	private TokenListener mListener;

	/**
	 * 用户登录认证成功之后，携带的授权码,再调用认证网关来获取accessToken
	 * 
	 * @param url_
	 * 
	 */
	private void handleUrl(String url_) {
		// Parses the redirect URL into a new UrlData. With an authCode present, it exchanges the
		// code through ApiClient and rebuilds the result as JSON for mListener. With no authCode,
		// it reports "102199" at once.
		urlData = new UrlData();
		decodeUrl(url_, urlData);
		final String token = urlData.token;
		if (token != null) {

			ApiClient.getAccessToken(mContext, token, appid, appSecret,
					REDIRECT_URI, new AuthCallback() {
						@Override
						public void onCallback(boolean success,
								String resultCode, String resultdDesc,
								String uniqueId, String accessToken,
								String expiresIn, String account,
								String passId, String xmlData) {
							if (success) {
								mListener.onGetTokenComplete(ResultBuilder
										.build(resultCode, accessToken,
												uniqueId, expiresIn, resultdDesc,
												passId));
							} else {
								mListener.onGetTokenComplete(ResultBuilder
										.build(resultCode, "", "", "",
												resultdDesc, ""));
							}
						}

					});
		} else {
			mListener.onGetTokenComplete(ResultBuilder.build("102199", "",
					"", "", "auth_code", ""));
		}
	}

	public void dismiss() {
		// Removing all cookies means the next dialog starts with no earlier web session. Resetting
		// instance lets getAuthDialog build a new dialog.
		CookieManager.getInstance().removeAllCookie();
		instance = null;
		super.dismiss();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onDetachedFromWindow() {
		instance = null;
		super.onDetachedFromWindow();
	}

	/**
	 * 解析url中的参数，写入data
	 * 
	 * @param url
	 */
	private void decodeUrl(String url, UrlData data) {
		String[] params1 = url.split("\\?");
		if (params1.length < 2)
			return;
		String[] groups = params1[1].split("&");
		for (String string : groups) {
			if (string.contains("authCode")) {
				data.token = URLDecoder.decode(string.split("=", 2)[1]);
			} else if (string.contains("account")) {
				data.account = URLDecoder.decode(string.split("=", 2)[1]);
			} else if (string.contains("passId")) {
				data.passId = URLDecoder.decode(string.split("=", 2)[1]);
			}
		}

	}

	/**
	 * authCode的临时结构
	 * 
	 */
	class UrlData {
		/**
		 * token stays null when no authCode pair is found, and handleUrl uses that to pick the
		 * failure path. account and passId default to empty strings.
		 */
		private String token;
		private String account="";
		private String passId="";

	}

	// 设置WebViewClient 监听类
	private class AuthnWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "OverrideUrlLoading url" + url);
			// Returning true for the redirect URI keeps the WebView from navigating there. Any
			// other URL gets the default WebViewClient behavior.
			boolean isCallback = false;
			if (url.startsWith(REDIRECT_URI)) {
				// 重定向
				handleUrl(url);
				view.stopLoading(); // 终止网页请求
				isCallback = true;
			} else {
				isCallback = super.shouldOverrideUrlLoading(view, url);
			}
			return isCallback;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url" + url);
			// A redirect URI that shows up only as a page start is also handled here. For every
			// other page, the progress dialog is shown until onPageFinished.
			if (url.startsWith(REDIRECT_URI)) {
				// 重定向
				handleUrl(url);
				view.stopLoading();
			} else {
				mProgress.show();
			}
		}

		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url:" + url);
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "onReceivedError errorCode:" + errorCode);
			// Any load error ends the flow with "102101".
			mListener.onGetTokenComplete(ResultBuilder.build("102101", "", "", "", "auth_code", ""));
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// On an SSL error the load is cancelled rather than continued.
			handler.cancel();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.e(TAG, "onLoadResource:" + url);
		}

	}
}
