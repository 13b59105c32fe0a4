package cn.m4399.recharge.control.strategy.impl;

/**
 * The strategy of card pays: their subject is the default one, and a pay web page that runs
 * under it cannot be cancelled.
 */
public class CardStrategy extends DefaultStrategy {
}
