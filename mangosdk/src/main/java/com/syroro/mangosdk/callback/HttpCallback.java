/*
 * Hands a response back to the caller as a single string.
 */
package com.syroro.mangosdk.callback;

public interface HttpCallback {
    void onResponse(String response);
}
