/*
 * Shows a support page in a web view: the fragment inflates its layout, enables JavaScript and
 * loads a fixed address each time its view is created.
 */
package cz.welrario.pos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Support chat page in a web view; DiagFragment opens it from its chat button.
 */
public class WebBrowser extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_browser, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the web view.
        webView.setWebViewClient(new WebViewClient());
        // A new view loads the page afresh.
        webView.loadUrl("https://support.pos-vendor.example/");

        return rootView;
    }
}
