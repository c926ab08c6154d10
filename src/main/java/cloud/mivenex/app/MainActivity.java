/*
 * Hosts a web application in the MobileView and bridges native features into it. onCreate sets up
 * the view and exposes MobilePlatformInterface to page scripts. It then lets an optional host file
 * replace the static host that BaseUrl builds on, starts an update check, loads the bundled loader
 * page and registers a receiver for scanner broadcasts. Scan results and back presses reach the
 * page as DOM CustomEvents through evaluateJavascript, and a pull-to-refresh gesture reloads the
 * page. The host override must run before startWebApplication, because the loader's base URL is
 * built from BaseUrl.
 */
package cloud.mivenex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so a host read from the file persists for the process and is seen by BaseUrl, the
     * bridge's getBaseUrl and every later load.
     */
    private static String sAppHost = "app.dev.example";

    private SharedPreferences mPrefs;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences.Editor mEditor;
    private MobileView mMobileView;
    private BroadcastReceiver mBroadcastReceiver;
    private MobilePlatformInterface mMobilePlatformInterface;
    private String sToken;

    /**
     * JSON feed that AppUpdater reads to find out whether a newer version exists.
     */
    private static final String sUpdateUrl = "https://downloads.example/apps/cloud.mivenex.app.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mMobileView = findViewById(R.id.activity_main_webview);
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);

        // The activity itself handles the gesture in onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMobileView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        mMobileView.setVisibility(View.VISIBLE);

        WebSettings webSettings = mMobileView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The masked flag is nonzero only for debuggable builds, so remote inspection of the page
        // is enabled only for those.
        mMobileView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mMobileView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mMobileView.setWebViewClient(new MyWebViewClient());
        mMobileView.setWebChromeClient(new WebChromeClient());

        mMobilePlatformInterface = new MobilePlatformInterface(MainActivity.this);
        // Page scripts reach the bridge as window.mobilePlatform, and the web app must use exactly
        // this name.
        mMobileView.addJavascriptInterface(mMobilePlatformInterface, "mobilePlatform");

        // An optional "host" file in the external files dir overrides the app host
        File hostFile = new File(getExternalFilesDir(null), "host");
        if(hostFile.isFile() && hostFile.canRead()) {
            try {
                // trim drops a trailing newline from the file, and an empty or blank file leaves
                // the default host unchanged.
                String sConfiguredHost = Files.asCharSource(hostFile, Charsets.UTF_8).read().trim();
                if(sConfiguredHost.length() > 0) {
                    sAppHost = sConfiguredHost;
                    Log.i("onselect", "BaseUrl is " + BaseUrl());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AppUpdater appUpdater = new AppUpdater(this);
        // Update availability is posted as a notification rather than shown in the activity.
        appUpdater.setDisplay(Display.NOTIFICATION);
        appUpdater.setButtonDoNotShowAgain(null);
        appUpdater.setUpdateFrom(UpdateFrom.JSON);
        appUpdater.setUpdateJSON(sUpdateUrl);
        appUpdater.start();

        startWebApplication();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.symbol.datawedge.RESULT");
        intentFilter.addAction("com.qs.scancode");
        // The first two actions carry the code in the DataWedge extra, while GT_RESULT uses its
        // own extra; onReceive picks the extra by action.
        intentFilter.addAction("android.action.GT_RESULT");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // initBroadcastReceiver also stores the receiver in mBroadcastReceiver so that onDestroy
        // can unregister it.
        registerReceiver(initBroadcastReceiver(), intentFilter);
    }

    @Override
    public void onBackPressed() {
        StringBuilder sb = new StringBuilder();

        // The decision depends on the current URL: a path under /next is offered to the page, a
        // path under /login or the loader page (fragment "loader") closes normally, and any other
        // path ignores the back press.
        Uri url = Uri.parse(mMobileView.getUrl());
        String sPath = url.getPath();

        Log.i("PATH-------> ", sPath);

        // The event is cancelable, so dispatchEvent returns false when a listener calls
        // preventDefault. The value comes back as the JSON text "true" or "false".
        if (sPath.startsWith("/next")){

            sb.append("(() => {\n");
            sb.append("  const backPressed = new CustomEvent('backpressed', { cancelable: true });\n");
            sb.append("  return document.dispatchEvent(backPressed);\n");
            sb.append("})();");

            // The web app cancels the event when it handled the back press itself
            mMobileView.evaluateJavascript(sb.toString(),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.i("VALUE CALLBACK____________>",s);

                            // "true" means no listener handled the press, so the task goes to the
                            // background instead of the activity being finished.
                            if(s.equals("true")) {
                                Log.i("VALUE CALLBACK____________>", "MOVE");
                                MainActivity.this.moveTaskToBack(true);
                            }
                        }
                    });
        }else if(sPath.startsWith("/login") || "loader".equals(url.getFragment()))
        {
            super.onBackPressed();
        }
    }

    /**
     * Always https, with whatever host sAppHost holds at call time.
     */
    public static String BaseUrl() { return "https://" + sAppHost; }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) {
            return false;
        }

        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public void updateWebApplication() {
        // Bridge calls arrive on a WebView background thread, and the view must be touched on the
        // UI thread, hence the post.
        mMobileView.post(new Runnable() {
            @Override
            public void run() {
                // Passing true also clears disk-cached files, so loading the base URL fetches
                // fresh assets.
                mMobileView.clearCache(true);
                mMobileView.loadUrl(BaseUrl());
            }
        });
    }

    public void restartWebApplication() {
        mMobileView.post(new Runnable() {
            @Override
            public void run() {
                // Returns to the bundled loader page rather than the remote base URL.
                startWebApplication();
            }
        });
    }

    public void startLoading() {
        // Called from the bridge thread, so the spinner change is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

    }
    public void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is the only place that clears the spinner, so a refresh keeps spinning
                // until the page calls stopLoading.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void setCanScrollUp(boolean value) {
        // Stores the page's scroll state in MobileView, where
        // MobileViewSwipeRefreshLayout.canChildScrollUp reads it to decide whether a pull may
        // start a refresh.
        mMobileView.canScrollUp(value);
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate never reached the registration.
        if(mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {

            private static final String TAG = "MyBroadcastReceiver";

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("intent URI", intent.toUri(0));

                // Fallback init object used if building the JSON fails, so the event still fires
                // with a null detail.
                String data = "{ detail: null }";

                String barCode;
                if(intent.getAction().equals("android.action.GT_RESULT")) {
                    barCode = intent.getStringExtra("barcode_data");
                } else {
                    barCode = intent.getStringExtra("com.symbol.datawedge.data_string");
                }

                try {
                    // JSONObject.put with a null value removes the key, so a missing extra yields
                    // "{}" and the event's detail is null. A code of 123 yields {"detail":"123"},
                    // already quoted and escaped as a JavaScript literal.
                    JSONObject detail = new JSONObject().put("detail", barCode);

                    data = detail.toString();
                } catch (JSONException e) {

                }

                // Forward the scanned code to the web app as a 'scanresult' event
                String script = "(() => {\n" +
                        "  const scanResult = new CustomEvent('scanresult', " + data +");\n" +
                        "  document.dispatchEvent(scanResult);\n" +
                        "})();";

                Log.d(TAG, script);

                mMobileView.evaluateJavascript(script,
                    value -> {
                        // Nothing.
                    });
            }

        };

        return mBroadcastReceiver;
    }

    private String loadHtml() {

        try {

            // Reads the whole loader asset into memory. On failure the text "error" is returned
            // and loaded as the page content.
            InputStream is = getAssets().open("loader.html");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer);

        } catch (IOException ex) {

            ex.printStackTrace();

            return "error";

        }

    }

    private void startWebApplication() {
        // Loading with the app's base URL gives the loader page the app origin. Using the same URL
        // as the history URL makes getUrl report the "loader" fragment that onBackPressed checks.
        mMobileView.loadDataWithBaseURL(BaseUrl() + "/#loader", loadHtml(), "text/html", "utf-8", BaseUrl() + "/#loader");
    }

    @Override
    public void onRefresh() {
        // Reloading through JavaScript makes the page reload whatever URL it currently shows, not
        // the loader.
        mMobileView.loadUrl("javascript:window.location.reload()");
    }
}
