/*
 * Reports a payment's outcome: success, or failure with an error string.
 */
package com.syroro.mangosdk.callback;

public interface PayCallback {
    void onPaySucceed();
    void onPayFailed(String error);
}
