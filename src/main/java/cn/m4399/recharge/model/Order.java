/*
 * Order plays two roles. Each instance carries one recharge's money, role info, session and
 * listener, plus the card and bank data set by later pages. The static holder, built with all
 * nulls, keeps only the current order in its current field, which RechargeSDK.recharge replaces
 * before starting the recharge page.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.model.callback.PayResultListener;

/**
 * A recharge the game started. Order.getInstance() holds the current one.
 */
public class Order {

    /**
     * The holder's own money, session and listener stay null, so readers go through getOrder().
     */
    private static final Order HOLDER = new Order(null, null, null, null);

    /**
     * Used only on the holder, and null until the first recharge.
     */
    private Order current;

    /**
     * Not final: setMoney changes what checkBalance and buildParams read for the next pay.
     */
    private String money;
    private String subject;
    private final String roleInfo;
    private final Session session;
    private final PayResultListener listener;
    private String cardNumber;
    private String cardPassword;
    private String payBank;

    public Order(String money, String roleInfo, Session session, PayResultListener listener) {
        this.money = money;
        this.roleInfo = roleInfo;
        this.session = session;
        this.listener = listener;
    }

    /**
     * The player's account on the pay server, handed in by the game.
     */
    public static class Session {
        private final String uid;
        private final String token;

        /**
         * The uid and token are sent as the "uid" and "token" params of every order request.
         */
        public Session(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }
    }

    public static Order getInstance() {
        return HOLDER;
    }

    public Order getOrder() {
        return current;
    }

    /**
     * Replaces any earlier order, whose listener then hears no more results through the holder.
     */
    public void setOrder(Order order) {
        current = order;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRoleInfo() {
        return roleInfo;
    }

    public Session getSession() {
        return session;
    }

    public PayResultListener getListener() {
        return listener;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    /** The bank chosen on the bank page, sent as pay_bank. */
    public void setChannelCode(String code) {
        // The bank page's code is kept as payBank.
        payBank = code;
    }

    public String getPayBank() {
        return payBank;
    }
}
