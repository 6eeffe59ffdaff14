/*
 * Shared base for the example's Robolectric tests. Before each test it points the JVM's HTTPS
 * proxy at an SdkServer that is started only on the first test. Its helpers launch SplashActivity,
 * press the SDK's alert-dialog buttons, and poll until the SDK's background HTTP work has produced
 * a log line or a callback event. Recorder turns every SDK callback into a string in events, and
 * tests match those strings exactly. A typical test calls initApp or loginApp, then makes SDK
 * calls, clicks dialog buttons and waits for an event string.
 */
package com.syroro.mangosdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.syroro.mangosdk.MangoGameData;
import com.syroro.mangosdk.MangoSdk;
import com.syroro.mangosdk.UserInfo;
import com.syroro.mangosdk.callback.ExitCallback;
import com.syroro.mangosdk.callback.InitCallback;
import com.syroro.mangosdk.callback.PayCallback;
import com.syroro.mangosdk.callback.UserListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.SdkServer;

/** Runs the example app against the SdkServer stand-in; helpers shared by its tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Stays zero until the first test starts SdkServer. Because the field is static, later tests
     * reuse that server and its tunnel instead of starting another.
     */
    private static int serverPort;
    protected final MangoSdk sdk = MangoSdk.getInstance();
    /**
     * Callbacks may arrive on threads other than the one polling this list in waitFor, hence a
     * thread-safe list.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final Recorder recorder = new Recorder();
    protected ActivityController<SplashActivity> controller;
    protected SplashActivity activity;

    @Before
    public void pointProxyAtServer() throws Exception {
        // Only the first run starts the server and installs its SSL factory. After that, HTTPS
        // connections trust the key that SdkServer.context() made.
        if (serverPort == 0) {
            serverPort = SdkServer.start(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(SdkServer.context().getSocketFactory());
        }
        // Set again for every test because serverUnreachable overwrites the port. The code's https
        // URLs keep their host names and reach the server only through this proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(serverPort));
    }

    protected void serverUnreachable() throws IOException {
        // Binds a free port and closes it straight away, so the proxy port then names a port
        // nothing listens on and every HTTPS request fails to connect. This lasts until
        // pointProxyAtServer runs again.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Sets the app's meta-data, then recreates the plug-in as MGApplication does. */
    protected void setMetaData(String name, int value) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes into Robolectric's package info, so a later getApplicationInfo with
        // GET_META_DATA, as in MangoUtil.getIntMetaData, reads the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt(name, value);
        sdk.InitPlugin(app);
    }

    /** Launches the example's activity; the SDK singleton outlives tests, so its server data is released first. */
    protected void launch() {
        controller = Robolectric.buildActivity(SplashActivity.class);
        activity = controller.get();
        // Runs between get and setup: get builds the activity without running its lifecycle, so
        // the splash and init that setup starts cannot find server data left by an earlier test.
        sdk.releaseResource(activity);
        controller.setup();
    }

    /** Launch, splash, the example's init through Sample's dialog; then the test's user listener. */
    protected void initApp() throws InterruptedException {
        launch();
        // Presses the positive button of the init dialog that opens after the splash, choosing a
        // successful init.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> logged("Example", "onInitSucceed"));
        // Registered only after init succeeds, so that later login, logout and failure callbacks
        // are recorded in events as the tests expect.
        sdk.setUserListener(activity, recorder);
    }

    protected void loginApp() throws InterruptedException {
        initApp();
        // "cd" is the custom data handed back in the login event. The expected event reads appId
        // 1001, packageId 100110100, the user id from the dialog's positive branch, then "cd".
        sdk.login(activity, "cd");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForEvent("login:1001,100110100,userId_123456,cd");
    }

    /**
     * Passes checkValid for any type from 1 to 4, because role id and name are both non-empty.
     * PayTest relies on zone 7 reaching the bill.
     */
    protected static MangoGameData roleData(int type) {
        MangoGameData data = new MangoGameData();
        data.setType(type);
        data.setRoleId("r1");
        data.setRoleName("张三");
        data.setRoleLevel(12);
        data.setZoneId(7);
        return data;
    }

    protected AlertDialog dialog() throws InterruptedException {
        // Waits until the latest dialog is actually showing, since some dialogs open only after an
        // HTTP reply comes back on another thread.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void click(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        // Runs the main looper so that work the click posted there is done before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the SDK's HTTP threads, running the main looper and its clock meanwhile. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 100 ms of looper time each, which is about 5
        // s of real time and 50 s of simulated time before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    protected void waitForEvent(String event) throws InterruptedException {
        waitFor(() -> events.contains(event));
    }

    protected static boolean logged(String tag, String message) {
        // Exact match on the message under one tag. countLogs, by contrast, counts substring
        // matches across all tags.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    protected static long countLogs(String part) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(part)).count();
    }

    /**
     * One object serves as every callback type, so tests can pass recorder to init, pay and exit
     * alike. Each event's text is the exact string that waitForEvent must match.
     */
    protected class Recorder implements UserListener, InitCallback, PayCallback, ExitCallback {
        @Override
        public void onLoginSucceed(UserInfo userInfo, Object object) {
            events.add("login:" + userInfo.getAppId() + "," + userInfo.getPackageId() + "," + userInfo.getUserId() + "," + object);
        }

        @Override
        public void onLoginFailed(String error, Object object) {
            events.add("loginFailed:" + error + "," + object);
        }

        @Override
        public void onLogout(Object object) {
            events.add("logout:" + object);
        }

        @Override
        public void onInitSucceed() {
            events.add("initSucceed");
        }

        @Override
        public void onInitFailed(String error) {
            events.add("initFailed:" + error);
        }

        @Override
        public void onPaySucceed() {
            events.add("paySucceed");
        }

        @Override
        public void onPayFailed(String error) {
            events.add("payFailed:" + error);
        }

        @Override
        public void onGameExit() {
            events.add("gameExit");
        }

        @Override
        public void onChannelExit() {
            events.add("channelExit");
        }
    }
}
