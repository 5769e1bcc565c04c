/*
 * Shows the page named by the "intent_url" extra in a WebView that is built in code. onCreate runs
 * initViews before initWebView, because initWebView attaches the back listener to backLayout and
 * adds the WebView into contentLayout. onDestroy destroys the WebView if one was created.
 */
package com.alneno.net.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alneno.net.android.R;

public class WebActivity extends BaseActivity {

    public WebView webView;

    public LinearLayout contentLayout;
    public LinearLayout backLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a9);

        initViews();
        initWebView();
    }

    /**
     * Any lookup exception is printed and swallowed, which leaves the fields null for initWebView.
     */
    public final void initViews() {
        try {
            contentLayout = findViewById(R.id.sl);
            backLayout = findViewById(R.id.jm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void initWebView() {

        // This call sits outside the try block, so a null backLayout throws here instead of being
        // caught.
        backLayout.setOnClickListener(this::onBackClick);
        final Intent intent = getIntent();
        try {
            webView = new WebView(this);
            WebSettings seting = webView.getSettings();
            // JavaScript is on, while every form of file access is turned off.
            seting.setJavaScriptEnabled(true);
            seting.setUseWideViewPort(true);
            seting.setDisplayZoomControls(false);
            seting.setAllowFileAccess(false);
            seting.setAllowFileAccessFromFileURLs(false);
            seting.setAllowUniversalAccessFromFileURLs(false);
            seting.setSupportZoom(true);
            // The URL is passed through as given; the null case is left to loadUrl.
            String url = intent.getStringExtra("intent_url");
            webView.loadUrl(url);
            contentLayout.addView(webView);
        } catch (Exception e) {
            // On any failure the page stays empty, and webView may hold a view that was never
            // attached.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }
}
