/*
 * Collects a phone number and a six-character captcha for a pay type handled by WoPay. initData
 * builds the presenter through PayFactory and registers the page as its confirm view. The
 * get-captcha button stores the phone in AppContextHolder and calls beginPay, and the
 * SmsConfirmListener callbacks then update the page. Text watchers enable the get-captcha and pay
 * buttons only at exactly 11 and 6 characters. submitCaptcha passes a full captcha to
 * validateCaptcha, and onValidateResult closes the shared progress dialog and acts on the result
 * code.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.LocalStore;
import cn.m4399.recharge.control.channel.WoPay;
import cn.m4399.recharge.control.factory.PayFactory;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.order.OrderInfo;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

public class WoCfmFragment extends TypeFragment implements OrderInfo, SmsConfirmListener {

    protected final String TAG = "WoCfmFragment";

    /**
     * Shared by showSending and showValidating: created on first use, then reused with a new
     * message; onSmsSent and onValidateResult dismiss it.
     */
    private FtnnProgressDialog progressDialog;

    private EditText phoneInput;
    private EditText captchaInput;
    private Button getCaptchaButton;
    private Button payButton;

    private WoPay presenter;
    private TextView resultView;

    /**
     * The phone watcher needs exactly this length before it enables the get-captcha button, and it
     * trims any longer input back to it.
     */
    private final int phoneLength = 11;
    /**
     * The captcha watcher and submitCaptcha need exactly this length; only then can paying start.
     */
    private final int captchaLength = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_liantong_sms"), container,
                false);

        resultView = (TextView) findView("tv_ope_result");
        // Looked up before initViews because initInputs attaches a watcher to captchaInput without
        // a null check.
        captchaInput = (EditText) findView("edt_captcha");

        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        payType = getPayType();
        orderConfig = ChannelManager.getOrderConfig(payType);

        pay = PayFactory.create(getActivity(), payType);
        // PayFactory must return a WoPay for this pay type, or the cast throws. setConfirmView(this)
        // lets the presenter call back into this page.
        presenter = (WoPay) pay;
        presenter.setConfirmView(this);

        // The channel key comes from the order config that ChannelManager gives for this pay type.
        payChannel = orderConfig.channelConfig.key;
        paymentStrategy = PaymentStrategy.getDefault();
        // The shared order from the Order singleton, so the money and subject set here are seen by
        // the other pages that read it.
        order = Order.getInstance().getOrder();

        // If there is no arguments bundle, getArguments() returns null and the exception is
        // swallowed, so the order keeps the money it already had; the subject below is then
        // derived from that money.
        try {
            order.setMoney(getArguments().getString("money"));
        } catch (Exception e) {
        }

        // The default strategy derives the subject text from the amount, and it is stored on the
        // order for the payment.
        subject = paymentStrategy.getSubject(order.getMoney());
        order.setSubject(subject);
    }

    @Override
    protected void initViews() {
        initBackText();
        initTitle();

        initTel();
        initSubject();
        initMoney();

        initInputs();
    }

    private void initBackText() {
        TextView tv = (TextView) findView("back_text");
        if (tv != null) tv.setText(RStringStr("m4399_rec_previous_step"));
    }

    @Override
    protected void initTitle() {
        TextView tv = (TextView) findView("sdk_title");
        if (tv != null) tv.setText(RString("m4399_rec_sms_cfm_title"));
    }

    private void initInputs() {
        phoneInput = (EditText) findView("edt_tel");
        getCaptchaButton = (Button) findView("btn_get_captcha");
        // Reads the phone when the button is clicked, publishes it through AppContextHolder, then
        // starts the payment with this page as the listener.
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = phoneInput.getEditableText().toString();
                AppContextHolder.getInstance().setPhoneNumber(phone);
                presenter.beginPay(order, WoCfmFragment.this);
            }
        });
        // A phone saved by an earlier successful validation is prefilled and unlocks the button;
        // setText runs before the watcher is attached, so it does not trigger the watcher.
        String phone = LocalStore.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            getCaptchaButton.setEnabled(true);
        }
        if (phoneInput != null) {
            phoneInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (getCaptchaButton != null) {
                        // Example: with 11 characters entered, typing a 12th reaches the middle
                        // branch. The character before the cursor is deleted, which runs
                        // afterTextChanged again with length 11 and leaves the button enabled. Any
                        // shorter length disables it.
                        if (s.length() == phoneLength) {
                            getCaptchaButton.setEnabled(true);
                        } else if (s.length() > phoneLength) {
                            // Drop the character just typed past the limit
                            int selection = phoneInput.getSelectionStart();
                            s.delete(selection - 1, selection);
                            Toast.makeText(getActivity(),
                                    RStringStr("m4399_rec_sms_tel_num_over_length"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            getCaptchaButton.setEnabled(false);
                        }
                    }
                }
            });
        }

        payButton = (Button) findView("goto_pay");
        captchaInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (payButton != null) {
                    // Same scheme as the phone watcher with length 6: a 7th character is removed
                    // at the cursor and a toast is shown, and any length under 6 disables paying.
                    if (s.length() == captchaLength) {
                        payButton.setEnabled(true);
                    } else if (s.length() > captchaLength) {
                        // Drop the character just typed past the limit
                        int selection = captchaInput.getSelectionStart();
                        s.delete(selection - 1, selection);
                        Toast.makeText(getActivity(),
                                RStringStr("m4399_rec_sms_captcha_over_length"), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        payButton.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    protected void submitCaptcha() {
        if (presenter != null) {
            String captcha = captchaInput.getEditableText().toString();
            if (captcha.length() != captchaLength) {
                Toast.makeText(getActivity(), RStringStr("m4399_rec_sms_captcha_over_length"),
                        Toast.LENGTH_SHORT).show();
            } else {
                presenter.validateCaptcha(captcha);
                showValidating();
            }
        }
    }
    
    @Override
    public void showSending() {
        resultView.setVisibility(View.VISIBLE);
        resultView.setText(RStringStr("m4399_rec_sms_on_get_captcha"));
        if (progressDialog == null) {
            progressDialog = FtnnProgressDialog.show(getActivity(),
                    RStringStr("m4399_rec_sms_on_get_captcha"));
        } else {
            progressDialog.setMessage(RStringStr("m4399_rec_sms_on_get_captcha"));
            progressDialog.show();
        }
    }

    @Override
    public void onSmsSent(boolean ok, String message) {
        resultView.setText(message);
        getCaptchaButton.setEnabled(false);
        if (ok) captchaInput.setEnabled(true);
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Same reuse pattern as showSending, with the validating message; it is called right after
     * validateCaptcha in submitCaptcha.
     */
    public void showValidating() {
        if (progressDialog == null) {
            progressDialog = FtnnProgressDialog.show(getActivity(),
                    RStringStr("m4399_rec_sms_on_validate_captcha"));
        } else {
            progressDialog.setMessage(RStringStr("m4399_rec_sms_on_validate_captcha"));
            progressDialog.show();
        }
    }

    @Override
    public void onValidateResult(boolean ok, int code, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        resultView.setText(message);
        if (code == 5) {
            captchaInput.setText("");
        } else if (code == 6) {
            resultView.setText(message);
            payButton.setEnabled(true);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {
            presenter.onCaptchaResult(ok, code, message);
        }

        if (ok) LocalStore.setPhone(phoneInput.getEditableText().toString());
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
