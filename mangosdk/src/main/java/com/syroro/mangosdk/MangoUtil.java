/*
 * Static helpers for the SDK: a null-to-empty string conversion, an integer read from the app's
 * manifest meta-data with 0 as the fallback, and an MD5 hex digest of a UTF-8 string.
 */
package com.syroro.mangosdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.security.MessageDigest;

/**
 * 工具类
 */
public class MangoUtil {

    /**
     * 返回非空字符串，null时返回空字符串
     */
    public static String toValidString(String s) {
        return s == null ? "" : s;
    }

    /**
     * 读取Application的整型meta-data，不存在时返回0
     */
    public static int getIntMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing key, a missing Bundle or a failed lookup all give 0, so callers cannot
            // tell an unset value from an explicit 0.
            return metaData == null ? 0 : metaData.getInt(name, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 字符串(UTF-8)的MD5，小写十六进制
     */
    public static String getMd5(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            // A null input is hashed as "", so null and "" give the same digest. On any failure
            // the result is an empty string rather than an exception.
            byte[] digest = MessageDigest.getInstance("MD5").digest(toValidString(s).getBytes("utf-8"));
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes into 0 to 255, so each byte prints as
                // exactly two lowercase hex digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
