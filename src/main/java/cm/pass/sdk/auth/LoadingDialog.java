/*
 * A spinner dialog with fixed text that the Back key cannot dismiss, so code must close it.
 */
package cm.pass.sdk.auth;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 静默登录时的加载框
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
        setMessage("正在登录...");
    }
}
