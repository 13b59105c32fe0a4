package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.task.HttpTask;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.CardCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.YoubiCfmFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * The recharge window: it opens on the main page and shows each page after it.
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.Navigator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());
        if (savedInstanceState != null) return;
        if (ConfigManager.getInstance().getConfig() != null) {
            openMainPage();
            return;
        }
        // The config has not arrived: it is fetched now, and the main page lists the methods once
        // it is here.
        ConfigManager.getInstance().load(this, HttpTask.DEFAULT_MODE, new HttpTask.HttpCallback<JSONObject>() {
            @Override
            public void onResponse(boolean success, int stat, String msg, JSONObject data) {
                if (ConfigManager.getInstance().getConfig() == null) {
                    Toast.makeText(RechargeActivity.this, FtnnRes.RStringStr("m4399_rec_network_error"),
                            Toast.LENGTH_LONG).show();
                }
                openMainPage();
            }
        });
    }

    private void openMainPage() {
        commit(getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MainFragment()));
    }

    @Override
    public void navigateTo(BaseFragment fragment, int navTo) {
        showFragment(fragment, navTo, navTo);
    }

    @Override
    public void showFragment(BaseFragment fragment, int payType, int navTo) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putInt("pay_type", payType);
        commit(getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(String.valueOf(navTo)));
    }

    /**
     * A page that comes while the window is stopped, as a pay's result does, shows when the
     * player comes back; once the player has left the window, none is shown.
     */
    private void commit(FragmentTransaction transaction) {
        if (!isFinishing() && !isDestroyed()) transaction.commitAllowingStateLoss();
    }

    @Override
    public void showPayment(int payType) {
        BaseFragment page;
        switch (payType) {
            case 0:
                page = new YoubiCfmFragment();
                break;
            case 72:
            case 73:
            case 74:
            case 75:
            case 222:
                page = new CardCfmFragment();
                break;
            case 80:
                page = new WoCfmFragment();
                break;
            case 710:
                page = new WyCfmFragment();
                break;
            default:
                page = new TypeFragment();
        }
        // A pay page takes the money it pays from its arguments.
        Bundle args = new Bundle();
        args.putString("money", Order.getInstance().getOrder().getMoney());
        page.setArguments(args);
        showFragment(page, payType, payType);
    }
}
