/*
 * Role data a game reports: a plain bean whose string setters turn null into "", plus checkValid
 * to reject bad data and toJson to serialise it. The type field selects the kind of report through
 * the TYPE_ constants 1 to 4, and isExit singles out type 4. checkValid tests type first, then
 * role id, then role name.
 */
package com.syroro.mangosdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 角色数据类，游戏通过MangoSdk.submitData上报
 */
public class MangoGameData {

    // 进入游戏
    public static final int TYPE_ENTER_GAME = 1;
    // 创建角色
    public static final int TYPE_CREATE_ROLE = 2;
    // 角色升级
    public static final int TYPE_LEVEL_UP = 3;
    // 退出游戏
    public static final int TYPE_EXIT_GAME = 4;

    // 上报类型无效
    private static final String INVALID_TYPE = "无效的数据类型";
    // 角色ID无效
    private static final String INVALID_ROLE_ID = "无效的角色ID";
    // 角色名称无效
    private static final String INVALID_ROLE_NAME = "无效的角色名称";

    /**
     * 0 matches no TYPE_ constant, so a new object fails checkValid until setType is called.
     */
    private int type = 0;
    /**
     * Every string field starts as "" and its setter maps null to "", so getters and toJson never
     * yield null.
     */
    private String roleId = "";
    private String roleName = "";
    private int roleLevel = 0;
    private int zoneId = 0;
    private String zoneName = "";
    private int balance = 0;
    private int vipLevel = 0;
    private String partyName = "";
    private long roleCreateTime = 0;
    private long roleLevelChangeTime = 0;

    public int getType() {
        return type;
    }

    /**
     * 设置上报类型，取值为TYPE_*常量
     */
    public void setType(int type) {
        // Any int is stored; only checkValid checks the range.
        this.type = type;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = MangoUtil.toValidString(roleId);
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = MangoUtil.toValidString(roleName);
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = MangoUtil.toValidString(zoneName);
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = MangoUtil.toValidString(partyName);
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public long getRoleLevelChangeTime() {
        return roleLevelChangeTime;
    }

    public void setRoleLevelChangeTime(long roleLevelChangeTime) {
        this.roleLevelChangeTime = roleLevelChangeTime;
    }

    /**
     * 是否为退出游戏的上报
     */
    public boolean isExit() {
        return type == TYPE_EXIT_GAME;
    }

    /**
     * 判断数据有效性
     *
     * @return 空字符串表示有效，反之则表示无效
     */
    public String checkValid() {
        // Relies on the constants being consecutive from 1 to 4, so a new constant above
        // TYPE_EXIT_GAME would fail here unless this bound moves too.
        if (type < TYPE_ENTER_GAME || type > TYPE_EXIT_GAME) {
            return INVALID_TYPE;
        }
        // TextUtils.isEmpty covers both null and "", though the setters already keep null out.
        if (TextUtils.isEmpty(roleId)) {
            return INVALID_ROLE_ID;
        }
        if (TextUtils.isEmpty(roleName)) {
            return INVALID_ROLE_NAME;
        }
        // Valid is signalled by an empty string, not null, so callers test for "" or isEmpty.
        return "";
    }

    /**
     * Every field goes out under its own name. Ints and longs stay JSON numbers and strings are
     * escaped, for example {"type":3,"roleId":"r1",...}.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // With non-null keys and int, long and String values, put is not expected to throw. If it
        // did, the partly filled object would still be returned.
        try {
            jsonObject.put("type", this.type);
            jsonObject.put("roleId", this.roleId);
            jsonObject.put("roleName", this.roleName);
            jsonObject.put("roleLevel", this.roleLevel);
            jsonObject.put("zoneId", this.zoneId);
            jsonObject.put("zoneName", this.zoneName);
            jsonObject.put("balance", this.balance);
            jsonObject.put("vipLevel", this.vipLevel);
            jsonObject.put("partyName", this.partyName);
            jsonObject.put("roleCreateTime", this.roleCreateTime);
            jsonObject.put("roleLevelChangeTime", this.roleLevelChangeTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
