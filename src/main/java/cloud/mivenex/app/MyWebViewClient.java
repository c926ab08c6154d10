/*
 * Keeps every navigation inside the app's own WebView instead of passing links to another app,
 * because the override below always lets the load go ahead.
 */
package cloud.mivenex.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(
                        WebView _webView, 
                        WebResourceRequest _request)
    {
        // Can decide whether the URL should be loaded in the WebView.
        // Returns true if the WebView should abort loading the URL
        // (the given URL should not be loaded). 
        // Returns false if the WebView will load the URL as usual. 
        return false;
    }

}
