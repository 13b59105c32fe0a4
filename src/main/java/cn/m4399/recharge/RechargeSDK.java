package cn.m4399.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.ui.activity.RechargeActivity;

/**
 * The game's entry to the SDK: apply the settings through AppConfigurator, init once, then start
 * each recharge.
 */
public final class RechargeSDK {

    /**
     * Keeps the app context, sets the image loader up and loads the config from the pay server.
     */
    public static void init(Context context) {
        AppContextHolder.init(context);
        ConfigManager.getInstance().load(context);
    }

    /**
     * Opens the recharge of money (in yuan) for the player's uid and token; the listener gets each
     * result.
     */
    public static void recharge(Activity activity, String money, String roleInfo, String uid,
                                String token, PayResultListener listener) {
        Order.getInstance().setOrder(new Order(money, roleInfo, new Order.Session(uid, token), listener));
        activity.startActivity(new Intent(activity, RechargeActivity.class));
    }
}
