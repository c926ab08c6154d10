/*
 * WebView that keeps the last scroll-up flag the page reported and returns it; the flag is false
 * until the page first sets it.
 */
package cloud.mivenex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MobileView extends WebView {
    private boolean mCanScrollUp;

    public MobileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The web page tells whether it can scroll up (mobilePlatform.canScrollUp)
    public void canScrollUp(boolean value) {
        mCanScrollUp = value;
    }

    public boolean canScrollUp() {
        return mCanScrollUp;
    }
}
