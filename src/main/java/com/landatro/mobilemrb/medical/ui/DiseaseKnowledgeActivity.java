/*
 * Shows an online encyclopedia search page for the disease name passed in the "disease" extra,
 * inside a WebView with a progress bar. The name is both the title and the URL-encoded search
 * word. Progress callbacks drive the bar, and links open inside the same WebView.
 */
package com.landatro.mobilemrb.medical.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;

import java.net.URLEncoder;

/**
 * 显示疾病知识窗口
 */

public class DiseaseKnowledgeActivity extends BaseActivity{
    TitleBarView titleBar;
    WebView webView;
    ProgressBar progressBar;

    private String disease;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_kownledge_layout;
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        webView = (WebView)findViewById(R.id.web_view);
        progressBar = (ProgressBar)findViewById(R.id.loading_progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disease = getIntent().getStringExtra("disease");
        titleBar.setTitleText(disease);
        titleBar.setBtnLeft(R.drawable.go_back);
        loadKnowledge();
    }

    private void loadKnowledge() {
        try {
            WebSettings webSettings = webView.getSettings();
            // JavaScript and pinch zoom are enabled, while the on-screen zoom buttons are hidden.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            // URLEncoder.encode with a charset name declares UnsupportedEncodingException, which
            // is why this block sits in a try; if encoding throws, the page and both clients are
            // skipped but the back listener below is still set.
            webView.loadUrl("http://baike.baidu.com/search/word?pic=1&sug=1&enc=utf-8&word="+URLEncoder.encode(disease,"UTF-8"));
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar is shown on each update with a maximum of 100, matching the 0 to 100
                    // progress the WebView reports.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    if (newProgress == 100) {
                        progressBar.setProgress(100);
                        // At 100 the bar is filled, a 3000 ms fade is started and the bar is then
                        // set to GONE straight away.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(3000);
                        alphaAnimation.setFillAfter(true);
                        progressBar.startAnimation(alphaAnimation);
                        progressBar.setVisibility(View.GONE);
                    }else{
                        progressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps every followed link inside
                    // this WebView instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
