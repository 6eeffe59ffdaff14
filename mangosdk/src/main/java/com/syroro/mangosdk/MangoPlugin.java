/*
 * Base class that each channel adapter extends. The SDK calls its abstract operations (init,
 * splash, login, pay, submitData, exit, releaseResource) and the lifecycle hooks. The adapter
 * reports results through the onPlugin* and exit methods, which update this object's state and
 * forward to the MangoSdk singleton. State kept here includes the init and login flags, one reused
 * UserInfo, the game's role data, the pay callback URL and the last resumed Activity. The
 * package-private setters at the end let the SDK push that data in.
 */
package com.syroro.mangosdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.text.DecimalFormat;

import org.json.JSONObject;

public abstract class MangoPlugin {

    /**
     * One fixed tag for every subclass; debugLog always logs under it.
     */
    protected static final String TAG = "MangoPlugin";

    ////////////////////////////// 渠道需要根据SDK的调用需要实现以下基础接口 //////////////////////////////

    // 从meta-data的landscape配置读取横竖屏设置，赋值isLandscape变量
    protected void onNewInstance(Application app) {
        // Only a meta-data value of exactly 1 means landscape; any other value means portrait. An
        // override that skips super leaves isLandscape false.
        isLandscape = MangoUtil.getIntMetaData(app, "landscape") == 1;
    }

    // Application创建时调用
    protected void onApplicationCreate(Application app) {
    }

    // 读取渠道参数，参数以json形式传入
    protected abstract boolean onGetParams(JSONObject params);

    // 初始化，必须在该接口中调用onPluginInitSucceed或onPluginInitFailed以通知初始化结果
    protected abstract void init(Activity activity);

    // 启动闪屏
    // 必须在该接口中调用onSplashFinish以通知闪屏关闭
    protected abstract void splash(Activity activity);

    // 登录，登录成功后必须调用onPluginLoginSucceed传递用户信息
    protected abstract void login(Activity activity);

    // 注销，不使用可以只重写方法，不做任何处理
    protected abstract void logout(Activity activity);

    // 发起支付
    // 支付成功调用onPluginPaySucceed，失败调用onPluginPayFailed
    // 如果需要服务器回调，使用getPayCallbackUrl()获取回调地址
    // 如果需要角色信息，通过getRoleId等接口获取游戏为SDK设置的角色相关数据
    protected abstract void pay(Activity activity, MGPayParams payParams);

    // 上报角色数据，不使用可以只重写方法，不做任何处理
    protected abstract void submitData(Activity activity, MangoGameData gameData);

    // 触发退出，在该接口中通过onGameExit或onChannelExit通知退出方式
    protected abstract void exit(Activity activity);

    // 释放资源
    protected abstract void releaseResource(Activity activity);

    
    ////////////////////////////// 跟渠道对接时可能会使用到的接口 //////////////////////////////
    
    // 显示浮层，使用悬浮窗的渠道需要重写，不重写可以留空
    protected void showFloatView() {
    }

    // 隐藏浮层，使用悬浮窗的渠道需要重写，不重写可以留空
    protected void hideFloatView() {
    }


    ////////////////////////////// 响应Activity的生命周期方法，实现对应部分 //////////////////////////////

    protected void onCreate(Activity activity) {
    }

    protected void onStop(Activity activity) {
        // The reference is cleared only when the stopping Activity is the one last resumed. If a
        // new Activity resumed first, its reference survives the old one's stop.
        if (currentActivity != null && currentActivity == activity) {
            currentActivity = null;
        }
    }

    protected void onDestroy(Activity activity) {
    }

    protected void onResume(Activity activity) {
        // This is the only place currentActivity gets a non-null value; the callbacks below fall
        // back to it when given a null Activity.
        currentActivity = activity;
    }

    protected void onPause(Activity activity) {
    }

    protected void onStart(Activity activity) {
    }

    protected void onRestart(Activity activity) {
    }

    protected void onNewIntent(Activity activity, Intent intent) {
    }

    protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    ////////////////////////////// 渠道通知SDK，SDK内部可能会再分发 //////////////////////////////

    // 闪屏结束
    protected void onSplashFinish() {
        MangoSdk.getInstance().onSplashFinish();
    }

    // 初始化成功
    protected void onPluginInitSucceed() {
        // The flag is set and isGameReleased copied into userInfo before the SDK is told, so
        // anything the SDK does on init success already sees them.
        isInit = true;
        userInfo.setIsGameReleased(isGameReleased);
        MangoSdk.getInstance().onInitSucceed();
    }

    // 初始化失败
    protected void onPluginInitFailed(String message) {
        // A failure leaves isInit unchanged; it is never set back to false here.
        MangoSdk.getInstance().onInitFailed(MangoUtil.toValidString(message));
    }

    // 登录成功
    protected void onPluginLoginSucceed(Activity activity, String token, String userId, String userName, String exInfo) {
        // The same UserInfo instance is filled and passed on every login, so the SDK gets the new
        // values but holds a shared, mutable object.
        isLogin = true;
        userInfo.setToken(MangoUtil.toValidString(token));
        userInfo.setUserId(MangoUtil.toValidString(userId));
        userInfo.setUserName(MangoUtil.toValidString(userName));
        userInfo.setExInfo(MangoUtil.toValidString(exInfo));
        // A null argument is replaced by the last resumed Activity, which is itself null if none
        // is resumed.
        activity = activity == null ? currentActivity : activity;
        MangoSdk.getInstance().onLoginSucceed(activity, userInfo);
        // The float view appears only after the SDK has been told of the login; logout hides it in
        // the same order.
        showFloatView();
    }

