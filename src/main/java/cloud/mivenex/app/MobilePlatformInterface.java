/*
 * Exposes native functions to page JavaScript, where the activity registers the object as
 * mobilePlatform. Only methods marked @JavascriptInterface can be called from the page. Each
 * method either delegates to the activity or reads the static BaseUrl, and the activity moves any
 * UI work off the bridge thread.
 */
package cloud.mivenex.app;

import android.webkit.JavascriptInterface;

public class MobilePlatformInterface {
    MainActivity mMainActivity;

    MobilePlatformInterface(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @JavascriptInterface
    public String getName() {
        // Lets the page identify which native platform it is running on.
        return "android";
    }

    @JavascriptInterface
    public void updateWebApplication() {
        mMainActivity.updateWebApplication();
    }

    @JavascriptInterface
    public void restartWebApplication() {
        mMainActivity.restartWebApplication();
    }

    @JavascriptInterface
    public String getBaseUrl() {
        return MainActivity.BaseUrl();
    }

    @JavascriptInterface
    public boolean isConnected() {
        return mMainActivity.isConnected();
    }

    @JavascriptInterface
    public void startLoading() {
        mMainActivity.startLoading();
    }

    @JavascriptInterface
    public void stopLoading() {
        mMainActivity.stopLoading();
    }

    @JavascriptInterface
    public void canScrollUp(boolean value) {
        mMainActivity.setCanScrollUp(value);
    }
}
