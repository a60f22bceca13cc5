/*
 * Receives the purchase SDK's callbacks. Init finish is forwarded to the handler as INIT_FINISH
 * along with the reason text. Billing, query and unsubscribe results are turned into text, printed
 * to standard output, and the progress dialog is then dismissed. The download and apply hooks do
 * nothing.
 */
package cn.mo99.thirdparty.chinamobile;

import android.os.Message;
import android.util.Log;

import cn.mo99.thirdparty.ThirdpartySdkActivity;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class ChinamobileIAPListener implements OnPurchaseListener{
	private final String TAG = "IAPListener";
	
	private ThirdpartySdkActivity thirdpartySdkActivity;
	private ChinamobileIAPHandler iapHandler;
	
	public ChinamobileIAPListener(ThirdpartySdkActivity thirdpartySdkActivity,
            ChinamobileIAPHandler iapHandler) {
        this.thirdpartySdkActivity = thirdpartySdkActivity;
        this.iapHandler = iapHandler;
    }

    public ChinamobileIAPHandler getIapHandler() {
        return iapHandler;
    }

	@Override
	public void onAfterApply() {
	}

	@Override
	public void onAfterDownload() {		
	}

	@Override
	public void onBeforeApply() {
	}

	@Override
	public void onBeforeDownload() {
	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		// The message is obtained from iapHandler, so sendToTarget posts it to that handler; obj
		// carries the prefix plus Purchase.getReason(code).
		Message message = iapHandler.obtainMessage(ChinamobileIAPHandler.INIT_FINISH);
		String result = "初始化结果：" +Purchase.getReason(code);
		message.obj = result;
		message.sendToTarget();
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + code);
		String result = "订购结果：订购成功";
		iapHandler.obtainMessage(ChinamobileIAPHandler.BILL_FINISH);
		if(code==102 || code==104 || code==1001){
			if(arg1 != null){
				String leftday = (String)arg1.get("LeftDay");
				if(null != leftday && 0 != leftday.trim().length()){
					result += ",剩余时间 ： " + leftday;
				}
				String orderID = (String)arg1.get("OrderId");
				if(null != orderID && 0 != orderID.trim().length()){
					result += ",OrderID ： " + orderID;
				}
				String paycode = (String)arg1.get("Paycode");
				if(null != paycode && 0 != paycode.trim().length()){
					result += ",Paycode:" + paycode;
				}
				String tradeID = (String)arg1.get("TradeID");
				if(null != tradeID && 0 != tradeID.trim().length()){
					result += ",tradeID:" + tradeID;
				}
				String ordertype = (String)arg1.get("OrderType");
				if(null != ordertype && 0 != ordertype.trim().length()){
					result += ",ORDERTYPE:" + ordertype;
				}
			}
		}else{
			result = "订购结果：" + Purchase.getReason(code);
		}
		thirdpartySdkActivity.dismissProgressDialog();
		System.out.println(result);
	}

	@Override
	public void onQueryFinish(int code, HashMap arg1) {
		Log.d(TAG, "license finish, status code = " + code);
		iapHandler.obtainMessage(ChinamobileIAPHandler.QUERY_FINISH);
		String result = "查询成功,该商品已购买";
		// 判断查询结果
		if (code == 101) {
			String leftday = (String)arg1.get("LeftDay");
			if(null != leftday && 0 != leftday.trim().length()){
				result += ",剩余时间 ： " + leftday;
			}
			String orderID = (String)arg1.get("OrderId");
			if(null != orderID && 0 != orderID.trim().length()){
				result += ",OrderID ： " + orderID;
			}
			String paycode = (String)arg1.get("Paycode");
			if(null != paycode && 0 != paycode.trim().length()){
				result += ",Paycode:" + paycode;
			}
		} else {
			result = "查询结果：" + Purchase.getReason(code);
		}
		System.out.println(result);
		thirdpartySdkActivity.dismissProgressDialog();
	}

	@Override
	public void onUnsubscribeFinish(int code) {
		// The result is only printed; the text is the reason for code.
		String result = "退订结果：" + Purchase.getReason(code);
		System.out.println(result);
		thirdpartySdkActivity.dismissProgressDialog();
	}
}
