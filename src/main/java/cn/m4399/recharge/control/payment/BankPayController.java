/*
 * Bank recharge. It reuses DirectPayController's order flow and response handling unchanged, and
 * only adds the chosen bank to the order parameters.
 */
package cn.m4399.recharge.control.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.model.Order;
import com.loopj.android.http.RequestParams;

/**
 * Recharge via bank. The chosen bank is sent with the order.
 * 
 */
public class BankPayController extends DirectPayController {

    public BankPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
    }

    @Override
    protected RequestParams buildParams(String pPayId, Order pOrder) {
        RequestParams params = super.buildParams(pPayId, pOrder);
        // pay_bank is added after the inherited params, so it travels alongside every parameter
        // DirectPayController sends.
        params.put("pay_bank", pOrder.getPayBank());
        return params;
    }

	/**
	 * Create a BankPayController.
	 *
	 */
	public static class BankPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new BankPayController(hostActivity, pPayId);
		}
	}
}
