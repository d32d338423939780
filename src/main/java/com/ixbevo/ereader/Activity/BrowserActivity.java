package com.ixbevo.ereader.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbevo.ereader.R;

/**
 * The in-app browser for banners and more-info tiles: loads the "URL" extra in a WebView.
 */
public class BrowserActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so setContentView sizes the WebView to fill the window.
        WebView webView = (WebView) getLayoutInflater().inflate(R.layout.webview, null);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed on the page open here too, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The client is set before the first load, so redirects of the first page also stay in
        // this WebView.
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
