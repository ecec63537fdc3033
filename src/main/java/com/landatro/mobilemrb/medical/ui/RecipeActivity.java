/*
 * Shows a prescription web page in a WebView, loading the URL the caller passes as the "url"
 * extra. The title bar's back button closes the screen with result code 4128.
 */
package com.landatro.mobilemrb.medical.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;

public class RecipeActivity extends BaseActivity {
    TitleBarView titleBar;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_functiontips;
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        webView = (WebView) findViewById(R.id.wv_h5);
    }
    
    WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loadWebPage();
        
        setupBackButton();
    }

    /**
     * Uses titleBar and webView, which are assigned only in initWidget. Settings are applied
     * before loadUrl so the first load already uses them: wide viewport with overview mode fits
     * the page to the screen width, and single-column layout plus zoom keep text readable.
     */
    private void loadWebPage() {
        String url = getIntent().getStringExtra("url");
        titleBar.setBtnLeft(R.drawable.nav_back);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        titleBar.setTitleText("处方");
        webView.loadUrl(url);
    }

    private void setupBackButton() {
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller sees 4128 as resultCode in onActivityResult, with no data intent.
                setResult(4128);
                finish();
            }
        });
    }
}
