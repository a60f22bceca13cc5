/*
 * Built in ChinamobileHelper.initSdk, which Sail calls from onCreate, so messages are handled on
 * the main thread. INIT_FINISH marks the SDK as ready, toasts the result text and dismisses the
 * progress dialog. LOGIN_END passes the caller's handle from arg1 and the JSON string to loginEnd.
 * Other codes fall through to default.
 */
package cn.mo99.thirdparty.chinamobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.mo99.sail.R;
import cn.mo99.thirdparty.ThirdpartySdk;
import cn.mo99.thirdparty.ThirdpartySdkActivity;

public class ChinamobileIAPHandler extends Handler {
    /**
     * Only INIT_FINISH and LOGIN_END have cases in handleMessage.
     */
    public final static int INIT_FINISH = 10000;
    public final static int BILL_FINISH = 10001;
    public final static int QUERY_FINISH = 10002;
    public final static int UNSUB_FINISH = 10003;
    public static final int LOGIN_END = 1004;
    private ThirdpartySdkActivity thirdpartySdkActivity;
    private ThirdpartySdk thirdpartySdk; 

    public ChinamobileIAPHandler(ThirdpartySdkActivity thirdpartySdkActivity , ThirdpartySdk thirdpartySdk) {
        this.thirdpartySdkActivity = thirdpartySdkActivity;
        this.thirdpartySdk = thirdpartySdk;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int what = msg.what;
        switch (what) {
        case INIT_FINISH:
            // The SDK is marked as ready before the toast and the dialog dismissal.
            initSdkFinish(true);
            initShow((String) msg.obj);
            thirdpartySdkActivity.dismissProgressDialog();
            break;
        case LOGIN_END:
            thirdpartySdk.loginEnd(msg.arg1 , (String)msg.obj);
            break;
        default:
            break;
        }
    }
    
    private void initSdkFinish( boolean b){
        thirdpartySdk.initSdkFinish(b);
    }
    
    private void initShow(String msg) {
        thirdpartySdkActivity.showToast("初始化：" + msg, Toast.LENGTH_LONG);
    }

    /**
     * A null message is replaced with "Undefined error"; the icon comes from the app's resources,
     * and OK only dismisses the dialog.
     */
    public void showDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(thirdpartySdkActivity.getActivityContext());
        builder.setTitle(title);
        Drawable drawable = thirdpartySdkActivity.getActivityContext().getResources()
                .getDrawable(R.drawable.icon);
        builder.setIcon(drawable);
        msg = msg == null ? "Undefined error" : msg;
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
