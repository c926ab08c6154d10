package cloud.mivenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheLoaderPageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.swipe_container) instanceof MobileViewSwipeRefreshLayout);
        MobileView mobileView = activity.findViewById(R.id.activity_main_webview);
        assertTrue(mobileView.getSettings().getJavaScriptEnabled());
        assertTrue(mobileView.getSettings().getDomStorageEnabled());

        ShadowWebView webView = shadowOf(mobileView);
        assertEquals(activity.getColor(R.color.colorPrimary), webView.getBackgroundColor());
        assertTrue(webView.getWebViewClient() instanceof MyWebViewClient);
        assertTrue(webView.getWebChromeClient() != null);
        assertTrue(webView.getJavascriptInterface("mobilePlatform") instanceof MobilePlatformInterface);

        ShadowWebView.LoadDataWithBaseURL loader = webView.getLastLoadDataWithBaseURL();
        assertEquals("https://app.dev.example/#loader", loader.baseUrl);
        assertTrue(loader.data.contains("mobilePlatform.getBaseUrl()"));
    }
}
