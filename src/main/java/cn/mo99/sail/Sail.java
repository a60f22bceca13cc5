/*
 * Hosts the native game library and shows a splash view over the window until a message removes
 * it. It also starts a background image-loading thread and keeps the screen awake while the
 * activity is in the foreground. When sdkType is CMType it creates and initializes a
 * ChinamobileHelper as its thirdpartySdk. The static handler is the main entry point for requests:
 * it receives image-load results and login, login-end and pay requests as messages, and routes
 * them either to DeviceJniHelper or to the activity held in the static context. getContext()
 * returns null until onCreate sets it. Lifecycle callbacks are forwarded to thirdpartySdk whenever
 * one exists.
 */
package cn.mo99.sail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.mo99.sail.image.FileContent;
import cn.mo99.sail.image.ImageAsnycData;
import cn.mo99.sail.image.ImageAsyncThread;
import cn.mo99.thirdparty.IAPType;
import cn.mo99.thirdparty.ThirdpartySdk;
import cn.mo99.thirdparty.ThirdpartySdkActivity;
import cn.mo99.thirdparty.ThirdpartySdkInitParams;
import cn.mo99.thirdparty.ThirdpartySdkLoginParams;
import cn.mo99.thirdparty.ThirdpartySdkPayParams;
import cn.mo99.thirdparty.chinamobile.ChinamobileHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Sail extends Cocos2dxActivity implements ThirdpartySdkActivity{

    /**
     * Values for msg.what; each one selects a case in handler.handleMessage.
     */
    public static final int LOAD_IMAGE_ASNYC_END = 1;
    public static final int REMOVE_SPLASH_VIEW = 2;
    public static final int LOGIN = 3;
    public static final int LOGIN_END = 4;
    public static final int PAY = 5; 

	/**
	 * Passed into the SDK init params in onCreate when sdkType is CMType.
	 */
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";

    /**
     * Set to the running activity in onCreate; the static handler reaches the activity only
     * through this field.
     */
    private static Context context = null; 

    public static String getAppId(){
        return APPID;
    }

	static {
		// Runs once when the class is first initialized, so the native library is loaded before
		// any activity method runs.
		System.loadLibrary("game");
	}

	/**
	 * Static so that onCreate and onDestroy share it: onCreate creates and starts it, and
	 * onDestroy stops it and resets it to null.
	 */
	public static ImageAsyncThread thread = null;
	
	/**
	 * Chooses the SDK that onCreate builds; only CMType creates one, and any other value leaves
	 * thirdpartySdk null.
	 */
	public static IAPType sdkType = IAPType.CMType;
	
	/**
	 * Does nothing when no SDK was created.
	 */
	public void pay( ThirdpartySdkPayParams p){
        if (thirdpartySdk != null)
        {
            thirdpartySdk.pay(p);
        }       
	}
	
	
    /**
     * Dispatches on msg.what; a message with an unknown value is ignored.
     */
    public static Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOAD_IMAGE_ASNYC_END:
                // Hands the path, byte length, buffer and the caller's handle to the native side;
                // with no file content it reports length 0 and a null buffer, so the caller still
                // gets a reply.
                if(msg.obj != null){
                    ImageAsnycData data = (ImageAsnycData) msg.obj; 
                    FileContent fc = data.getFileContent();
                    if(fc != null){
                        DeviceJniHelper.onLoadImageAsny(data.getPngPath(), fc.getDataLen(), fc.getDataBuff(), data.getHandler());  
                        // The buffer goes back to FileContent's pool only after the native
                        // callback has returned.
                        FileContent.releaseFileContent(fc);
                    } else {
                        DeviceJniHelper.onLoadImageAsny(data.getPngPath(), 0 , null , data.getHandler()); 
                    }
                    
                } 
                break; 
            case REMOVE_SPLASH_VIEW:
                ((Sail)getContext()).removeSplashView();
                break; 
            case LOGIN:
                if(getContext() != null){
                    ((Sail)getContext()).login((ThirdpartySdkLoginParams) msg.obj );
                }
                break; 
            case LOGIN_END:
                String json = (String)msg.obj ;
                Sail s = ((Sail)getContext());
                if(s.thirdpartySdk != null){
                    // The caller's callback handle travels in msg.arg1, as on the SDK's own
                    // login path.
                    s.thirdpartySdk.loginEnd(msg.arg1, json);
                }
                break; 
            case PAY:
                // pay re-checks thirdpartySdk itself, so this guard is a second check.
                ThirdpartySdkPayParams p = (ThirdpartySdkPayParams) msg.obj ;
                s = ((Sail)getContext());
                if(s.thirdpartySdk != null){
                    s.pay(p);
                }
                break; 
            }
        }
    }; 
    
    
	public static Context getContext(){
        return context; 
	}
	
	private ProgressDialog mProgressDialog;
    
    private View splashView = null; 

    /**
     * Static and shared by every keepScreenOn call; null means no lock is held.
     */
    private static PowerManager.WakeLock wl = null; 
    
    private ThirdpartySdk thirdpartySdk = null; 
    
    /**
     * Does nothing if the splash view was never inflated.
     */
    public void removeSplashView(){
        if(splashView != null){
            ViewGroup viewgroup = (ViewGroup)getWindow().getDecorView();
            viewgroup.removeView(splashView);          
        }
    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pool is initialized before the image thread starts further down, so the thread never
		// sees an uninitialized pool.
		FileContent.initPool(this);
		try { 
            PackageManager pm = getPackageManager(); 
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0); 
            String name = pi.versionName; 
            int code = pi.versionCode; 
            DeviceJniHelper.setApkVersionName(name);  
            // Converts the int to text, e.g. versionCode 12 becomes "12". If the package lookup
            // fails, neither value is sent and only the stack trace is printed.
            DeviceJniHelper.setApkVersionCode( code + "");  
        } catch (PackageManager.NameNotFoundException e) { 
            e.printStackTrace(); 
        } 

        // Added straight to the decor view so it covers the game content until REMOVE_SPLASH_VIEW
        // calls removeSplashView.
        splashView = View.inflate(this, R.layout.activity_splash, null); 
        ViewGroup viewgroup = (ViewGroup)getWindow().getDecorView();
        viewgroup.addView(splashView);
        
        context = this; 

		thread = new ImageAsyncThread(getAssets());
		thread.start();

        // set screen light on
        keepScreenOn( this , true);
        
        switch (sdkType) {
		case CMType:
			ThirdpartySdkInitParams params = new ThirdpartySdkInitParams(); 
			params.setThirdpartySdkActivity(this);
			params.setAppId(APPID);
			params.setAppKey(APPKEY);
			thirdpartySdk = new ChinamobileHelper();
			// The SDK's initSdk shows a progress dialog that stays up until the SDK reports that
			// its initialization has finished.
			thirdpartySdk.initSdk(params);
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(thirdpartySdk != null)
            thirdpartySdk.onNewIntent(intent);
    }
	
	public void login(ThirdpartySdkLoginParams params) {
	    if(thirdpartySdk == null ){
            return; 
        }
        thirdpartySdk.login( params); 
	}
	
	/**
	 * For the back key, an SDK that returns true from onGameExit takes over the exit. Otherwise a
	 * confirmation dialog appears: its positive button finishes the activity and exits the
	 * process, and its negative button only closes the dialog. The back key always returns false;
	 * other keys defer to super.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = false ;
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if(thirdpartySdk != null && thirdpartySdk.onGameExit() == true ){
                
            } else {
                new AlertDialog.Builder(this).setTitle("请确认是否退出？")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog , int which) {
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("返回",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    return;
                                }
                            }).show();
            }
		} else {
	        flag = super.onKeyUp(keyCode , event );
		}
		return flag; 
	}
    
    /**
     * Idempotent: turning it on acquires a bright-screen lock only if none is held, and turning it
     * off releases the lock and clears it. ON_AFTER_RELEASE keeps the screen lit briefly after the
     * release.
     */
    public static void keepScreenOn(Context context, boolean on) {  
        if (on) {  
            if(wl == null){
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");  
                wl.acquire();  
            }
        } else {  
            if(wl != null){
                wl.release();
                wl = null; 
            }
        }  
    }
	
	@Override
	protected void onResume() {
        super.onResume();  
        // Re-acquires the lock that onPause released.
        keepScreenOn( this , true);
        if(this.thirdpartySdk != null)
            thirdpartySdk.onAcitivtyResume();
	}
	
    @Override
	protected void onPause() {
        super.onPause();
        keepScreenOn( this , false);
        if(this.thirdpartySdk != null)
            thirdpartySdk.onActivityPause();
	}
    
	protected void onDestroy() {
		super.onDestroy();
		if(thread != null){
		    // Clearing the static field lets a later onCreate start a fresh thread.
		    thread.stopThread();
	        thread = null; 
		}
		if(thirdpartySdk != null)
		    thirdpartySdk.onActivityDestory();
	}
	

    /**
     * Built lazily once and then reused; it is shown only when not already showing, so repeated
     * calls never stack dialogs.
     */
    public void showProgressDialog(){
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("请稍候.....");
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }
    
    public void dismissProgressDialog(){
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    
    public void showToast(String str , int duration){
        Toast.makeText(this, str, duration)
        .show();
    }
    
    public Context getActivityContext(){
        return this; 
    }
	
}
