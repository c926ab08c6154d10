/*
 * Robolectric tests drive MainActivity and check its WebView setup, the mobilePlatform JavaScript
 * bridge, back and pull-to-refresh handling, scanner broadcasts and the update notification. Each
 * test calls start(), which builds a new activity and caches its view, shadow and bridge in
 * fields, so those fields always refer to the latest start(). Results delivered through the main
 * looper are checked only after idle() has run the queued tasks. The update test serves the update
 * JSON from an HTTPS server started inside the test and polls for the notification, which is
 * posted from a background thread.
 */
package cloud.mivenex.app;

import static com.google.common.base.Charsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.common.io.Files;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private MobileView mMobileView;
    private ShadowWebView mWebView;
    private MobilePlatformInterface mBridge;

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first page has already been handed to the WebView when a test reads it.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mMobileView = mActivity.findViewById(R.id.activity_main_webview);
        mWebView = shadowOf(mMobileView);
        // The cast assumes MainActivity registers a MobilePlatformInterface under the name the
        // pages use; another type would fail here.
        mBridge = (MobilePlatformInterface) mWebView.getJavascriptInterface("mobilePlatform");
    }

    private void idle() {
        // Runs every task waiting on the main looper, so work the activity posts from bridge calls
        // or receivers is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheLoaderPageWithTheBridge() {
        start();
        assertTrue(mActivity.findViewById(R.id.swipe_container) instanceof MobileViewSwipeRefreshLayout);
        assertTrue(mMobileView.getSettings().getJavaScriptEnabled());
        assertTrue(mMobileView.getSettings().getDomStorageEnabled());
        assertEquals(mActivity.getColor(R.color.colorPrimary), mWebView.getBackgroundColor());
        assertTrue(mWebView.getWebViewClient() instanceof MyWebViewClient);
        assertTrue(mWebView.getWebChromeClient() != null);
        assertTrue(mBridge != null);
        // The first page is not fetched: it is passed in as data, with the web app's base URL plus
        // the #loader fragment as its base URL.
        assertEquals("https://app.dev.example/#loader", mWebView.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void hostFileReplacesTheDefaultHostUnlessEmpty() throws Exception {
        // The host file sits in the app's external files directory and is read again on every
        // start(), so each write below takes effect only after the next start().
        File host = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "host");
        // An empty file must leave the default host in place.
        Files.asCharSink(host, UTF_8).write("");
        start();
        assertEquals("https://app.dev.example", MainActivity.BaseUrl());
        try {
            Files.asCharSink(host, UTF_8).write(" scan.example\n");
            start();
            assertEquals("https://scan.example/#loader", mWebView.getLastLoadDataWithBaseURL().baseUrl);
        } finally {
            // Writing the default host back in finally leaves the file on that host even when an
            // assertion above fails.
            Files.asCharSink(host, UTF_8).write("app.dev.example");
            start();
        }
    }

    @Test
    public void loaderPageShowsLoadingAndGoesOnToTheWebApp() {
        start();
        String page = mWebView.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Loading"));
        // The loader script navigates to whatever getBaseUrl() returns, so it follows a host
        // override too.
        assertTrue(page.contains("window.location.replace(mobilePlatform.getBaseUrl())"));
    }

    @Test
    public void bridgeTellsThePlatformFacts() {
        start();
        assertEquals("android", mBridge.getName());
        assertEquals("https://app.dev.example", mBridge.getBaseUrl());
        assertTrue(mBridge.isConnected());
        // With no active network isConnected() turns false without a restart, so connectivity is
        // read on each call rather than once at start.
        shadowOf(mActivity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(mBridge.isConnected());
    }

    @Test
    public void bridgeUpdatesAndRestartsTheWebApplication() {
        start();
        mBridge.updateWebApplication();
        idle();
        // updateWebApplication clears the cache and loads the bare base URL, while
        // restartWebApplication below goes back to the #loader URL.
        assertTrue(mWebView.wasClearCacheCalled());
        assertEquals("https://app.dev.example", mMobileView.getUrl());
        mBridge.restartWebApplication();
        idle();
        assertEquals("https://app.dev.example/#loader", mMobileView.getUrl());
    }

    @Test
    public void bridgeTurnsTheSpinnerOnAndOff() {
        start();
        MobileViewSwipeRefreshLayout swipe = mActivity.findViewById(R.id.swipe_container);
        mBridge.startLoading();
        // No idle() is needed here, so startLoading and stopLoading change the spinner within the
        // call itself.
        assertTrue(swipe.isRefreshing());
        mBridge.stopLoading();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void canScrollUpGatesThePull() {
        start();
        MobileViewSwipeRefreshLayout swipe = mActivity.findViewById(R.id.swipe_container);
        mBridge.canScrollUp(true);
        // The layout's answer follows only the flag the page last reported through the bridge.
        assertTrue(swipe.canChildScrollUp());
        mBridge.canScrollUp(false);
        assertFalse(swipe.canChildScrollUp());
    }

    @Test
    public void pullToRefreshReloadsThePage() {
        start();
        mActivity.onRefresh();
        // Refresh loads a javascript: URL, so the page reloads its own current location instead of
        // the WebView reloading.
        assertEquals("javascript:window.location.reload()", mWebView.getLastLoadedUrl());
    }

    @Test
    public void backOnANextPageMovesToTheBackgroundUnlessThePageCancels() {
        start();
        // A URL under /next/ is a page where back is first offered to the web app instead of
        // closing the activity.
        mMobileView.loadUrl("https://app.dev.example/next/orders");
        mActivity.onBackPressed();
        // The event is cancelable, and the callback receives what dispatchEvent returned: "false"
        // when a handler called preventDefault, "true" otherwise.
        assertTrue(mWebView.getLastEvaluatedJavascript().contains("new CustomEvent('backpressed', { cancelable: true })"));
        // A cancelled event leaves the activity in front.
        mWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(mActivity).isTaskMovedToBack());
        mWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // An uncancelled event moves the task to the background without finishing it, so the web
        // app resumes where it was.
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void backOnTheLoaderOrALoginPageClosesTheActivity() {
        start();
        // Right after start the WebView is on the #loader URL, where back finishes the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
        // A second start() gives a new activity, since the first one is already finishing.
        start();
        mMobileView.loadUrl("https://app.dev.example/login");
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void scannerCodesReachThePageUntilDestroy() {
        start();
        // Both scanner actions carry the code in the same DataWedge extra.
        for (String action : new String[] {"com.symbol.datawedge.RESULT", "com.qs.scancode"}) {
            mActivity.sendBroadcast(new Intent(action).putExtra("com.symbol.datawedge.data_string", action));
            idle();
            // The code reaches the page as the detail of a 'scanresult' CustomEvent built from a
            // JSON object.
            assertTrue(mWebView.getLastEvaluatedJavascript().contains("new CustomEvent('scanresult', {\"detail\":\"" + action + "\"})"));
        }
        mController.destroy();
        // After destroy no receiver matches the scanner action, so the activity unregisters when
        // it is destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.qs.scancode")).isEmpty());
    }

    @Test
    public void gtResultScannerCodeComesFromBarcodeData() {
        start();
        mActivity.sendBroadcast(new Intent("android.action.GT_RESULT")
                .putExtra("barcode_data", "4006381333931").putExtra("com.symbol.datawedge.data_string", "other"));
        idle();
        assertTrue(mWebView.getLastEvaluatedJavascript().contains("{\"detail\":\"4006381333931\"}"));
    }

    @Test
    public void updateCheckNotifiesANewerVersion() throws Exception {
        // The PKCS12 resource serves both as the server's key and as the only trusted certificate
        // store for the client side.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/downloads.example.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Setting the default factory lets the update check's URL connections accept the test
        // server; this default is JVM-wide and remains set after the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/apps/cloud.mivenex.app.json", exchange -> {
            // latestVersion 1.1 must be newer than the installed versionName, or no notification
            // is posted and the get(0) below fails.
            byte[] json = "{\"latestVersion\":\"1.1\",\"url\":\"https://downloads.example/mivenex-1.1.apk\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        try {
            start();
            ShadowNotificationManager notifications = shadowOf(mActivity.getSystemService(NotificationManager.class));
            // The update check runs on its own thread, so the test polls up to 100 times at 100
            // ms, about 10 seconds, before reading the first notification.
            for (int i = 0; i < 100 && notifications.size() == 0; i++) {
                Thread.sleep(100);
            }
            Notification notification = notifications.getAllNotifications().get(0);
            // The notification's intent carries the JSON's url field as its data.
            assertEquals("https://downloads.example/mivenex-1.1.apk",
                    shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        } finally {
            // stop(0) closes the server at once so port 443 is released.
            server.stop(0);
        }
    }
}
