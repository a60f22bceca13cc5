/*
 * Services the host activity gives an SDK: its context, a progress dialog and toasts.
 */
package cn.mo99.thirdparty;

import android.content.Context;

/**
 * The activity that hosts an SDK: what the SDK calls back on it.
 */
public interface ThirdpartySdkActivity {
    Context getActivityContext();

    void showProgressDialog();

    void dismissProgressDialog();

    void showToast(String str, int duration);
}
