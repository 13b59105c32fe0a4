package cn.m4399.recharge.ui.fragment.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.control.factory.PayFactory;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.order.OrderInfo;

/**
 * The confirm page of a pay type: what is bought, for how much, and the button that pays. It is
 * the page of every pay type without a page of its own; a subclass builds its own layout.
 */
public class TypeFragment extends BaseFragment implements OrderInfo {

    protected int payType;
    protected OrderConfig orderConfig;
    protected Pay pay;
    protected String payChannel;
    protected PaymentStrategy paymentStrategy;
    protected Order order;
    protected String subject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        String layout = pageLayout();
        if (layout != null) {
            rootView = inflater.inflate(RLayout(layout), container, false);
            initViews();
        }
        return rootView;
    }

    /**
     * The layout this class builds here; null for a subclass that builds its own page after this
     * onCreateView.
     */
    protected String pageLayout() {
        return getClass() == TypeFragment.class ? "m4399_rec_page_confirm" : null;
    }

    @Override
    protected void initData() {
        payType = getPayType();
        orderConfig = ChannelManager.getOrderConfig(payType);
        pay = PayFactory.create(getActivity(), payType);
        payChannel = orderConfig.channelConfig.key;
        paymentStrategy = PaymentStrategy.getDefault();
        order = Order.getInstance().getOrder();
        subject = paymentStrategy.getSubject(order.getMoney());
        order.setSubject(subject);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        findView("goto_pay").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCaptcha();
            }
        });
    }

    protected void initViews() {
        initTitle();
        initTel();
        initSubject();
        initMoney();
    }

    protected void initTitle() {
        TextView tv = (TextView) findView("sdk_title");
        if (tv != null) tv.setText(orderConfig.info.title);
    }

    /** The service hotline of the config. */
    protected void initTel() {
        TextView tv = (TextView) findView("tel");
        if (tv != null) {
            tv.setText(String.format(RStringStr("m4399_rec_service_tel"),
                    ConfigManager.getInstance().getConfig().optString("service_tel")));
        }
    }

    protected void initSubject() {
        TextView tv = (TextView) findView("subject");
        if (tv != null) tv.setText(String.format(RStringStr("m4399_rec_good_subject"), subject));
    }

    protected void initMoney() {
        TextView tv = (TextView) findView("sum");
        if (tv != null) tv.setText(order.getMoney());
    }

    /**
     * The pay button: starts the pay. A page that asks for more first overrides it.
     */
    protected void submitCaptcha() {
        pay.startPay(order, this);
    }

    @Override
    public void openFragment(BaseFragment fragment, int navTo) {
        navigator.navigateTo(fragment, navTo);
    }

    @Override
    public void openFragmentForResult(BaseFragment fragment, int navTo) {
        navigator.navigateTo(fragment, navTo);
    }
}
