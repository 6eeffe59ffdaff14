/*
 * Holds the user data that MangoPlugin fills on login and serialises to JSON with toJson. The
 * token, userId, userName and exInfo setters pass their input through MangoUtil.toValidString.
 * packageId and appId are stored exactly as given.
 */
package com.syroro.mangosdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息类
 */
public class UserInfo {

    // 唯一标识
    private String packageId = "";
    // 渠道ID
    private int appId = 0;
    // 用户token
    private String token = "";
    // 用户ID
    private String userId = "";
    // 用户用户名
    private String userName = "";
    // 用户额外信息
    private String exInfo = "";
    // 游戏是否彻底释放(非游戏进程被杀)
    private boolean isGameReleased = false;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        // Stored without toValidString; if null is passed, org.json's put with a null value
        // removes the key, so toJson then omits packageId.
        this.packageId = packageId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = MangoUtil.toValidString(token);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = MangoUtil.toValidString(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = MangoUtil.toValidString(userName);
    }

    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = MangoUtil.toValidString(exInfo);
    }

    public boolean isGameReleased() {
        return isGameReleased;
    }

    public void setIsGameReleased(boolean value) {
        this.isGameReleased = value;
    }

    /**
     * appId goes out as a JSON number and isGameReleased as a JSON boolean; the other fields are
     * strings.
     */
    public String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("packageId", packageId);
            jo.put("appId", appId);
            jo.put("token", token);
            jo.put("userId", userId);
            jo.put("userName", userName);
            jo.put("exInfo", exInfo);
            jo.put("isGameReleased", isGameReleased);
        } catch (JSONException e) {
            // A failing put is only printed, and the object built so far is still returned.
            e.printStackTrace();
        }
        return MangoUtil.toValidString(jo.toString());
    }
}
