/*
 * Holds one purchase request for the SDK. Every string field starts empty and every string setter
 * passes its input through MangoUtil.toValidString. The two int setters clamp values below 1 to 1.
 * checkVaild reports the first missing or bad field as a message, and toJson turns the fields into
 * a JSON string.
 */
package com.syroro.mangosdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 支付参数类
 */
public class MGPayParams {

    // 订单ID长度上限
    private static final int ORDER_ID_MAX_LENGTH = 30;

    // 订单ID无效
    private static final String INVALID_ORDER_ID = "无效的订单ID";
    // 商品ID无效
    private static final String INVALID_GOODS_ID = "无效的商品ID";
    // 物品名称无效
    private static final String INVALID_GOODS_NAME = "无效的物品名称";
    // 物品描述无效
    private static final String INVALID_GOODS_DES = "无效的物品描述";
    // 总价无效
    private static final String INVALID_TOTAL_PRICE = "无效的总价";
    // 数量无效
    private static final String INVALID_AMOUNT = "无效的商品数量";
    // 虚拟币名称无效
    private static final String INVALID_CURRENCY = "无效的虚拟币名称";
    // 用户ID无效
    private static final String INVALID_USER_ID = "无效的用户ID";

    /**
     * All strings default to "", so any field the game never sets is caught by checkVaild as
     * empty; customData is never checked and may stay empty.
     */
    private String orderId = "";
    private String goodsId = "";
    private String goodsName = "";
    private String goodsDes = "";
    /**
     * Both ints start at 1 and their setters never store less, so a fresh object already passes
     * the price and quantity checks.
     */
    private int totalPrice = 1;
    private int amount = 1;
    private String currency = "";
    private String userId = "";
    private String customData = "";

    public MGPayParams() {
    }

    /**
     * 获取订单ID
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * 设置订单ID
     *
     * @param orderId 订单ID
     */
    public void setOrderId(String orderId) {
        // The id is not trimmed or cut here; the 30-character limit is enforced only later in
        // checkVaild.
        this.orderId = MangoUtil.toValidString(orderId);
    }

    /**
     * 获取商品ID
     */
    public String getGoodsId() {
        return goodsId;
    }

    /**
     * 设置商品ID
     *
     * @param goodsId 商品ID
     */
    public void setGoodsId(String goodsId) {
        this.goodsId = MangoUtil.toValidString(goodsId);
    }

    /**
     * 获取商品名称
     */
    public String getGoodsName() {
        return goodsName;
    }

    /**
     * 设置商品名称
     *
     * @param goodsName 商品名称
     */
    public void setGoodsName(String goodsName) {
        this.goodsName = MangoUtil.toValidString(goodsName);
    }

    /**
     * 获取商品描述
     */
    public String getGoodsDes() {
        return goodsDes;
    }

    /**
     * 设置商品描述
     *
     * @param goodsDes 商品描述
     */
    public void setGoodsDes(String goodsDes) {
        this.goodsDes = MangoUtil.toValidString(goodsDes);
    }

    /**
     * 获取总价，必须大于0
     */
    public int getTotalPrice() {
        return totalPrice;
    }

    /**
     * 设置总价，小于1时按1处理
     *
     * @param totalPrice 总价
     */
    public void setTotalPrice(int totalPrice) {
        // Values below 1 become 1, for example setTotalPrice(0) or setTotalPrice(-5) both store 1,
        // while setTotalPrice(600) stores 600.
        this.totalPrice = totalPrice < 1 ? 1 : totalPrice;
    }

    /**
     * 获取商品数量
     */
    public int getAmount() {
        return amount;
    }

    /**
     * 设置商品数量，必须大于等于1
     *
     * @param amount 商品数量
     */
    public void setAmount(int amount) {
        this.amount = amount < 1 ? 1 : amount;
    }

    /**
     * 获取虚拟币名称
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 设置虚拟币名称
     *
     * @param currency 虚拟币名称
     */
    public void setCurrency(String currency) {
        this.currency = MangoUtil.toValidString(currency);
    }

    /**
     * 获取用户ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 设置用户ID(严禁为空)
     *
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        this.userId = MangoUtil.toValidString(userId);
    }

    /**
     * 获取游戏或渠道的透传参数
     *
     * @return 游戏或渠道的透传参数字符串
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * 设置游戏或渠道的透传参数
     *
     * @param customData 游戏或渠道的透传参数
     */
    public void setCustomData(String customData) {
        this.customData = MangoUtil.toValidString(customData);
    }

    /**
     * 判断参数有效性
     *
     * @return 空字符串表示有效，反之则表示无效
     */
    public String checkVaild() {
        // Checks run in a fixed order and return at the first failure, so a request missing both
        // goodsId and userId reports only the goods id message.
        if (TextUtils.isEmpty(orderId)) {
            return INVALID_ORDER_ID;
        }
        // A 31-character id fails here even though it is not empty; exactly 30 characters passes.
        if (orderId.length() > ORDER_ID_MAX_LENGTH) {
            return INVALID_ORDER_ID;
        }
        if (TextUtils.isEmpty(goodsId)) {
            return INVALID_GOODS_ID;
        }
        if (TextUtils.isEmpty(goodsName)) {
            return INVALID_GOODS_NAME;
        }
        if (TextUtils.isEmpty(goodsDes)) {
            return INVALID_GOODS_DES;
        }
        if (totalPrice <= 0) {
            return INVALID_TOTAL_PRICE;
        }
        if (amount <= 0) {
            return INVALID_AMOUNT;
        }
        if (TextUtils.isEmpty(currency)) {
            return INVALID_CURRENCY;
        }
        if (TextUtils.isEmpty(userId)) {
            return INVALID_USER_ID;
        }
        return "";
    }

    /**
     * Key names are the wire format the receiving side reads, so renaming one breaks it;
     * totalPrice and amount go out as JSON numbers, the rest as strings.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderId", this.orderId);
            jsonObject.put("goodsId", this.goodsId);
            jsonObject.put("goodsName", this.goodsName);
            jsonObject.put("goodsDes", this.goodsDes);
            jsonObject.put("totalPrice", this.totalPrice);
            jsonObject.put("amount", this.amount);
            jsonObject.put("currency", this.currency);
            jsonObject.put("userId", this.userId);
            jsonObject.put("customData", this.customData);
        } catch (Exception e) {
            // A failing put is only printed, and the object built so far is still serialised, so
            // the result may lack later keys.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
