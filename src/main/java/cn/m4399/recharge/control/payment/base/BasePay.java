package cn.m4399.recharge.control.payment.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.model.order.OrderInfo;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * A pay run by a provider's SDK or by SMS: the order reply is handed to launchSdk.
 */
public abstract class BasePay extends Pay {

    /** The config of this pay's channel. */
    protected OrderConfig channelInfo;

    public BasePay(FragmentActivity activity, int payId) {
        super(activity, payId);
        channelInfo = ChannelManager.getOrderConfig(payId);
    }

    @Override
    public boolean startPay(Order pOrder, OrderInfo pOrderInfo) {
        if (super.startPay(pOrder, pOrderInfo)) {
            return true;
        }
        requestOrder(new OrderReply() {
            @Override
            public void onOrder(JSONObject reply) {
                launchSdk(reply);
            }
        });
        return true;
    }

    protected abstract void launchSdk(JSONObject response);

    protected void queryOrder() {
        onPayFinished();
    }

    /**
     * Drops the order without a result; the page has told the player why.
     */
    protected void abortPay() {
        FtnnLog.v("BasePay", "Order " + orderId + " aborted");
        orderId = null;
    }

    /**
     * The message is on its way: the countdown page waits for the pay server to see it paid.
     */
    protected void onTimeout() {
        SmsTimerFragment timerPage = new SmsTimerFragment();
        Bundle args = new Bundle();
        args.putString("porder", orderId);
        timerPage.setArguments(args);
        timerPage.setCallback(new PayResultListener() {
            @Override
            public void onResult(PayResult result) {
                handleResult(result);
            }
        });
        orderInfo.openFragment(timerPage, payId);
    }
}
