/*
 * Shows the page from the "url" extra in a WebView under a toolbar that carries the "title" extra,
 * with the title rendered from HTML. Links followed on the page stay inside this WebView.
 */
package com.normevo.store86.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevo.store86.R;

/**
 * A web page ("url") under a toolbar showing its "title" (HTML), e.g. a product's size chart.
 */
public class WebViewTitleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_title);
        // The toolbar becomes the action bar first, so the setTitle call below shows in it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Html.fromHtml turns entities and tags in the title into plain text.
        setTitle(Html.fromHtml(getIntent().getStringExtra("title")));
        WebView webView = (WebView) findViewById(R.id.web_view_title_webview);
        // Links on the page open here, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
