/*
 * Lets a pull-to-refresh start only when the page has reported that it cannot scroll up, through
 * the flag the bridge stores in MobileView.
 */
package cloud.mivenex.app;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class MobileViewSwipeRefreshLayout extends SwipeRefreshLayout {
    MobileView mMobileView;

    public MobileViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // The child view is looked up lazily on first use and then kept.
        if(mMobileView == null)
            mMobileView = findViewById(R.id.activity_main_webview);

        if(mMobileView != null) {
            return mMobileView.canScrollUp();
        }

        // Until the view is found, true blocks the refresh gesture.
        return true;
    }
}
