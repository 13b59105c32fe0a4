/*
 * Pays through Alipay and WeChat against the pay server, setting each app's next answer before a
 * pay. For a paid result, the server is told to mark the next order paid when it is made. The
 * cases check the PayResult code, message and order id, and what happens when the order reply, the
 * app id or the WeChat request is unusable, or when the window is covered or torn down mid-pay.
 */
package cn.m4399.recharge.control.payment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.m4399.recharge.RechargeTestBase;
import cn.m4399.recharge.core.record.RecordManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AliWeixinPayTest extends RechargeTestBase {

    private PayResult pay(String method) {
        startPay(method);
        return awaitResult();
    }

    private void startPay(String method) {
        // Clearing first leaves results holding only what this pay produces.
        results.clear();
        startRecharge("10");
        if (method.equals("微信")) {
            // Robolectric's package manager has no com.tencent.mm until it is installed here, and
            // only the weixin path installs it.
            PackageInfo weixin = new PackageInfo();
            weixin.packageName = "com.tencent.mm";
            shadowOf(recharge.getPackageManager()).installPackage(weixin);
        }
        tapMethod(method);
        click("goto_pay");
    }

    @Test
    public void alipayUnpaidCancelledAndPaid() {
        PayResult unpaid = pay("支付宝");
        // With no status set, PayTask answers 4000 and the server's order stays unpaid, which the
        // client reports as 7001.
        assertEquals(7001, unpaid.getCode());
        assertEquals("Example Game", server.order(server.lastOrderId()).get("body"));
        assertTrue(page() instanceof PayResultFragment);

        // A set status serves only the next pay, then falls back to 4000.
        PayTask.setNextStatus(6001);
        assertEquals(6001, pay("支付宝").getCode());

        PayTask.setNextStatus(9000);
        // Only the next order starts paid, because newOrder clears the flag.
        server.markPaidOnCreation();
        PayResult paid = pay("支付宝");
        assertEquals(9000, paid.getCode());
        assertEquals(server.lastOrderId(), paid.getOrderId());
    }

    @Test
    public void weixinUnpaidCancelledAndPaid() {
        PayResult unpaid = pay("微信");
        // With no answer set, the WeChat API broadcasts errCode -1, which ends as 6002.
        assertEquals(6002, unpaid.getCode());
        assertEquals(string("m4399_rec_wx_pay_failed"), unpaid.getMsg());
        assertEquals(server.lastOrderId(), unpaid.getOrderId());

        WXAPIFactory.setNextAnswer(-2, null);
        assertEquals(6001, pay("微信").getCode());

        WXAPIFactory.setNextAnswer(0, null);
        server.markPaidOnCreation();
        assertEquals(9000, pay("微信").getCode());
    }

    @Test
    public void weixinFailuresGiveOneResultWithTheirText() throws Exception {
        // An empty order reply opens nothing.
        server.answerNext("order", "");
        startPay("微信");
        waitFor(() -> string("m4399_rec_network_error").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());

        WXAPIFactory.setNextAnswer(-1, "app says no");
        assertEquals("app says no", pay("微信").getMsg());

        JSONObject config = server.config();
        // An empty appid makes registerApp fail, so no request is sent and the pay fails with the
        // generic text.
        config.getJSONObject("pay_channels").getJSONObject("89").put("appid", "");
        server.serveConfig(config);
        assertEquals(string("m4399_rec_wx_pay_failed"), pay("微信").getMsg());
        // Running queued work first means a second result would show in the count.
        idle();
        assertEquals(1, results.size());

        // A request the app cannot take does not start.
        recharge.onBackPressed();
        idle();
        WeixinPayController controller = ReflectionHelpers.getField(page(), "pay");
        ReflectionHelpers.setField(controller, "order", Order.getInstance().getOrder());
        ReflectionHelpers.setField(controller, "orderInfo", page());
        // With only an appid, the request lacks prepay id, partner and sign, so sendReq returns
        // false.
        controller.launchWxPay(new JSONObject().put("appid", "wx1"));
        assertEquals(string("m4399_rec_wx_pay_failed_start_error"), awaitResult().getMsg());

        // A broadcast from the app after the pay ended finds no receiver.
        results.clear();
        // This is the action and extra the WeChat API uses for its answers.
        LocalBroadcastManager.getInstance(recharge).sendBroadcast(
                new Intent(recharge.getPackageName() + ".ACTION.WX_PAY_RESULT").putExtra("errCode", 0));
        idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void answerWhileTheWindowIsCoveredOrLeftIsToldRecordedAndShownOnReturn() {
        WXAPIFactory.setNextAnswer(0, null);
        server.markPaidOnCreation();
        startPay("微信");
        // The answer arrives while the activity is paused and stopped. It is still delivered and
        // recorded, and the result page appears on resume.
        window.pause().stop();
        PayResult paid = awaitResult();
        assertEquals(9000, paid.getCode());
        assertEquals(paid.getOrderId(), RecordManager.getInstance().getRecords()[0].orderId);
        window.restart().resume();
        idle();
        assertTrue(page() instanceof PayResultFragment);

        startPay("微信");
        recharge.onBackPressed();
        recharge.onBackPressed();
        window.pause().stop().destroy();
        // The default errCode -1 applies again and gives 6002 after the activity is destroyed.
        assertEquals(6002, awaitResult().getCode());
        idle();
    }
}
