package cn.m4399.recharge.control.payment.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.record.RecordManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RecordItem;
import cn.m4399.recharge.model.order.OrderInfo;
import cn.m4399.recharge.task.HttpTask;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * One pay of one pay type: it asks the pay server for an order, runs the pay, and ends in a
 * PayResult that is recorded, told to the game and shown.
 */
public abstract class Pay {

    protected FragmentActivity activity;
    protected int payId;
    protected Order order;
    protected String orderId;
    protected Order.Session session;
    protected PaymentStrategy strategy = PaymentStrategy.getDefault();
    /** The page the pay runs from; it opens the pages that follow. */
    protected OrderInfo orderInfo;

    public interface PayCreator {
        Pay create(FragmentActivity activity, int payId);
    }

    public Pay(FragmentActivity activity, int payId) {
        this.activity = activity;
        this.payId = payId;
    }

    /**
     * The params every order request carries.
     */
    protected RequestParams buildParams(String pPayId, Order pOrder) {
        RechargeSettings settings = RechargeSettings.getSettings();
        RequestParams params = new RequestParams();
        params.put("uid", pOrder.getSession().getUid());
        params.put("token", pOrder.getSession().getToken());
        params.put("game_union", settings.getGameUnion());
        params.put("pay_type", pPayId);
        params.put("money", pOrder.getMoney());
        params.put("subject", strategy.getSubject(pOrder.getMoney()));
        params.put("mark", pOrder.getRoleInfo());
        params.put("game_extra", settings.getGameExtra());
        return params;
    }

    /**
     * Returns true when the base has taken the pay over, as when the check before paying failed;
     * subclasses then stop.
     */
    public boolean startPay(Order pOrder, OrderInfo pOrderInfo) {
        order = pOrder;
        orderInfo = pOrderInfo;
        session = pOrder.getSession();
        return !checkBalance();
    }

    /**
     * A pay needs a positive amount.
     */
    protected boolean checkBalance() {
        boolean valid = StringUtils.str2Double(order.getMoney(), 0) > 0;
        if (!valid) {
            Toast.makeText(activity, RStringStr("m4399_rec_money_invalid"), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Asks the pay server for this pay's order and hands a good reply on, once orderId is set.
     */
    protected void requestOrder(final OrderReply next) {
        new HttpTask<>(activity, new OrderRequest(buildParams(String.valueOf(payId), order)),
                new HttpTask.HttpCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int stat, String msg, JSONObject data) {
                        if (success && data != null) {
                            orderId = data.optString("order");
                            onOrderCreated();
                            next.onOrder(data);
                        } else {
                            showOrderError(msg);
                        }
                    }
                }).showLoading(RStringStr("m4399_rec_on_processing"));
    }

    protected interface OrderReply {
        void onOrder(JSONObject reply);
    }

    protected void onOrderCreated() {
        FtnnLog.v("Pay", "Order " + orderId + " created for pay type " + payId);
    }

    /** An empty reply carries no message: it is told as a network error. */
    protected void showOrderError(String msg) {
        Toast.makeText(activity, StringUtils.isEmpty(msg) ? RStringStr("m4399_rec_network_error") : msg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The provider is done: the pay server tells whether the order was paid.
     */
    protected void onPayFinished() {
        new HttpTask<>(activity, new OrderRequest(
                "https://m.paysite.example/pay/sdk_pay_notify.php?ac=display&porder=" + orderId,
                new RequestParams()), new HttpTask.HttpCallback<JSONObject>() {
            @Override
            public void onResponse(boolean success, int stat, String msg, JSONObject data) {
                if (!success || data == null) {
                    handleResult(new PayResult(payId, 7003, messageFor(7003), orderId, null));
                } else if ("1".equals(data.optString("order_stat"))
                        && "success".equals(data.optString("stat"))) {
                    handleResult(new PayResult(payId, 9000, messageFor(9000), orderId, null));
                } else {
                    String reason = data.optString("msg");
                    handleResult(new PayResult(payId, 7001,
                            StringUtils.isEmpty(reason) ? messageFor(7001) : reason, orderId, null));
                }
            }
        }).showLoading(RStringStr("m4399_rec_on_processing"));
    }

    protected void onPayCancelled() {
        FtnnLog.v("Pay", "Order " + orderId + " cancelled by the player");
    }

    /**
     * Records the result on the device, tells the game, and shows the result page.
     */
    public void handleResult(PayResult pResult) {
        OrderConfig channel = ChannelManager.getOrderConfig(payId);
        RecordManager.getInstance().addRecord(new RecordItem(orderId, order.getMoney(),
                channel == null ? "" : channel.info.title, pResult.getCode(), pResult.getMsg(),
                System.currentTimeMillis()));
        if (order.getListener() != null) {
            order.getListener().onResult(pResult);
        }

        PayResultFragment resultPage = new PayResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("pay_result", pResult);
        resultPage.setArguments(args);
        orderInfo.openFragment(resultPage, payId);
    }

    protected String messageFor(int code) {
        return PayResult.getMessageByCode(code);
    }

    protected String RStringStr(String name) {
        return FtnnRes.RStringStr(name);
    }
}
