package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Confirm page for paying by card: the card's number and password go with the order.
 */
public class CardCfmFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_card"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void submitCaptcha() {
        order.setCardNumber(((EditText) findView("edt_card_number")).getText().toString());
        order.setCardPassword(((EditText) findView("edt_card_password")).getText().toString());
        super.submitCaptcha();
    }
}
