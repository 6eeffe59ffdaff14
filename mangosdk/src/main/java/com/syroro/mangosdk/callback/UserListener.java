/*
 * Reports login success with user info, login failure with an error, and logout, each with an
 * extra untyped Object.
 */
package com.syroro.mangosdk.callback;

import com.syroro.mangosdk.UserInfo;

public interface UserListener {
    void onLoginSucceed(UserInfo userInfo,Object object);
    void onLoginFailed(String error ,Object object);
    void onLogout(Object object);
}
