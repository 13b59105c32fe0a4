/*
 * Shows the result screen after a recharge. initData loads the pay type's OrderConfig, the
 * PayResult passed in the arguments under "pay_result" and the current order. refreshViews, called
 * from onCreateView, fills in the title, the result icon with its message, an optional tip and the
 * order number. The help link wired in bindListeners opens FtnnHelpWebDialog over the hosting
 * activity.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 充值完成页面。
 *
 * <pre>
 * 对于不同充值结果，显示不同图标和文案；
 * 对于“订单号”、“友情提示”文案处理，根据具体情况显示或隐藏掉；
 * 对于“客服中心”，点击按钮将在弹出的 Dialog 中加载网页。
 * </pre>
 */
public class PayResultFragment extends BaseFragment {

    /**
     * These are filled by initData and read by the show methods, which dereference them without
     * null checks.
     */
    protected OrderConfig orderConfig;
    protected int payType;
    protected PayResult payResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The page layout must contain pay_eorder, since showOrderNumber uses it without a null
        // check.
        rootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"), container, false);

        refreshViews();

        return rootView;
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The help link is optional in the layout; if it is missing, no listener is set.
        TextView help = (TextView) findView("sdk_help_link");
        if (help != null) {
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog();
                }
            });
        }
    }

    @Override
    protected void initData() {
        payType = getPayType();
        orderConfig = ChannelManager.getOrderConfig(payType);
        // getArguments() must be non-null and hold a PayResult under "pay_result", because every
        // show method calls payResult unchecked.
        payResult = getArguments().getParcelable("pay_result");

        currentOrder = Order.getInstance().getOrder();
    }

    /**
     * Reads orderConfig and payResult, so initData must have run before onCreateView calls this.
     */
    protected void refreshViews() {
        showTitle();
        showResultIcon();
        showWarmTip();
        showOrderNumber();
    }

    protected void showTitle() {
        TextView sdkTitle = (TextView) findView("sdk_title");
        if (sdkTitle != null) {
            sdkTitle.setText(orderConfig.info.title);
        }
    }

    /**
     * 显示充值结果和图标。
     */
    private void showResultIcon() {
        // The drawable depends on payResult.isSuccess(), but the text beside it is always
        // payResult.getMsg().
        int resultIcon = payResult.isSuccess() ? RDrawable("m4399_rec_pay_success") : RDrawable("m4399_rec_pay_failed");

        TextView payResultTextView = (TextView) findView("pay_result");
        if (payResultTextView != null) {
            Drawable resultDrawable = AppContextHolder.getAppContext().getResources().getDrawable(resultIcon);
            // The icon is sized to the text height in pixels so it lines up with the message; for
            // example, a 42px text size gives 42x42 bounds.
            int size = (int) payResultTextView.getTextSize();
            resultDrawable.setBounds(0, 0, size, size);
            ImageSpan imgSpan = new ImageSpan(resultDrawable, ImageSpan.ALIGN_BASELINE);
            SpannableStringBuilder sb = new SpannableStringBuilder("[image] " + payResult.getMsg());
            // The span covers indices 0 to 7, which is "[image]" without its trailing space. The
            // placeholder is drawn as the icon and the space stays as a gap before the message.
            sb.setSpan(imgSpan, 0, "[image] ".length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            payResultTextView.setText(sb);
        }
    }

    /**
     * 显示友情提示文本。
     */
    private void showWarmTip() {
        TextView warmTip = (TextView) findView("warm_tip");
        String tip = payResult.getWarmTip();
        // An empty tip leaves the view with whatever visibility the layout gave it.
        if (warmTip != null && !StringUtils.isEmpty(tip)) {
            warmTip.setVisibility(View.VISIBLE);
            warmTip.setText(tip);
        }
    }

    /**
     * 当有生成订单号才进行显示，否则隐藏相关内容。
     */
    private void showOrderNumber() {
        TextView payOrder = (TextView) findView("pay_eorder");
        String id = payResult.getOrderId();
        // The text the layout gives pay_eorder is used as the String.format pattern, so the order
        // id is written into that text.
        String prefix = payOrder.getText().toString();
        if (!StringUtils.isEmpty(id)) {
            payOrder.setVisibility(View.VISIBLE);
            payOrder.setText(String.format(prefix, id));
        } else {
            // Without an order id, both the prefix label and the order view are hidden, so no
            // empty line remains.
            TextView orderPrefix = (TextView) findView("pay_order_prefix");
            if (orderPrefix != null) {
                orderPrefix.setVisibility(View.GONE);
            }
            payOrder.setVisibility(View.GONE);
        }
    }

    /**
     * 客服中心，显示帮助网页。
     */
    public void showHelpDialog() {
        FtnnHelpWebDialog helpDialog = FtnnHelpWebDialog.newInstance();
        // Needs a FragmentActivity, because the support fragment manager hosts the dialog.
        helpDialog.show(getActivity().getSupportFragmentManager(), "HelpWebDialog");
    }
}
