/*
 * Reports the outcome of initialization: success, or failure with an error message.
 */
package com.syroro.mangosdk.callback;

public interface InitCallback {
    void onInitSucceed();
    void onInitFailed(String error);
}
