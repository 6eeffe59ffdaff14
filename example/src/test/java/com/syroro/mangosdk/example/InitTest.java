/*
 * Checks SDK init. A second init reuses earlier results instead of calling connect and init again.
 * Failures pass on the channel's, the server's or the SDK's message, and releaseResource makes the
 * next init ask the server again. Request counts come from log lines that contain each URL.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

/** Init and release. */
public class InitTest extends AppTest {

    @Test
    public void secondInitSkipsTheServer() throws Exception {
        initApp();
        // After the first init, each full URL with its packageId must appear exactly once; the
        // later counts use shorter substrings of the same lines.
        assertEquals(1, countLogs("https://portal.sdk-server.example:8080/sdk/connect?packageId=100110100"));
        assertEquals(1, countLogs("https://portal.sdk-server.example:8080/sdk/init?packageId=100110100"));
        sdk.init(activity, recorder);
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("initSucceed");
        assertEquals(1, countLogs("/sdk/connect?"));
        assertEquals(1, countLogs("/sdk/init?"));
    }

    @Test
    public void failuresPassOnTheChannelsTheServersOrTheSdksMessage() throws Exception {
        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(logged("Example", "onInitFailed:模拟初始化失败"));
        sdk.releaseResource(activity);
        serverUnreachable();
        sdk.init(activity, recorder);
        waitForEvent("initFailed:服务器无响应");
        // Called directly to restore the real proxy port after the unreachable case, because
        // @Before runs only once per test.
        pointProxyAtServer();
        setMetaData("exId", 9); // a packageId that the server does not know
        sdk.init(activity, recorder);
        waitForEvent("initFailed:未知的游戏");
    }

    @Test
    public void releaseMakesTheNextInitAskTheServerAgain() throws Exception {
        initApp();
        sdk.releaseResource(activity);
        assertTrue(logged("MangoPlugin", "已释放资源"));
        sdk.init(activity, recorder);
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("initSucceed");
        assertEquals(2, countLogs("/sdk/connect?"));
        assertEquals(2, countLogs("/sdk/init?"));
    }
}
