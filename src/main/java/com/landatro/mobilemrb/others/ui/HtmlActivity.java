/*
 * Shows a web page in a WebView under a title bar. onCreate binds the views, configures the
 * WebView and a loading dialog, picks the title from the intent's "urlType" extra and loads the
 * "url" extra, then wires the back button. A progress callback on the WebView keeps the dialog's
 * text current and hides it once loading reports 100 percent. Closing through the back button
 * returns result code 4128 to the caller.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.H5URL;

/**
 * 
 * 功能描述：h5工具类
 * 
 */

public class HtmlActivity extends BaseActivity {
	
	private TitleBarView titleBar;
	private WebView webView;
	private LoadingDialog loadingDialog;
	
	@Override
	protected int getLayoutView() {
		return R.layout.activity_functiontips;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1 绑定视图
		bindViews();
		
		// setupWebView uses titleBar and webView, so bindViews has to run first. The back listener
		// is attached only after setupWebView has given the left button its icon.
		setupWebView();
		setupBackButton();
	}
	
	@Override
	public void initWidget() {

	}
	
	private void bindViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		webView = (WebView) findViewById(R.id.wv_h5);
	}
	
	private void setupWebView() {
        Intent intent = getIntent();
        // Missing urlType defaults to 1, the help title. Only the types of the switch below load the
        // page. Any other value leaves the title unset and the WebView empty.
        int msgId = intent.getIntExtra("urlType", 1);
        // The url extra has no default, so every page case below passes whatever the caller
        // supplied straight to loadUrl.
        String url = intent.getStringExtra("url");
        
		titleBar.setBtnLeft(R.drawable.nav_back);
		
		WebSettings ws = webView.getSettings();
        ws.setDefaultTextEncodingName("utf-8");
        ws.setJavaScriptEnabled(true);// 设置支持javascript脚本
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        // A wide viewport, overview mode and an initial scale of 1 together fit the page's width
        // to the screen. Pinch zoom still works, but the on-screen zoom buttons stay hidden.
        ws.setUseWideViewPort(true);
        ws.setDisplayZoomControls(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
        ws.setLoadWithOverviewMode(true);
        webView.setInitialScale(1);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
        ws.setLoadWithOverviewMode(true);

        //重点：WebView的html H5内容缓存处理
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // The database and the application cache share a single "webcache" folder under the app's
        // private cache directory.
        String cacheDirPath = getCacheDir().getAbsolutePath() + "/webcache";
        ws.setDatabasePath(cacheDirPath);
        ws.setAppCachePath(cacheDirPath);
        ws.setAppCacheEnabled(true);
        // The dialog is created once here and reused by every progress callback.
        loadingDialog = LoadingDialog.create(context,"正在加载...");
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each update rewrites the text and shows the dialog, so a value of 40 displays
                // "正在加载:40%". Only an update of exactly 100 dismisses it.
                loadingDialog.setTitle("正在加载:" + newProgress + "%");   
                loadingDialog.show();
                if (newProgress == 100) {
                    loadingDialog.dismiss();
                }
            }
        });
		switch (msgId) {
			case 1:
				titleBar.setTitleText("使用帮助");
				webView.loadUrl(url);
				break;
			case 2:
				titleBar.setTitleText("服务条款");
				webView.loadUrl(url);
				break;
			case  6:
				titleBar.setTitleText("消息");
				webView.loadUrl(url);
				break;
			case  7:
				titleBar.setTitleText("处方");
				webView.loadUrl(url);
				break;	
			// The current version's pages: a pushed page, a home service, an advert, a notice and
			// the public-data pages.
			case 4:
				titleBar.setTitleText("消息");
				webView.loadUrl(url);
				break;
			case 9:
				// Unlike the other cases, this title comes from the caller's "home_service_title"
				// extra rather than a fixed string.
				titleBar.setTitleText(intent.getStringExtra("home_service_title"));
				webView.loadUrl(url);
				break;
			case 10:
				titleBar.setTitleText("活动");
				webView.loadUrl(url);
				break;
			case 13:
				titleBar.setTitleText("公告");
				webView.loadUrl(url);
				break;
			case 14:
				titleBar.setTitleText("公共数据");
				webView.loadUrl(url);
				break;
			default:
				break;
		}
	}
	private void loadMessagePage() {
		titleBar.setTitleText("消息");
		webView.loadUrl("http://api.test.records.example/messages/ad_begin.html");
	}
	private void loadHelpPage() {
		titleBar.setTitleText("使用帮助");
		String url = UrlBuilder.build("/app/system/get_url", new String[] { "type" },
				new String[] { String.valueOf(UrlType.FUNCTION_TIPS.getCode()) });
		ApiClient.request(url, new ResponseCallback("utf-8") {
			@Override
			public void onSuccess(BaseEntry baseEntry) {
				String data = baseEntry.getData();
				H5URL h5url = JSON.parseObject(data, H5URL.class);
				String instruction = (String) JSON.parseObject(data).get("instruction"); 
				HtmlActivity.this.webView.loadUrl(instruction);
			}
		});
	}
	
	private void setupBackButton() {
        //返回事件
		titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The starting activity receives result code 4128 before this one closes.
                setResult(4128);
                finish();
            }
        });
	}
	
}