    // 登录失败
    protected void onPluginLoginFailed(Activity activity, String message) {
        activity = activity == null ? currentActivity : activity;
        MangoSdk.getInstance().onLoginFailed(activity, MangoUtil.toValidString(message));
    }

    // 注销回调，登出则触发
    protected void onPluginLogout(Activity activity) {
        isLogin = false;
        activity = activity == null ? currentActivity : activity;
        MangoSdk.getInstance().onLogout(activity);
        hideFloatView();
    }

    // 支付成功
    protected void onPluginPaySucceed() {
        MangoSdk.getInstance().onPaySucceed();
    }

    // 支付失败
    protected void onPluginPayFailed(String message) {
        MangoSdk.getInstance().onPayFailed(MangoUtil.toValidString(message));
    }

    // 游戏执行退出动作
    protected void onGameExit() {
        MangoSdk.getInstance().onGameExit();
    }

    // 渠道执行退出动作(通过渠道提供的退出界面结束游戏)
    protected void onChannelExit() {
        MangoSdk.getInstance().onChannelExit();
    }

    protected void debugLog(String log) {
        MangoSdk.getInstance().debugLog(TAG, log);
    }

    ////////////////////////////// 变量和读取变量的接口 //////////////////////////////
    
    private UserInfo userInfo;
    /**
     * Starts as "" and is set only through setPayCallbackUrl, so pay sees "" until the SDK
     * provides a URL.
     */
    private String payCallbackUrl;
    /**
     * Null until setGameData is called; each role getter then returns "" or 0 instead of failing.
     */
    private MangoGameData gameData;
    // 初始化状态，false表示尚未初始化或初始化失败
    private boolean isInit;
    // 登录状态，false表示尚未登录或注销
    private boolean isLogin;
    // 是否横屏，false时表示竖屏
    private boolean isLandscape;
    // 游戏是否彻底释放(非游戏进程被杀)
    private boolean isGameReleased;
    /**
     * The Activity last seen in onResume and not yet stopped, or null.
     */
    private Activity currentActivity;

    public MangoPlugin() {
        this.userInfo = new UserInfo();
        this.payCallbackUrl = "";
        this.isInit = false;
        this.isLogin = false;
        this.isLandscape = false;
        this.isGameReleased = false;
    }

    // 获取支付回调地址
    protected String getPayCallbackUrl() {
        return payCallbackUrl;
    }

    protected String getRoleId() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getRoleId());
    }

    protected String getRoleName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getRoleName());
    }

    protected int getRoleLevel() {
        return gameData == null ? 0 : gameData.getRoleLevel();
    }

    protected int getZoneId() {
        return gameData == null ? 0 : gameData.getZoneId();
    }

    protected String getZoneName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getZoneName());
    }

    protected int getBalance() {
        return gameData == null ? 0 : gameData.getBalance();
    }

    protected int getVipLevel() {
        return gameData == null ? 0 : gameData.getVipLevel();
    }

    protected String getPartyName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getPartyName());
    }

    protected long getRoleCreateTime() {
        return gameData == null ? 0 : gameData.getRoleCreateTime();
    }

    protected long getRoleLevelChangeTime() {
        return gameData == null ? 0 : gameData.getRoleLevelChangeTime();
    }

    // 是否横屏
    protected boolean isLandscape() {
        return isLandscape;
    }

    // 获取唯一标识
    protected String getPackageId() {
        return MangoSdk.getInstance().getPackageId();
    }

    // 是否初始化
    protected boolean isInit() {
        return isInit;
    }

    // 是否已登录
    protected boolean isLogin() {
        return isLogin;
    }

    // 游戏是否彻底释放(非游戏进程被杀)
    protected boolean isGameReleased() {
        return isGameReleased;
    }

    protected Activity getCurrentActivity() {
        return currentActivity;
    }

    // 分转元
	protected float fenToYuan(int fen) {
		// Divides by 100 in float, so 199 gives about 1.99f; float may not hold the exact cent
		// value.
		return (float) fen / 100;
	}

	// 分转元，返回字符串
	protected String fenToYuanString(int fen) {
		// The pattern forces at least one integer digit and exactly two decimals: 5 gives "0.05"
		// and 12345 gives "123.45".
		double yuan = fen;
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(yuan / 100);
	}

    /**
     * Package-private setters are used by the SDK to hand data to the plugin; channel subclasses
     * in other packages cannot call them.
     */
    void setPayCallbackUrl(String payCallbackUrl) {
        this.payCallbackUrl = MangoUtil.toValidString(payCallbackUrl);
    }

    void setGameData(MangoGameData gameData) {
        this.gameData = gameData;
    }

    void setIsInit(boolean value) {
        isInit = value;
    }

    void setIsLogin(boolean value) {
        isLogin = value;
    }

    void setIsGameReleased(boolean value) {
        this.isGameReleased = value;
    }
}
