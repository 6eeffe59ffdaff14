/*
 * Fixed message texts that the SDK reports to the game. They are grouped by stage: general errors,
 * initialisation, login and logout, payment, exit, and bad parameters or missing callbacks.
 */
package com.syroro.mangosdk;

/**
 * Every member is a public static final String initialised with a literal, so Java inlines the
 * text into callers at compile time; code that reads these constants must be recompiled after a
 * text changes.
 */
public class MangoMessage {
    /** 未知错误 */
    public static final String UNKNOWN_ERROR = "未知错误";
    /** 渠道无此接口 */
    public static final String NO_METHOD = "渠道无此接口";
    /** 获取渠道参数失败 */
    public static final String GET_PARAMS_FAILED = "获取渠道参数失败";
    /** 服务器无响应 */
    public static final String NO_SERVER_RESPONSE = "服务器无响应";

    /** 初始化成功 */
    public static final String INIT_SUCCEED = "初始化成功";
    /** 初始化失败 */
    public static final String INIT_FAILED = "初始化失败";
    /** 尚未初始化 */
    public static final String NOT_INIT = "尚未初始化";
    /** 获取服务器地址失败 */
    public static final String GET_URL_FAILED = "获取服务器地址失败";

    /** 登录成功 */
    public static final String LOGIN_SUCCEED = "登录成功";
    /** 登录失败 */
    public static final String LOGIN_FAILED = "登录失败";
    /** 登录取消 */
    public static final String LOGIN_CANCELED = "登录取消";
    /** 尚未登录 */
    public static final String NOT_LOGIN = "尚未登录";
    /** 用户已注销 */
    public static final String LOGOUT = "用户已注销";
    /** 注销失败 */
    public static final String LOGOUT_FAILED = "注销失败";

    /** 已成功发起订单 */
    public static final String PAY_SUCCEED = "已成功发起订单";
    /** 支付失败 */
    public static final String PAY_FAILED = "支付失败";
    /** 支付取消 */
    public static final String PAY_CANCELED = "支付取消";
    /** 创建支付数据失败 */
    public static final String CREATE_PAY_DATA_FAILED = "创建支付数据失败";

    /** 用户已通过渠道退出界面确认退出 */
    public static final String CHANNEL_EXIT = "用户已通过渠道退出界面确认退出";
    /** 渠道无退出界面 */
    public static final String GAME_EXIT = "渠道无退出界面";

    /** 无效的参数 */
    public static final String INVALID_PARAM = "无效的参数";
    /** 尚未设置用户回调 */
    public static final String NO_USER_CALLBACK = "尚未设置用户回调";
}
