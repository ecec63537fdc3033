package com.landatro.mobilemrb.others.ui;

import android.webkit.WebChromeClient;

/**
 * The health record web page (extras "url" and "urlType" 12), titled "健康档案".
 */
public class HtmlActivity2 extends HtmlActivity0 {

    @Override
    public void initWidget() {
        super.initWidget();
        if (getIntent().getIntExtra("urlType", 0) == 12) {
            webView.setWebChromeClient(new WebChromeClient());
            titleBarView.setTitleText("健康档案");
        }
    }
}
