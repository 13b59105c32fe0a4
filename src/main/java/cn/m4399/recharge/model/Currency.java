package cn.m4399.recharge.model;

/**
 * The game's currency: its name and how many units one yuan buys.
 */
public class Currency {

    private final String name;
    private final double ratePerYuan;

    public Currency(String name, double ratePerYuan) {
        this.name = name;
        this.ratePerYuan = ratePerYuan;
    }

    public String getName() {
        return name;
    }

    public double getRatePerYuan() {
        return ratePerYuan;
    }
}
