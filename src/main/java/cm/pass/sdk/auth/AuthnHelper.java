/*
 * Chooses how to obtain an access token and hands the result to a TokenListener as JSON. It can
 * reuse a stored token from TokenStore, call ApiClient directly for the WAP or SMS login types, or
 * fall back to the OAuth web dialog or a bound SSO service. getAccessTokenOnImplicit,
 * getAccessTokenOnDisplay and getAccessTokenOnOuth choose the route, and getAccessTokenByType
 * carries it out, saving successful tokens before notifying. A single process-wide instance,
 * created by init or getInstance, holds state that overlapping calls share: cancelled,
 * timeoutRunnable, loadingDialog and authCallback. getAuthnOrder and the user info, status and
 * bill methods check their inputs and pass ApiClient results on.
 */
package cm.pass.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;

import cm.pass.sdk.a.ApiClient;
import cm.pass.sdk.a.AppConfig;
import cm.pass.sdk.a.Crypto;
import cm.pass.sdk.a.LoginUtil;
import cm.pass.sdk.a.Logger;
import cm.pass.sdk.a.NetworkUtil;
import cm.pass.sdk.a.SessionManager;
import cm.pass.sdk.a.SimInfo;
import cm.pass.sdk.a.TokenStore;
import cm.pass.sdk.callback.AuthCallback;
import cm.pass.sdk.callback.ResultCallback;
import cm.pass.sdk.model.LoginInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {
	/**
	 * Used both as the redirect URI of the OAuth dialog and as the base URL given to
	 * requestAccessToken.
	 */
	private String baseUrl = "http://dev.example";
	private Context appContext;
	public static AuthnHelper instance;
	/**
	 * These codes are compared with the value from LoginUtil.getLoginType and passed on as
	 * loginType. The code answers LOGIN_TYPE_NONE with the network error "102101".
	 */
	public static final String LOGIN_TYPE_SMS = "4";
	public static final String LOGIN_TYPE_WAP = "3";
	public static final String LOGIN_TYPE_OATUH = "5";
	public static final String LOGIN_TYPE_NONE = "-1";

	private String appId;
	private TokenListener tokenListener;
	private String responseType;
	/**
	 * getAccessTokenByType sets this field from NetworkUtil.getNetworkTypeCode. The other methods
	 * use a local String of the same name for the login type, which hides this field inside them.
	 */
	private int networkType;
	private LoadingDialog loadingDialog;
	private Handler handler;
	private Runnable timeoutRunnable;
	/**
	 * The 5000 ms timeout in getAccessTokenOnImplicit sets this, so a late WAP or SMS answer is
	 * ignored. It is reset to false at the start of the implicit and OAuth entry points.
	 */
	private boolean cancelled = false;
	private ServiceConnection serviceConnection;
	private AuthCallback authCallback;

	private AuthnHelper(Context context) {
		Logger.logInfo("", "umc version :1.2.1");

		this.appContext = context.getApplicationContext();
		this.handler = new Handler();
		// ApiClient.init runs here only when a network is available. getAccessTokenByType calls it
		// again before every WAP and SMS request.
		if (NetworkUtil.isNetworkAvailable(context)) {
			ApiClient.init(context);
		}
	}

	public static void init(Context context) {
		// init always replaces any existing instance, while getInstance creates one only when none
		// exists.
		instance = new AuthnHelper(context);
	}

	public static void init(Context context, boolean debug) {
		instance = new AuthnHelper(context);
		// The debug flag is passed straight to AppConfig.setEnabled.
		AppConfig.setEnabled(debug);
	}

	public static AuthnHelper getInstance(Context context) {
		if (null == instance) {
			instance = new AuthnHelper(context);
		}
		return instance;
	}

	private String getNetworkType(Context c) {
		return LoginUtil.getLoginType(c);
	}

	
	
	public TokenListener getmTokenListener() {
		return tokenListener;
	}

	/**
	 * 静默登录
	 * 
	 * @param context
	 *            上下文
	 * @param appid
	 *            应用id
	 * @param authShow
	 *            是否显示加载框
	 * @param listener
	 *            认证回调
	 */
	public void getAccessTokenOnImplicit(final Context context, final String appid, final String appkey,
			final boolean authShow, final TokenListener listener) {
		// The routes are tried in this order. A decrypted stored token is returned at once as
		// "000". A login type of "-1" gets "102101". WAP or SMS try a silent network login under a
		// 5000 ms timeout. Anything else goes straight to OAuth.
		Logger.logDebug("AuthnHelper", "getAccessTokenOnImplicit authShow:" + authShow + " appid:" + appid + " appkey:"
				+ appkey);
		String networkType = getNetworkType(appContext);
		cancelled = false;
		// tl wraps the caller's listener for the silent attempt and does nothing once cancelled is
		// set. Otherwise it removes the timeout. On "000" it hides the loading dialog and passes
		// the result through. On any other code it hides the dialog and falls back to OAuth with
		// the original listener. Dismissing the dialog and the fallback are both posted to
		// handler.
		TokenListener tl = new TokenListener() {
			@Override
			public void onGetTokenComplete(JSONObject jsonObject) {
				try {
					if (!cancelled) {
						handler.removeCallbacks(timeoutRunnable);
						if ("000".equals(jsonObject.getString("resultcode"))) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (authShow) {
										if (loadingDialog != null && loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
									}
								}
							});

							listener.onGetTokenComplete(jsonObject);
						} else {
							// 继续oauth认证
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (authShow) {
										if (loadingDialog != null && loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
									}
									getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_OATUH, listener);
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		LoginInfo loginInfo = TokenStore.getInstance(appContext).getValidToken();
		String token = "";
		String uniqueid = "";
		String userPassId="";
		if (loginInfo != null) {
			// A null or empty result from decrypting the stored token is treated the same as
			// having no stored login.
			token = Crypto.decrypt("12345678", loginInfo.getEncryptedToken());
			uniqueid = loginInfo.getUniqueId();
			userPassId = loginInfo.getPassId();
		}
		if (token != null && !"".equals(token)) {
			// 已经登录认证过了 通知调用方认证结果
			listener.onGetTokenComplete(ResultBuilder.build("000", token, uniqueid, "", "",userPassId));
		} else if (networkType.equals(LOGIN_TYPE_NONE)) {
			// 网络连接异常
			listener.onGetTokenComplete(ResultBuilder.build("102101", "", "", "", "网络连接异常", ""));
		} else if (networkType.equals(LOGIN_TYPE_WAP) || networkType.equals(LOGIN_TYPE_SMS)) {
			// 需要获取loading dialog
			if (authShow) {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.show();
			}
			// If 5000 ms pass without an answer, this marks the attempt cancelled so tl ignores a
			// late result, hides the dialog and starts OAuth. When the answer comes first, tl
			// removes this runnable before it can fire.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.logError("AuthnHelper", "取消自动登录");
					cancelled = true;
					if (authShow) {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
					getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_OATUH, listener);
				}

			};
			// The timeout is posted before the request starts, so an answer that arrives quickly
			// can still remove it.
			handler.postDelayed(timeoutRunnable, 5000);
			getAccessTokenByType(context, appid, appkey, networkType, tl);
		} else {
			getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_OATUH, listener);
		}
	}

	public void getAccessTokenOnDisplay(Context context, final String appid, final String appkey,
			final TokenListener listener) {
		// Unlike the implicit flow, WAP and SMS always open the auth activity through LoginUtil,
		// passing along whatever stored token, uniqueid and passId exist. userPhone keeps a
		// placeholder label when nothing is stored. For other types, a stored token also opens the
		// activity, and otherwise OAuth runs. The listener is kept in tokenListener, which
		// getmTokenListener returns.
		Logger.logDebug("AuthnHelper", "getAccessTokenOnDisplay appid:" + appid + " appkey:" + appkey);
		this.tokenListener = listener;
		String networkType = getNetworkType(appContext);
		LoginInfo loginInfo = TokenStore.getInstance(appContext).getValidToken();
		String token = "";
		String uniqueid = "";
		String userPhone = "本机号码";
		String userPassId="";
		if (loginInfo != null) {
			token = Crypto.decrypt("12345678", loginInfo.getEncryptedToken());
			uniqueid = loginInfo.getUniqueId();
			userPhone = Crypto.decrypt("12345678", loginInfo.getEncryptedPhone());
			userPassId = loginInfo.getPassId();
		}

		if (networkType.equals(LOGIN_TYPE_NONE)) {
			tokenListener.onGetTokenComplete(ResultBuilder.build("102101", "", "", "", "网络连接异常", ""));
		} else if (networkType.equals(LOGIN_TYPE_WAP)) {
			LoginUtil.startAuthActivity(context, networkType, appid, appkey, token, uniqueid, userPhone,userPassId);
		} else if (networkType.equals(LOGIN_TYPE_SMS)) {
			LoginUtil.startAuthActivity(context, networkType, appid, appkey, token, uniqueid, userPhone,userPassId);
		} else {
			if (token != null && !"".equals(token)) {
				// 已经登录认证过了 通知调用方认证结果
				LoginUtil.startAuthActivity(context, networkType, appid, appkey, token, uniqueid, userPhone,userPassId);
			} else {
				getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_OATUH, tokenListener);
			}
		}
	}

	/**
	 * 按方式登录认证
	 * 
	 * @param loginType
	 *            3 wap 4 sms 5 oauth
	 */
	public void getAccessTokenByType(Context context, final String appid, final String appkey, String loginType,
			final TokenListener listener) {

		// Turns the AuthCallback result into JSON for the listener. On success it first saves the
		// token, uniqueId, masked account, expiresIn and passId to TokenStore, so later calls find
		// a stored token. With a null listener nothing is reported and nothing is saved.
		AuthCallback loginListener = new AuthCallback() {
			@Override
			public void onCallback(boolean success, String resultCode, String resultdDesc, String uniqueId,
					String accessToken, String expiresIn, String userAccount, String passId, String xmlData) {
				Logger.logError("AuthnHelper", "获取accessToken 数据：account=" + userAccount + ", success=" + success
						+ ", accesstoken=" + accessToken);
				if (listener != null) {
					if (success) {
						TokenStore.getInstance(appContext).saveUser(accessToken, uniqueId,
								LoginUtil.maskPhone(userAccount), expiresIn,passId);
						JSONObject mAuthTokenObj = ResultBuilder.build(resultCode, accessToken, uniqueId, expiresIn,
								resultdDesc,passId);
						listener.onGetTokenComplete(mAuthTokenObj);
					} else {
						JSONObject mAuthTokenObj = ResultBuilder.build(resultCode, "", "", "", resultdDesc, "");
						listener.onGetTokenComplete(mAuthTokenObj);
					}
				}
			}
		};

		// WAP and SMS both refresh the network type code, initialise ApiClient and use the SIM
		// subscriber id as the account, or "000" when it is empty. A loginType that matches no
		// branch does nothing, and the listener is never called.
		if (loginType.equals(LOGIN_TYPE_WAP)) {
			networkType = NetworkUtil.getNetworkTypeCode(context);
			ApiClient.init(appContext);
			String account = SimInfo.getInstance(appContext).getSubscriberId();
			if ("".equals(account)) {
				account = "000";
			}

			ApiClient.requestAccessToken(appContext, "000", account, loginType, appid, appkey, baseUrl, networkType,
					loginListener);
		} else if (loginType.equals(LOGIN_TYPE_SMS)) {

			networkType = NetworkUtil.getNetworkTypeCode(context);
			ApiClient.init(appContext);
			String account = SimInfo.getInstance(appContext).getSubscriberId();
			if ("".equals(account)) {
				account = "000";
			}
			ApiClient.requestAccessToken(appContext, "000", account, LOGIN_TYPE_SMS, appid, appkey, baseUrl,
					networkType, loginListener);
		} else if (loginType.equals(LOGIN_TYPE_OATUH)) {
			// 执行auth逻辑
			startAuth(context, appid, appkey, baseUrl, "getUserInfo", "code", loginListener);
		}
	}

	private void startAuth(final Context context, final String appid, final String appkey, String redirectUri,
			String scope, String response_type, AuthCallback callback) {
		// A null appid or redirectUri ends with a "102" failure. The SSO service is bound only
		// when the response type is "access_token". getAccessTokenByType passes "code", so its
		// calls always take the dialog branch.
		this.authCallback = callback;
		if (appid == null) {
			authCallback.onCallback(false, "102", "appid is null", null, null, null, null, null, null);
			return;
		} else {
			this.appId = appid;
		}
		if (redirectUri == null) {
			authCallback.onCallback(false, "102", "redirecturl is null", null, null, null, null, null, null);
			return;
		}
		this.responseType = response_type;
		if (isSsoInstalled() && "access_token".equals(this.responseType)) {
			this.appId = "sso.example";
			Intent intent = new Intent();
			intent.putExtra("com.cmcc.sso.appid", this.appId);
			Logger.logDebug("AuthnHelper", "APPID = " + this.appId);
			intent.setClassName("com.cmcc.sso", "com.cmcc.sso.service.SsoService");
			intent.setAction("com.cmcc.sso.ACTION.SSOSERVICE");
			appContext.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			return;

		} else {
			Logger.logError("", "调用 auth登录方式");
			// A finishing Activity does not get the dialog. The method returns without showing
			// anything or calling the callback.
			if(context instanceof Activity){
				Logger.logError("", "(mContext instanceof Activity "+((Activity)context).isFinishing());
				if(((Activity)context).isFinishing()){
					return;
				}
			}

			// getAuthDialog returns a dialog that is already live when one exists, and that dialog
			// keeps its first callback.
			AuthDialog.getAuthDialog(context, this.appId, appkey, redirectUri, scope, callback).show();
			return;
		}
	}

	public boolean logOut() {
		return SessionManager.getInstance().logout(appContext);
	}

	public void getAccessTokenOnOuth(Context context, String appid, String appkey, TokenListener listener) {
		// Follows the same order as the implicit flow for a stored token and for no network, but
		// skips WAP and SMS and always goes to OAuth.
		Logger.logDebug("AuthnHelper", "getAccessTokenOnOuth appid:" + appid + " appkey:" + appkey);
		String networkType = getNetworkType(appContext);
		cancelled = false;
		LoginInfo loginInfo = TokenStore.getInstance(appContext).getValidToken();
		String token = "";
		String uniqueid = "";
		String userPassId ="";
		if (loginInfo != null) {
			token = Crypto.decrypt("12345678", loginInfo.getEncryptedToken());
			uniqueid = loginInfo.getUniqueId();
			userPassId = loginInfo.getPassId();
		}

		if (token != null && !"".equals(token)) {
			// 已经登录认证过了 通知调用方认证结果
			listener.onGetTokenComplete(ResultBuilder.build("000", token, uniqueid, "", "",userPassId));
		} else if (networkType.equals(LOGIN_TYPE_NONE)) {
			// 网络连接异常
			listener.onGetTokenComplete(ResultBuilder.build("102101", "", "", "", "网络连接异常", ""));
		} else {
			getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_OATUH, listener);
		}
	}

	public void getAuthnOrder(Context context, final String appid, final String appkey, final String wabpSub,
			final TokenListener listener) {
		// Runs in two steps. An SMS login first gets a token. On "000", ApiClient.requestOrder is
		// called with the token, uniqueid and passId. Whichever way it ends, the listener gets
		// only a result code and description.
		Logger.logDebug("AuthnHelper", "getAuthnOrder appid:" + appid + " appkey:" + appkey + " wabpsub:" + wabpSub);
		final ResultCallback callback = new ResultCallback() {

			@Override
			public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> dataMap) {
				listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultDesc));
			}
		};
		getAccessTokenByType(context, appid, appkey, LOGIN_TYPE_SMS, new TokenListener() {
			@Override
			public void onGetTokenComplete(JSONObject jsonObject) {

				Logger.logError("loginListener", "loginListener onGetTokenComplete:" + jsonObject.toString());
				// 返回的结果如appid空 就直接返回
				String resultCode = "";
				String accesstoken = "";
				String uniqeid = "";
				String resultdesc = "";
				String userPassId = "";
				try {
					// Keys are read in this order. A missing key throws, so the fields after it
					// keep "". If resultcode itself is missing it stays "", and the failure branch
					// runs.
					resultCode = (String) jsonObject.get("resultcode");
					accesstoken = (String) jsonObject.get("accessToken");
					uniqeid = (String) jsonObject.get("uniqueid");
					userPassId = (String)jsonObject.get("passId");
					resultdesc = (String) jsonObject.get("resultdesc");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ("000".equals(resultCode)) {
					ApiClient.requestOrder(appid, wabpSub, accesstoken, uniqeid, userPassId, callback);
				} else {
					// 就直接返回
					listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultdesc));
					return;
				}
			}
		});
	}

	public void getUserInfo(String appid, String access_token, String uniqueid, final TokenListener listener) {

		// The three arguments are checked in order, and the first empty one, null or "", gives
		// "102" with its name. Otherwise the ApiClient result is passed on together with its data
		// map.
		Logger.logDebug("AuthnHelper", "getUserInfo appid:" + appid + " accessToken:" + access_token + " uniqueId:"
				+ uniqueid);
		if (TextUtils.isEmpty(appid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "appid is null", null));
			return;
		}
		if (TextUtils.isEmpty(access_token)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "accessToken is null", null));
			return;
		}
		if (TextUtils.isEmpty(uniqueid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "uniqueId is null", null));
			return;
		}
		ApiClient.getUserInfo(appid, access_token, uniqueid, new ResultCallback() {

			@Override
			public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> dataMap) {
				listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultDesc, dataMap));
			}
		});
	}

	public void getStatusByMobileNumber(String appid, String access_token, String uniqueid, final TokenListener listener) {
		// Uses the same argument checks and the same result handling as getUserInfo, but calls the
		// status request.
		Logger.logDebug("AuthnHelper", "getStatusByMobileNumber appid:" + appid + " accessToken:" + access_token
				+ " uniqueId:" + uniqueid);
		if (TextUtils.isEmpty(appid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "appid is null", null));
			return;
		}
		if (TextUtils.isEmpty(access_token)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "accessToken is null", null));
			return;
		}
		if (TextUtils.isEmpty(uniqueid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "uniqueId is null", null));
			return;
		}
		ApiClient.getStatusByMobileNumber(appid, access_token, uniqueid, new ResultCallback() {

			@Override
			public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> dataMap) {
				listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultDesc, dataMap));
			}
		});
	}

	public void getBillByMobileNumber(String appid, String access_token, String uniqueid, final TokenListener listener) {
		// Uses the same argument checks and the same result handling as getUserInfo, but calls the
		// bill request.
		Logger.logDebug("AuthnHelper", "getBillByMobileNumber appid:" + appid + " accessToken:" + access_token
				+ " uniqueId:" + uniqueid);
		if (TextUtils.isEmpty(appid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "appid is null", null));
			return;
		}
		if (TextUtils.isEmpty(access_token)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "accessToken is null", null));
			return;
		}
		if (TextUtils.isEmpty(uniqueid)) {
			listener.onGetTokenComplete(ResultBuilder.build("102", "uniqueId is null", null));
			return;
		}
		ApiClient.getBillByMobileNumber(appid, access_token, uniqueid, new ResultCallback() {

			@Override
			public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> dataMap) {
				listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultDesc, dataMap));
			}
		});

	}

	/* 判断是否安装SSO */
	private boolean isSsoInstalled() {
		// Scans every installed package for the exact SSO package name.
		PackageManager packageManager = appContext.getPackageManager();
		List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(0);

		for (PackageInfo tempPkgInfo : pakageinfos) {
			if ("com.cmcc.sso".equals(tempPkgInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	public ResolveInfo getLatestService(Context context) {
		// Picks the resolved service whose "service_version" metadata float is highest, and a
		// missing metadata bundle counts as 0. For example, versions 1.0, 2.5 and none give the
		// 2.5 entry. If no version is above 0, the first entry is returned, and with no services
		// the result is null.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent("com.cmcc.sso.service.SsoService"), PackageManager.GET_META_DATA);
		float maxVersion = 0;
		ResolveInfo latestService = null;
		int i = 0;
		while (i < services.size()) {
			ResolveInfo service = services.get(i);
			float currentVersion = service.serviceInfo.metaData == null ? 0
					: service.serviceInfo.metaData.getFloat("service_version");
			if (currentVersion > maxVersion) {
				maxVersion = currentVersion;
				latestService = service;
			}
			i++;
		}
		if (latestService == null && services.size() > 0)
			latestService = services.get(0);
		return latestService;
	}

}
