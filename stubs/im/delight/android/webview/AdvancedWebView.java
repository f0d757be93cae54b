// Stand-in for im.delight.android.webview.AdvancedWebView (library
// im.delight.android:android-advancedwebview), which no registry serves, written from this
// project's callers (dialog.ChangelogDialog, which uses only WebView's own members): a plain
// WebView that layouts can inflate.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    /**
     * Unlike the library's class, there is no Context-only constructor here.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
