/*
 * Signals, with no data, that the splash has finished.
 */
package com.syroro.mangosdk.callback;

public interface SplashCallback {
    void onSplashFinish();
}
