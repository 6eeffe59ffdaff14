/*
 * Checks payment end to end. With a logged-in user and a submitted role, pay is expected to keep
 * the order and send the bill, both signed, to SdkServer. The pay dialog's result then depends on
 * whether the charge server accepts the order. Without login, with bad params, with another user's
 * id, or on cancel, pay reports the matching error.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.syroro.mangosdk.MGPayParams;
import com.syroro.mangosdk.MangoGameData;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.SdkServer;

/** Pay: the SDK's checks, the kept order and bill (both signed), then Sample's pay dialog and server. */
public class PayTest extends AppTest {

    /**
     * customData holds &, quotes and /, so the kept order and the bill must carry characters that
     * need escaping and encoding.
     */
    static MGPayParams params(String orderId, String userId) {
        MGPayParams params = new MGPayParams();
        params.setOrderId(orderId);
        params.setGoodsId("gem_60");
        params.setGoodsName("钻石");
        params.setGoodsDes("60钻石");
        params.setTotalPrice(600);
        params.setCurrency("钻石");
        params.setUserId(userId);
        params.setCustomData("a=1&b=\"2\"/");
        return params;
    }

    @Test
    public void paySucceedsOnceTheChannelIsPaid() throws Exception {
        loginApp();
        sdk.submitData(activity, roleData(MangoGameData.TYPE_ENTER_GAME));
        click(AlertDialog.BUTTON_NEGATIVE);
        // Payments are not yet allowed on the server, so a confirmed pay is expected to fail with
        // the channel's server message.
        sdk.pay(activity, params("order-1", "ftx_123"), recorder);
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("payFailed:还是失败了，服务器问题");
        SdkServer.allowPayments(true);
        // allowPayments is static server state, so it is switched back off in finally to keep
        // later tests from seeing paid orders.
        try {
            sdk.pay(activity, params("order-2", "ftx_123"), recorder);
            click(AlertDialog.BUTTON_POSITIVE);
            waitForEvent("paySucceed");
        } finally {
            SdkServer.allowPayments(false);
        }
        // the bill carries the zone that the plug-in's role getter read from the submitted data
        assertTrue(ShadowLog.getLogsForTag("MangoHttp").stream().anyMatch(
                log -> log.msg.contains("/sdk/clientBill") && URLDecoder.decode(log.msg).contains("\"gameZoneId\":\"7\"")));
    }

    @Test
    public void payFailsWithoutLoginOnBadParamsWrongUserOrCancel() throws Exception {
        initApp();
        sdk.pay(activity, params("order-3", "ftx_123"), recorder);
        waitForEvent("payFailed:尚未登录");
        sdk.login(activity, null);
        click(AlertDialog.BUTTON_POSITIVE);
        sdk.pay(activity, null, recorder);
        waitForEvent("payFailed:无效的参数");
        sdk.pay(activity, params("", "ftx_123"), recorder);
        waitForEvent("payFailed:无效的订单ID");
        // ftx_123 passes after this login while ftx_456 does not, so the pay user id must match
        // the logged-in user.
        sdk.pay(activity, params("order-4", "ftx_456"), recorder);
        waitForEvent("payFailed:错误的userId");
        sdk.pay(activity, params("order-5", "ftx_123"), recorder);
        click(AlertDialog.BUTTON_NEGATIVE);
        waitForEvent("payFailed:模拟支付失败");
    }
}
