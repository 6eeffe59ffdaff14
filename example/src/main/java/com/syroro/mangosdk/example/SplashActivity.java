/*
 * Example game's splash screen: it paints the splash background white and, once the splash stops,
 * registers a user listener and then starts SDK init. Each callback only writes a line under the
 * "Example" tag.
 */
package com.syroro.mangosdk.example;

import android.graphics.Color;
import android.util.Log;

import com.syroro.mangosdk.MangoSdk;
import com.syroro.mangosdk.MangoSplashActivity;
import com.syroro.mangosdk.UserInfo;
import com.syroro.mangosdk.callback.InitCallback;
import com.syroro.mangosdk.callback.UserListener;

/**
 * 示例游戏的闪屏Activity：闪屏结束后设置用户回调并初始化SDK
 */
public class SplashActivity extends MangoSplashActivity {

    private static final String TAG = "Example";

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        Log.i(TAG, "onSplashStop");
        // The listener is registered before init starts. The tests wait for these exact log texts
        // under "Example", such as "onInitSucceed" and "onInitFailed:" plus the error, so
        // rewording them breaks those tests.
        MangoSdk.getInstance().setUserListener(this, new UserListener() {
            @Override
            public void onLoginSucceed(UserInfo userInfo, Object object) {
                Log.i(TAG, "onLoginSucceed:" + userInfo.toJson() + "," + object);
            }

            @Override
            public void onLoginFailed(String error, Object object) {
                Log.i(TAG, "onLoginFailed:" + error + "," + object);
            }

            @Override
            public void onLogout(Object object) {
                Log.i(TAG, "onLogout:" + object);
            }
        });
        MangoSdk.getInstance().init(this, new InitCallback() {
            @Override
            public void onInitSucceed() {
                Log.i(TAG, "onInitSucceed");
            }

            @Override
            public void onInitFailed(String error) {
                Log.i(TAG, "onInitFailed:" + error);
            }
        });
    }
}
