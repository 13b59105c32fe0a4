/*
 * Drives the recharge window's main page against the test server: which payment methods it lists
 * for an amount, what tapping one opens, and how the served config changes that. Several tests
 * edit server.config() and serve it before startRecharge, because the page is built from the
 * config fetched at init. The base class resets the served config after each test.
 */
package cn.m4399.recharge;

import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.recharge.control.config.AppConfigurator;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.core.PaymentRegistry;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.PaymentMethod;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.YoubiCfmFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import paystub.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainPageTest extends RechargeTestBase {

    @Test
    public void mainPageListsTheMethodsAndOpensTheChosenOne() {
        startRecharge("10");
        assertTrue(page() instanceof MainFragment);
        assertEquals("10", text("sum"));
        assertEquals("元", text("unit"));
        // The subject multiplies the money by the rate set in initSdk: 10 × 10 gives 100元宝.
        assertEquals("商品：100元宝", text("subject"));
        assertEquals("Hero Lv.30", text("role_info"));
        GridView grid = find("payment_gridview");
        assertEquals(9, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        ImageView icon = item.findViewById(id("item_image"));
        // The icon is not yet set after the first idle, so it is polled for.
        waitFor(() -> icon.getDrawable() != null);

        tapMethod("游币");
        assertTrue(page() instanceof YoubiCfmFragment);
        assertEquals("游币兑换", text("sdk_title"));
    }

    @Test
    public void rechargeRightAfterInitOrAFailedFetchListsTheMethodsOnceTheConfigIsHere() throws Exception {
        // Clearing the held config makes this init fetch it again. recharge follows at once,
        // without waiting, and the page still fills to nine items once the config arrives.
        ReflectionHelpers.setField(ConfigManager.getInstance(), "config", null);
        initSdk();
        recharge("10");
        waitFor(() -> page() instanceof MainFragment);
        assertEquals(9, ((GridView) find("payment_gridview")).getAdapter().getCount());

        ReflectionHelpers.setField(ConfigManager.getInstance(), "config", null);
        // With the server stopped the fetch fails, so the page opens with a network-error toast
        // and an empty grid; recharging after the restart lists all nine again.
        server.stop();
        initSdk();
        recharge("10");
        waitFor(() -> page() instanceof MainFragment);
        assertEquals(string("m4399_rec_network_error"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) find("payment_gridview")).getAdapter().getCount());

        server = PayServer.start();
        recharge("10");
        waitFor(() -> page() instanceof MainFragment);
        assertEquals(9, ((GridView) find("payment_gridview")).getAdapter().getCount());
    }

    @Test
    public void suspendedMethodShowsItsMessageAndWeixinNeedsTheApp() throws Exception {
        JSONObject config = server.config();
        // Marks the method at index 4, which the tap below reaches as 支付宝, as suspended with its
        // own message. Tapping it shows that message in a dialog and leaves the main page in
        // place.
        config.getJSONArray("methods").getJSONObject(4).put("suspended", 1).put("suspend_msg", "Alipay is down");
        server.serveConfig(config);
        startRecharge("10");

        tapMethod("支付宝");
        assertEquals("Alipay is down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(page() instanceof MainFragment);

        // With no app for this method installed, the tap only shows the install tip.
        tapMethod("微信");
        assertEquals(string("m4399_rec_wx_install_tips"), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof MainFragment);
    }

    @Test
    public void firstUsablePayTypeOfAMethodOpens() throws Exception {
        JSONObject config = server.config();
        // Suspending channel 79 makes the 短信 method open a plain TypeFragment for channel 78,
        // which is passed in its pay_type argument.
        config.getJSONObject("pay_channels").getJSONObject("79").put("suspended", 1);
        server.serveConfig(config);
        startRecharge("10");
        tapMethod("短信");
        assertEquals(TypeFragment.class, page().getClass());
        assertEquals(78, page().getArguments().getInt("pay_type"));
    }

    @Test
    public void hideModeHidesHideableItems() throws Exception {
        JSONObject config = server.config().put("hide_mode", 1);
        server.serveConfig(config);
        startRecharge("10");
        GridView grid = find("payment_gridview");
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).getVisibility());
        // Item 6 is INVISIBLE rather than GONE, so it keeps its grid cell and the items after it
        // do not move.
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(6, null, grid).getVisibility());
    }

    @Test
    public void methodsAndChannelsFollowMoneyAndConfig() {
        startRecharge("100");
        // The SMS methods take at most 30 yuan, and the cards at least 10.
        SparseArray<PaymentMethod> methods = PaymentRegistry.getPaymentMethods("100");
        assertEquals(6, methods.size());
        assertNull(methods.get(7));
        assertNotNull(PaymentRegistry.getPaymentMethods("5").get(2));
        assertNull(PaymentRegistry.getPaymentMethods("3").get(2));
        assertEquals(0, PaymentRegistry.getPaymentMethods("0.5").size());

        // The order configs are read after prepare has run for the same amount. At 100, channel 79
        // is off, channel 81 has no config, and channel 710 uses the wangyin channel config.
        ChannelManager.prepare("100");
        assertFalse(ChannelManager.getOrderConfig(79).enabled);
        assertTrue(ChannelManager.getOrderConfig(72).enabled);
        assertEquals("wangyin", ChannelManager.getOrderConfig(710).channelConfig.key);
        assertNull(ChannelManager.getOrderConfig(81));
        assertEquals(1, ConfigManager.getInstance().getRecordEntrySwitch());
    }

    @Test
    public void subjectCountsEveryUnitTheMoneyBuys() {
        AppConfigurator.SettingsParams settings = new AppConfigurator.SettingsParams();
        // A rate of 100 units per yuan: 19.99 gives 1999 and 1.15 gives 115. As doubles, 1.15 ×
        // 100 falls just under 115, so the second case fails for a count that truncates a double
        // product.
        settings.setGameCurrency(new Currency("点券", 100));
        new AppConfigurator().applySettings(settings);
        assertEquals("1999点券", PaymentStrategy.getDefault().getSubject("19.99"));
        assertEquals("115点券", PaymentStrategy.getDefault().getSubject("1.15"));
    }

    @Test
    public void debugLoggingFollowsTheSettings() {
        startRecharge("10");
        // initSdk turns debug logging on, so the first line is logged. Fresh settings without
        // setDebugEnabled turn it off, and the count stays at one.
        ShadowLog.clear();
        FtnnLog.v("T", "on");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        new AppConfigurator().applySettings(new AppConfigurator.SettingsParams());
        FtnnLog.v("T", "off");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
    }
}
