package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

/**
 * The game's callback for the end of a recharge.
 */
public interface PayResultListener {
    void onResult(PayResult result);
}
