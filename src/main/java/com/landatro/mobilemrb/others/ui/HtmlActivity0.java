/*
 * Loads the URL from the intent extra "url" into a WebView with JavaScript enabled. Links are kept
 * inside the view, and the title bar follows each page's title. Both the system back key and the
 * title bar's left button step back through the page history, and they leave the screen only when
 * there is no history left.
 */
package com.landatro.mobilemrb.others.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;

/**
 * A web page of a home service module (extra "url"), titled with the page's own title.
 */
public class HtmlActivity0 extends BaseActivity {

    /**
     * Protected so subclasses can change the chrome client or the title after calling initWidget.
     */
    protected TitleBarView titleBarView;
    protected WebView webView;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_html_plain;
    }

    @Override
    public void initWidget() {
        titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        webView = (WebView) findViewById(R.id.webView);
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        titleBarView.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through onBackPressed so the button walks the page history the same way
                // the back key does.
                onBackPressed();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps followed links in this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleBarView.setTitleText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when the WebView has no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
