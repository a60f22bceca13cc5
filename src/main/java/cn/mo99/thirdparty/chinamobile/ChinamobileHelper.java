/*
 * Implements ThirdpartySdk, using an auth helper for login and a purchase SDK for payment. initSdk
 * must run first: it stores the app id, key and activity, builds the linked handler and listener,
 * sets up Purchase, and shows a progress dialog. When the purchase SDK reports that initialization
 * finished, the handler calls initSdkFinish(true), and only after that do login and pay go ahead.
 * A login result becomes a JSON string posted back through the handler, which calls loginEnd to
 * pass it to native code. The lifecycle hooks do nothing.
 */
package cn.mo99.thirdparty.chinamobile;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.TokenListener;

import cn.mo99.sail.DeviceJniHelper;
import cn.mo99.thirdparty.ThirdpartySdk;
import cn.mo99.thirdparty.ThirdpartySdkActivity;
import cn.mo99.thirdparty.ThirdpartySdkInitParams;
import cn.mo99.thirdparty.ThirdpartySdkLoginParams;
import cn.mo99.thirdparty.ThirdpartySdkPayParams;

import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class ChinamobileHelper implements ThirdpartySdk {
    private static final String TAG = "ChinamobileHelper";
    private String appId ;
    private String appKey ;
    AuthnHelper mHelper= null ;
    private ThirdpartySdkActivity thirdpartySdkActivity = null;
    private boolean initSucceed = false ;
    private ChinamobileIAPListener mListener ; 
    /**
     * Static; set in initSdk from Purchase.getInstance() and used by pay.
     */
    public static Purchase purchase;

    /**
     * pay, login and getAccessToken rely on fields that only initSdk fills in.
     */
    public ChinamobileHelper() {
        appId = "";
        appKey = "";
        thirdpartySdkActivity = null;
        mListener = null; 
    }

    public void initSdk(ThirdpartySdkInitParams params) {
        appId = params.getAppId();
        appKey = params.getAppKey();
        thirdpartySdkActivity = params.getThirdpartySdkActivity();
        
        // The auth helper is initialized before getInstance is asked for it.
        AuthnHelper.init(thirdpartySdkActivity.getActivityContext());
        mHelper = AuthnHelper.getInstance(thirdpartySdkActivity.getActivityContext()); 
        
        ChinamobileIAPHandler iapHandler = new ChinamobileIAPHandler(thirdpartySdkActivity, this);
        mListener = new ChinamobileIAPListener(thirdpartySdkActivity,iapHandler);
        purchase = Purchase.getInstance();
		try {
			// A failure here is only logged, and initialization continues.
			purchase.setAppInfo(appId, appKey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			purchase.init(thirdpartySdkActivity.getActivityContext(), mListener);
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips the progress dialog; initSucceed then stays false, so pay and
			// login only show a toast.
			return ;
		}
        thirdpartySdkActivity.showProgressDialog();
    }

    public void loginEnd(int callbackHandler, String json) {
        // A null json is dropped, and no native callback is made.
        if(json != null)
            DeviceJniHelper.onLoginEnd( callbackHandler  , json );
    }

    /**
     * Orders a quantity of 1 of the pay code along with the extend data; the returned string is
     * only logged, and the billing outcome arrives later in mListener.onBillingFinish. An
     * exception shows a failure toast instead.
     */
    public void pay(ThirdpartySdkPayParams p) {
        if(initSucceed){
            try {
            	String payCode = p.getPayCode();
            	//call pay interface
            	String rst = purchase.order(thirdpartySdkActivity.getActivityContext(), payCode,1,p.getExtendData(), false, mListener);
            	Log.d("==========", rst);
            } catch (Exception e) {
                e.printStackTrace();
                thirdpartySdkActivity.showToast("支付接口调用失败", Toast.LENGTH_LONG);
            }
        }else {

            thirdpartySdkActivity.showToast("SDK未初始化", Toast.LENGTH_LONG);
        }
       
    }

    public void login(ThirdpartySdkLoginParams params) {
        if(initSucceed){
            getAccessToken(params);
        }else {
            thirdpartySdkActivity.showToast("SDK未初始化", Toast.LENGTH_LONG);
        }
        
    }

    /**
     * The token callback builds a map: resultcode "000" gives isSuccess, uid and token; "102121"
     * gives isCancel; any other code gives errorInfo with resultdesc appended. For example,
     * success yields {"isSuccess":true,"uid":...,"token":...}. The map is turned into JSON, the
     * caller's handle is put in arg1, and the message is posted as LOGIN_END. A missing key raises
     * JSONException, which is only logged, so no reply is sent.
     */
    public void getAccessToken(final  ThirdpartySdkLoginParams params ) {
        
        mHelper.getAccessTokenOnDisplay(thirdpartySdkActivity.getActivityContext() , appId, appKey,
                new TokenListener() {
                    @Override
                    public void onGetTokenComplete(JSONObject jObj) {
                        try {
                            Map resultMap = new HashMap(); 
                            String resultcode = jObj.getString("resultcode");
                            if("000".equals(resultcode)){
                                String accesstoken = jObj.getString("accessToken");
                                String uniqueid = jObj.getString("uniqueid");
                               
                               
                                resultMap.put("isSuccess", true); 
                                resultMap.put("uid", uniqueid);
                                resultMap.put("token", accesstoken);
                            }
                            // 102121 登录取消
                            else if("102121".equals(resultcode)){
                                resultMap.put("isCancel", true) ; 
                            }
                            else{
                                String errinfo = jObj.getString("resultdesc");
                                String result = "登录失败," + errinfo; 
                                resultMap.put("errorInfo", result); 
                            }
                            if(mListener != null){
                                Message msg = Message.obtain();    
                                JSONObject rObj = new JSONObject(resultMap); 
                                msg.obj = rObj.toString();
                                msg.arg1 = params.getHandler();
                                msg.what = ChinamobileIAPHandler.LOGIN_END;
                                mListener.getIapHandler().sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    
    }


    /**
     * The handler calls this with true on INIT_FINISH; the flag gates both pay and login.
     */
    public void initSdkFinish(boolean b) {
        initSucceed = b;
    }


    public void onActivityDestory() {
        
    }


    public void onActivityPause() {
        
    }


    public void onAcitivtyResume() {
        
    }

    public void onNewIntent(Intent intent){
        
    }

    public void onActivityStart() {
        
    }


    public void onActivityStop() {
        
    }


    public boolean onGameExit() {
        // Returning false makes Sail show its own exit confirmation.
        return false;
    }
}
