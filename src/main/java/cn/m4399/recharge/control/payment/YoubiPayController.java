/*
 * Pays by exchanging the player's youbi balance. checkBalance adds a local comparison of the order
 * amount against the static youbiTag text, which is shared by every instance and set through the
 * static setters. startPay posts the exchange to its own fixed endpoint instead of OrderRequest's
 * default. handleExchangeResult then maps the reply to 9000 for success, 7002 for refusal, or 7003
 * for an empty reply.
 */
package cn.m4399.recharge.control.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.task.HttpTask;
import cn.m4399.recharge.task.HttpTask.HttpCallback;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.impl.DefaultStrategy;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.OrderInfo;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * The recharge implementation via youbi exchange.
 * 
 */
public class YoubiPayController extends Pay {
    /**
     * Youbi balance as text, "UninquiryYoubi" by default.
     */
    protected static String youbiTag = "UninquiryYoubi";

    public YoubiPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
        strategy = new DefaultStrategy();
    }

    @Override
    protected boolean checkBalance() {
        if (super.checkBalance()) {
            // The local balance check runs only when the base check passes.
            return hasSufficientBalance(order.getMoney());
        }
        return false;
    }

    private boolean hasSufficientBalance(String pAmount) {
        // The default tag "UninquiryYoubi" is not a number, so the balance reads as 0. With the
        // default tag, an amount of "10" fails (10 > 0) and the shortage toast is shown. An amount
        // equal to the balance passes, and an amount that cannot be parsed reads as 0 and also
        // passes.
        double youbi = StringUtils.str2Double(getYoubiTag(), 0);
        double amount = StringUtils.str2Double(pAmount, 0);
        boolean has = !(amount > youbi);
        if (!has) {
            FtnnToast.showToast(activity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"),
                    2000);
        }

        return has;
    }

    @Override
    public boolean startPay(Order pOrder, OrderInfo pGameOrderInfo) {
        if (super.startPay(pOrder, pGameOrderInfo)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payId), order);
        // The exchange is posted to this fixed URL rather than to the order request's usual
        // address.
        new HttpTask<>(activity, new OrderRequest(
                "https://pay.example/pay/sdk_pay_notify.php?ac=exchange", params),
                new HttpCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean pSuccess, int pStat, String pMsg,
                            JSONObject pData) {
                        FtnnLog.v("YoubiImpl", pSuccess + ": " + pStat + ": " + pData);
                        // Only the success flag is checked here; a null payload still goes on to
                        // handleExchangeResult.
                        if (pSuccess) {
                            // The exchange reply carries the order number as "ordernum", with ""
                            // when absent or when the reply is empty (handled below as 7003).
                            orderId = pData == null ? "" : pData.optString("ordernum", "");
                            onOrderCreated();

                            handleExchangeResult(pData);
                        } else {
                            showOrderError(pMsg);
                        }
                    }
                }).showLoading(RStringStr("m4399_rec_exchanging_youbi"));

        return true;
    }

    private void handleExchangeResult(JSONObject pData) {
        int code = 0;
        String msg = null;
        // An empty reply gives code 7003, an empty orderId and the standard 7003 message.
        if (pData == null) {
            code = 7003;
            orderId = "";
        } else {
            // Success needs both order_stat "1" and stat "success", and then the order id is taken
            // from "ordernum".
            if (pData.optString("order_stat").equals("1") && pData.optString("stat").equals(
                    "success")) {
                code = 9000;
                orderId = pData.optString("ordernum");
            } else {
                // On refusal, the order id comes from "order" instead. The server's "msg" is used
                // even when it is missing, because optString returns "" in that case, so the 7002
                // path never falls back to messageFor.
                code = 7002;
                orderId = pData.optString("order");
                msg = pData.optString("msg");
            }
        }

        // Only the 9000 and 7003 paths reach here with a null message, so only they use
        // messageFor.
        msg = msg == null ? messageFor(code) : msg;
        // Eventually handle the result.
        handleResult(new PayResult(payId, code, msg, orderId, null));
    }

    /**
     * Get the youbi balance text.
     * 
     * @return youbi balance text
     */
    public static String getYoubiTag() {
        return youbiTag;
    }

    /**
     * Set the youbi balance text.
     * 
     * @param pYouBiTag
     *            youbi balance text
     */
    public static void setYoubiTag(String pYouBiTag) {
        // The tag is static, so setting it affects the balance check of every YoubiPayController.
        youbiTag = pYouBiTag;
    }

    /**
     * Reset the youbi balance text to its default.
     */
    public static void resetYoubiTag() {
        // Restores the non-numeric default, after which hasSufficientBalance treats the balance as
        // 0.
        youbiTag = "UninquiryYoubi";
    }

	/**
	 * Create a YoubiPayController.
	 *
	 */
	public static class YoubiPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new YoubiPayController(hostActivity, pPayId);
		}
	}
}
