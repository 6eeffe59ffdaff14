/*
 * Checks login, logout and the float view. Login events carry user info and custom data, and login
 * fails from the channel's dialog or after release. Logout passes its custom data. After a pause
 * and resume while logged in, the float view offers switching account and logging out, and it is
 * gone after the next pause.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertNull;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Login, logout, and Sample's float view through the activity's lifecycle. */
public class UserTest extends AppTest {

    @Test
    public void loginPassesTheUserInfoAndCustomData() throws Exception {
        loginApp();
    }

    @Test
    public void loginFailsFromTheChannelAndBeforeInit() throws Exception {
        initApp();
        sdk.login(activity, "a");
        click(AlertDialog.BUTTON_NEUTRAL);
        waitForEvent("loginFailed:模拟登录失败,a");
        sdk.releaseResource(activity);
        sdk.login(activity, "b");
        waitForEvent("loginFailed:尚未初始化,null");
    }

    @Test
    public void logoutPassesCustomData() throws Exception {
        loginApp();
        sdk.logout(activity, "bye");
        waitForEvent("logout:bye");
    }

    @Test
    public void floatViewShowsWhileLoggedInAndOffersSwitchAndLogout() throws Exception {
        loginApp();
        // Pausing and resuming after login is what the test relies on to get the float view into
        // the window.
        controller.pause().resume();
        floatView().performClick();
        // The negative button switches account: a fresh login as userId_654321 with null custom
        // data is expected.
        click(AlertDialog.BUTTON_NEGATIVE);
        waitForEvent("login:1001,100110100,userId_654321,null");
        floatView().performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("logout:null");
        controller.pause();
        assertNull(floatView());
    }

    /**
     * Returns the first ImageView among the views added to the activity's window manager, or null
     * once none remains.
     */
    private ImageView floatView() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }
}
