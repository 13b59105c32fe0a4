package cn.m4399.recharge.control.strategy.common;

import cn.m4399.recharge.control.strategy.impl.DefaultStrategy;

/**
 * How a pay names what the player buys.
 */
public abstract class PaymentStrategy {

    public interface SubjectProvider {
        String getSubject(String money);
    }

    public abstract String getSubject(String money);

    public static DefaultStrategy getDefault() {
        return new DefaultStrategy();
    }
}
