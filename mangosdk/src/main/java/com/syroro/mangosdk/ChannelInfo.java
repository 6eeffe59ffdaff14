/*
 * Holds two values fixed at construction and read through getters only: the plug-in class name,
 * and whether the splash image is stretched.
 */
package com.syroro.mangosdk;

/**
 * 渠道信息类，来自assets/mango_channel.xml
 */
public class ChannelInfo {

    // 插件类名
    private String name;
    // 是否拉伸闪屏图片
    private boolean scaleSplashImage;

    public ChannelInfo(String name, boolean scaleSplashImage) {
        this.name = name;
        this.scaleSplashImage = scaleSplashImage;
    }

    public String getName() {
        return name;
    }

    public boolean isScaleSplashImage() {
        return scaleSplashImage;
    }
}
