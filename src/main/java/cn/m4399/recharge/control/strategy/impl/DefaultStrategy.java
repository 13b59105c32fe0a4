package cn.m4399.recharge.control.strategy.impl;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The subject is the game currency the money buys: 10 yuan at 10 per yuan is "100" and its name.
 */
public class DefaultStrategy extends PaymentStrategy implements PaymentStrategy.SubjectProvider {

    @Override
    public String getSubject(String money) {
        Currency currency = RechargeSettings.getSettings().getGameCurrency();
        BigDecimal amount = BigDecimal.valueOf(StringUtils.str2Double(money, 0))
                .multiply(BigDecimal.valueOf(currency.getRatePerYuan()));
        return amount.setScale(0, RoundingMode.FLOOR).toPlainString() + currency.getName();
    }
}
