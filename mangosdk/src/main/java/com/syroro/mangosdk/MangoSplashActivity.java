/*
 * Base splash screen Activity. On create it looks for an asset image named after the SDK's
 * orientation flag. If the image exists, it shows the image over getBackgroundColor for three
 * seconds and then calls onSplashStop. If not, it hands the splash to the channel through
 * MangoSdk.splash and calls onSplashStop when that finishes. Every lifecycle event is forwarded to
 * MangoSdk, and subclasses decide what follows the splash.
 */
package com.syroro.mangosdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syroro.mangosdk.callback.SplashCallback;

import java.io.InputStream;

public abstract class MangoSplashActivity extends Activity {

    /**
     * Created with the Activity on the main thread, so the delayed splashCallback runs on the UI
     * thread.
     */
    private Handler handler = new Handler();

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarded before the splash starts, so the SDK has seen this Activity before splash or
        // its timer begins.
        MangoSdk.getInstance().onCreate(this);
        //获取横竖屏信息
        boolean bScreenOrientationH = MangoSdk.getInstance().isLandscape();
        //拼接闪屏图片的名字
        String splashImageName = "mango_splash_";
        // Landscape gives "mango_splash_landscape"; getSplashBitmap adds ".png" before opening the
        // asset.
        splashImageName += bScreenOrientationH ? "landscape" : "portrait";
        //加载闪屏图片
        Bitmap splashImage = getSplashBitmap(splashImageName);
        //如果闪屏图片不存在，就调用SDK方法闪屏
        if (splashImage == null) {
            // The channel splash path is taken only when the asset is missing or cannot be
            // decoded; the image path then never runs.
            MangoSdk.getInstance().splash(this, new SplashCallback() {
                @Override
                public void onSplashFinish() {
                    onSplashStop();
                }
            });
        } else { //如果闪屏图片存在，则显示闪屏图片
            // 获取当前屏幕内容布局视图
            View decorView = getWindow().getDecorView();
            // 设置背景色
            decorView.setBackgroundColor(getBackgroundColor());
            // 为视图增加图片视图并设置图片
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(splashImage);
            // Added on top of the existing window content, filling it in both directions.
            addContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 图片拉伸方式设置
            ImageView.ScaleType scaleType = MangoSdk.getInstance().isScaleSplashImage() ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER;
            imageView.setScaleType(scaleType);
            // 定时在指定时间完成闪屏
            int splashTime = 3 * 1000;
            // Three seconds, i.e. 3000 ms, after which splashCallback calls onSplashStop.
            handler.postDelayed(splashCallback, splashTime);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MangoSdk.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MangoSdk.getInstance().onDestroy(this);
        // Drops a pending timer, so onSplashStop is not called after the Activity is destroyed
        // early.
        handler.removeCallbacks(splashCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MangoSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MangoSdk.getInstance().onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MangoSdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MangoSdk.getInstance().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MangoSdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MangoSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    private Bitmap getSplashBitmap(String imageName) {
        Bitmap bitmap = null;
        try {
            // A missing asset throws here, which is caught and leaves bitmap null, sending
            // onCreate to the channel splash.
            InputStream is = getApplication().getAssets().open(imageName + ".png");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        }
        return bitmap;
    }

    private Runnable splashCallback = new Runnable() {
        @Override
        public void run() {
            onSplashStop();
        }
    };
}
