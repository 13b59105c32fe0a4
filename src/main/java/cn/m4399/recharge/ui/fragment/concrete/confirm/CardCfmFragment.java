package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.widget.EditText;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Confirm page for paying by card: the card's number and password go with the order.
 */
public class CardCfmFragment extends TypeFragment {

    @Override
    protected String pageLayout() {
        return "m4399_rec_page_confirm_card";
    }

    @Override
    protected void submitCaptcha() {
        order.setCardNumber(((EditText) findView("edt_card_number")).getText().toString());
        order.setCardPassword(((EditText) findView("edt_card_password")).getText().toString());
        super.submitCaptcha();
    }
}
