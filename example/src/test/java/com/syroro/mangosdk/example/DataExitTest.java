/*
 * Checks role-data submission and exit. A valid level-up shows the role in a dialog, an exit-game
 * submission is only logged by the plug-in, and an empty role id raises a toast. Exit ends in
 * either the channel's or the game's exit, including after release.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.syroro.mangosdk.MangoGameData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Role data and exit. */
public class DataExitTest extends AppTest {

    @Test
    public void roleDataReachesSampleUnlessInvalid() throws Exception {
        initApp();
        MangoGameData data = roleData(MangoGameData.TYPE_LEVEL_UP);
        sdk.submitData(activity, data);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("roleName:张三\nroleLevel:12"));
        click(AlertDialog.BUTTON_NEGATIVE);
        // No dialog is clicked for the exit type; the test expects the plug-in's log line at once.
        data.setType(MangoGameData.TYPE_EXIT_GAME);
        sdk.submitData(activity, data);
        assertTrue(logged("MangoPlugin", "退出游戏提交数据成功"));
        data.setRoleId("");
        sdk.submitData(activity, data);
        assertEquals("无效的角色ID", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitThroughTheChannelOrTheGameAndBeforeInit() throws Exception {
        initApp();
        sdk.exit(activity, recorder);
        // Two positive clicks: the test expects a second confirming dialog before the channel's
        // exit is reported.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("channelExit");
        sdk.exit(activity, recorder);
        click(AlertDialog.BUTTON_NEGATIVE);
        waitForEvent("gameExit");
        events.clear();
        // After release, exit is expected to report the game's exit without any dialog being
        // clicked.
        sdk.releaseResource(activity);
        sdk.exit(activity, recorder);
        waitForEvent("gameExit");
    }
}
