/*
 * Shows one web page: a JavaScript-enabled WebView fills the activity and loads the "Url" extra,
 * with a plain WebViewClient so links open in this view.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the web address handed in its "Url" extra.
 */
public class WvActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }
}
