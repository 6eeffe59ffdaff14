/*
 * Unit checks for the two validators, MGPayParams.checkVaild and MangoGameData.checkValid. Each
 * returns the message of the first field that fails, in a fixed order, and an empty string once
 * every field passes. Each step fixes one field and then expects the next message.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroro.mangosdk.MGPayParams;
import com.syroro.mangosdk.MangoGameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks that pay and role data rest on: the first bad field is reported. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void payParamsReportTheFirstBadField() {
        MGPayParams params = new MGPayParams();
        assertEquals("无效的订单ID", params.checkVaild());
        // Thirty-one characters fail and thirty pass, so the order id may be at most 30 long.
        params.setOrderId("1234567890123456789012345678901");
        assertEquals("无效的订单ID", params.checkVaild());
        params.setOrderId("123456789012345678901234567890");
        assertEquals("无效的商品ID", params.checkVaild());
        params.setGoodsId("g");
        assertEquals("无效的物品名称", params.checkVaild());
        params.setGoodsName("n");
        assertEquals("无效的物品描述", params.checkVaild());
        params.setGoodsDes("d");
        // A price of 0 and an amount of -5 do not stop validation, since the currency check comes
        // next. checkVaild is then expected to have raised the total price to 1.
        params.setTotalPrice(0);
        params.setAmount(-5);
        assertEquals("无效的虚拟币名称", params.checkVaild());
        params.setCurrency("c");
        params.setUserId(null);
        assertEquals("无效的用户ID", params.checkVaild());
        params.setUserId("u");
        assertEquals("", params.checkVaild());
        assertEquals(1, params.getTotalPrice());
    }

    @Test
    public void gameDataNeedsAKnownTypeRoleIdAndRoleName() {
        MangoGameData data = new MangoGameData();
        assertEquals("无效的数据类型", data.checkValid());
        // Type 5, one past TYPE_EXIT_GAME, is out of range just like the default 0.
        data.setType(MangoGameData.TYPE_EXIT_GAME + 1);
        assertEquals("无效的数据类型", data.checkValid());
        data.setType(MangoGameData.TYPE_CREATE_ROLE);
        assertFalse(data.isExit());
        assertEquals("无效的角色ID", data.checkValid());
        data.setRoleId("r");
        // The setter stores null as "", so the name check fails the same way it would for "".
        data.setRoleName(null);
        assertEquals("无效的角色名称", data.checkValid());
        data.setRoleName("n");
        assertEquals("", data.checkValid());
        data.setType(MangoGameData.TYPE_EXIT_GAME);
        assertTrue(data.isExit());
    }
}
