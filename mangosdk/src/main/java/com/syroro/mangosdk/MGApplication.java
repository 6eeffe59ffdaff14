/*
 * Feeds the application's start into the SDK singleton: the plugin is set up in attachBaseContext,
 * before any onCreate, and the SDK then receives the application-create event.
 */
package com.syroro.mangosdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MGApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i(MangoSdk.TAG,"MGApplication attachBaseContext");
        MangoSdk.getInstance().InitPlugin(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(MangoSdk.TAG,"MGApplication onCreate");
        MangoSdk.getInstance().onApplicationCreate(this);
    }
}
