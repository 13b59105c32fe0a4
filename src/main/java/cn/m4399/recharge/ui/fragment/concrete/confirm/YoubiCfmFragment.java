package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payment.YoubiPayController;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.widget.InquiryBar;

/**
 * Confirm page for paying with youbi: it shows the player's balance, which the pay checks.
 */
public class YoubiCfmFragment extends TypeFragment {

    @Override
    protected String pageLayout() {
        return "m4399_rec_page_confirm_youbi";
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Until the inquiry answers, the pay sees no balance.
        YoubiPayController.resetYoubiTag();
        Order.Session session = order.getSession();
        ((InquiryBar) findView("inquiry_bar")).startInquiry(session.getUid(), session.getToken(),
                RechargeSettings.getSettings().getGameUnion(),
                new InquiryBar.OnInquiryFinihsedListener() {
                    @Override
                    public void onInquiryFinished(boolean success, String errorMsg, String youbi) {
                        if (success) YoubiPayController.setYoubiTag(youbi);
                    }
                });
    }
}
