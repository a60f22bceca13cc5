package mm.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the purchase SDK's listener: the callbacks that the shell's listener implements.
 */
public interface OnPurchaseListener {
    void onBeforeApply();

    void onAfterApply();

    void onBeforeDownload();

    void onAfterDownload();

    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap arg1);

    void onQueryFinish(int code, HashMap arg1);

    void onUnsubscribeFinish(int code);
}
