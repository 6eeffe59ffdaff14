/*
 * Checks app start. The test application is MGApplication and loads the Sample plug-in with
 * channel id 1. The splash image shows for exactly three seconds before onSplashStop and the init
 * dialog. A landscape setting with no matching images ends the splash at once with an init
 * failure, and a plug-in splash that throws still reaches onSplashStop.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syroro.mangosdk.MGApplication;
import com.syroro.mangosdk.MangoSdk;
import com.syroro.mangosdk.plugins.Sample;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** App start and splash; the README's start command runs imageSplashRunsThreeSecondsThenInit. */
public class StartTest extends AppTest {

    @Test
    public void applicationCreatesThePluginFromChannelXml() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MGApplication);
        assertEquals(1, sdk.getChannelId());
        assertTrue(logged("MangoSdk", "plugin class name:com.syroro.mangosdk.plugins.Sample"));
    }

    @Test
    public void imageSplashRunsThreeSecondsThenInit() throws InterruptedException {
        // Time is measured from before launch, because the frames that setup runs already move the
        // looper clock forward.
        long created = SystemClock.uptimeMillis();
        launch(); // its frames move the clock on a little
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(ImageView.ScaleType.CENTER, ((ImageView) content.getChildAt(0)).getScaleType());
        // Idles until 1 ms short of 3000 ms after creation. For example, if launch took 16 ms,
        // this idles for 2983 ms. The next millisecond must then fire onSplashStop, which pins the
        // splash length to 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        assertFalse(logged("Example", "onSplashStop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(logged("Example", "onSplashStop"));
        System.out.println("splash image shown; onSplashStop after " + (SystemClock.uptimeMillis() - created) + " ms");
        CharSequence message = shadowOf(dialog()).getMessage();
        System.out.println("Sample's init dialog: " + message);
        assertEquals("模拟初始化成功?", message);
    }

    @Test
    public void withoutImageTheChannelSplashEndsIt() throws InterruptedException {
        setMetaData("landscape", 1); // the assets hold no landscape images
        launch();
        assertTrue(logged("Example", "onSplashStop"));
        waitFor(() -> logged("Example", "onInitFailed:初始化图片缺失"));
    }

    @Test
    public void aChannelSplashThatThrowsStillEndsIt() throws Exception {
        setMetaData("landscape", 1);
        // Swaps the private plugin field by reflection. The anonymous Sample calls onNewInstance
        // in its initializer so it is set up with the application, and overrides only splash, to
        // throw.
        Field plugin = MangoSdk.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(sdk, new Sample() {
            {
                onNewInstance(RuntimeEnvironment.getApplication());
            }

            @Override
            protected void splash(Activity activity) {
                throw new IllegalStateException("channel splash failed");
            }
        });
        launch();
        assertTrue(logged("Example", "onSplashStop"));
    }
}
