/*
 * Maps channel ids to creators of pay implementations and builds one pay for a given channel on
 * request. The table is filled once in a static initializer. create looks up the creator for the
 * id and passes it that same channel id.
 */
package cn.m4399.recharge.control.factory;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payment.AliPayController;
import cn.m4399.recharge.control.payment.BankPayController;
import cn.m4399.recharge.control.payment.CardPayController;
import cn.m4399.recharge.control.payment.DirectPayController;
import cn.m4399.recharge.control.payment.WeixinPayController;
import cn.m4399.recharge.control.payment.YoubiPayController;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.channel.CmPay;
import cn.m4399.recharge.control.channel.SmsPay;
import cn.m4399.recharge.control.channel.WoPay;
import cn.m4399.recharge.core.ChannelIds;

/*
 * 生成支付实现的工厂
 */
public class PayFactory {

	/**
	 * Several ids share one creator class, and each id gets its own instance. A later put with an
	 * equal key replaces the earlier entry.
	 */
	private static SparseArray<Pay.PayCreator> factories = new SparseArray<Pay.PayCreator>();

	static {
		factories.put(0, new YoubiPayController.YoubiPayFactory());
		factories.put(72, new CardPayController.CardPayFactory());
		factories.put(73, new CardPayController.CardPayFactory());
		factories.put(74, new CardPayController.CardPayFactory());
		factories.put(75, new CardPayController.CardPayFactory());
		factories.put(76, new DirectPayController.DirectPayFactory());
		factories.put(77, new AliPayController.AliPayFactory());
		factories.put(89, new WeixinPayController.WeixinPayFactory());
		factories.put(79, new SmsPay.SmsPayFactory());
		factories.put(80, new WoPay.WoPayFactory());
		factories.put(84, new CmPay.CmPayFactory()); 
		factories.put(ChannelIds.ALT_SMS_CHANNEL, new SmsPay.SmsPayFactory());
		factories.put(222, new CardPayController.CardPayFactory());
		factories.put(710, new BankPayController.BankPayFactory());
	}

	/**
	 * For an id with no entry, get returns null, so create throws a NullPointerException.
	 */
	public static Pay create(FragmentActivity act, int channelId) {
		return factories.get(channelId).create(act, channelId);
	}
}
