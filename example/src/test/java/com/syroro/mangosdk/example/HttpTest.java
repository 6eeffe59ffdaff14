/*
 * Exercises MangoHttp's GET, form POST and JSON POST helpers against SdkServer. Each reply body,
 * URL-decoded where encoded, must reach its callback, and a connection that fails must hand the
 * callback an empty string. The five requests run at once, so the test waits for five events
 * before matching each one.
 */
package com.syroro.mangosdk.example;

import com.syroro.mangosdk.MangoHttp;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** MangoHttp's helpers: the body reaches the callback, or "" on failure. */
public class HttpTest extends AppTest {

    private static final String SDK = "https://portal.sdk-server.example:8080/sdk/";

    @Test
    public void getAndPostPassTheBodyOrEmptyOnFailure() throws Exception {
        // The space makes the package id unknown to the server, so both map-based calls are
        // expected to get the 400 unknown-game reply.
        Map<String, String> unknownGame = Collections.singletonMap("packageId", "1 2");
        MangoHttp.sendGetRequest(SDK + "connect", "packageId=100110100", r -> events.add("get:" + URLDecoder.decode(r)));
        MangoHttp.sendGetRequest(SDK + "connect", unknownGame, r -> events.add("getMap:" + URLDecoder.decode(r)));
        // charge/sample answers in plain text, not encoded JSON, so this body is matched without
        // decoding.
        MangoHttp.postPlainText("https://sdk.stg.example:8080/sdk/charge/sample", "orderid=none", r -> events.add("post:" + r));
        MangoHttp.postPlainText(SDK + "keepEx", unknownGame, r -> events.add("postMap:" + URLDecoder.decode(r)));
        MangoHttp.postJson(SDK + "clientBill", "{\"gameBillNum\":\"none\"}", r -> events.add("json:" + URLDecoder.decode(r)));
        waitFor(() -> events.size() == 5);
        waitForEvent("get:{\"code\":200,\"message\":\"ok\",\"data\":{\"status\":\"1\",\"loginServer\":\"" + SDK + "\",\"payServer\":\"" + SDK + "\"}}");
        waitForEvent("getMap:{\"code\":400,\"message\":\"未知的游戏\",\"data\":{}}");
        waitForEvent("post:unpaid");
        waitForEvent("postMap:{\"code\":400,\"message\":\"未知的游戏\",\"data\":{}}");
        waitForEvent("json:{\"code\":400,\"message\":\"订单不存在\",\"data\":{}}");
        // With the proxy on a closed port the GET cannot connect, so the callback gets "" and the
        // event is just its prefix.
        serverUnreachable();
        MangoHttp.sendGetRequest(SDK + "connect", "packageId=100110100", r -> events.add("down:" + r));
        waitForEvent("down:");
    }
}
