package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the purchase SDK, a billing service. It answers every order unpaid; only a test's
 * own call to setPaid makes it answer paid.
 */
public class Purchase {
    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int ORDER_UNPAID = 401;

    private static final Purchase INSTANCE = new Purchase();
    private static boolean paid = false;

    private Purchase() {
    }

    public static Purchase getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether the next orders are paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK:
            return "初始化成功";
        case ORDER_OK:
            return "订购成功";
        case ORDER_UNPAID:
            return "未付费";
        default:
            return "未知错误(" + code + ")";
        }
    }

    /**
     * Ignores the app ID and key, which the real SDK needs to identify the app; init and order
     * here never check them.
     */
    public void setAppInfo(String appId, String appKey) {
    }

    public void init(Context context, OnPurchaseListener listener) {
        // Reports INIT_OK at once, on the caller's thread.
        listener.onInitFinish(INIT_OK);
    }

    public String order(Context context, String payCode, int count, String extendData, boolean needInput,
            OnPurchaseListener listener) {
        if (!paid) {
            listener.onBillingFinish(ORDER_UNPAID, null);
            return "";
        }
        String tradeId = UUID.randomUUID().toString().replace("-", "");
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("OrderId", tradeId);
        result.put("Paycode", payCode);
        result.put("TradeID", tradeId);
        listener.onBillingFinish(ORDER_OK, result);
        return tradeId;
    }
}
