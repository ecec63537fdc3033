/*
 * Shows a report as a web page in a WebView. initData configures the WebView for JavaScript, zoom,
 * fit-to-width layout and a cache-first policy. It then attaches a progress dialog and a client
 * that switches between the page and an error hint, and builds pageUrl from docIndex through
 * UrlBuilder. When pageUrl comes back empty, the address configuration is fetched from the server,
 * stored with SPUtils, and the URL is rebuilt and loaded. loadFailed is shared by onReceivedError,
 * onPageFinished and retryListener, so a load that reported an error keeps the hint visible until
 * a retry starts another.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.common.view.ErrorHintView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

/**
 * h5显示
 */
public class DocumentWebPageFragment extends BaseFragment {

    /*h5显示组件*/
    WebView webView;
    /*网络错误指示器*/
    ErrorHintView errorHintView;
    /**
     * Recreated on every initData call; the progress callback below retitles and shows it.
     */
    private LoadingDialog loadingDialog;
    /*体验标识，true代表用户进入体验，false代表正常级使用*/
    private boolean experienceFlag = false;
    /**
     * Settings of webView, fetched and configured in initData.
     */
    private WebSettings webSettings;
    private DocIndex docIndex = null;
    /**
     * Built from docIndex and the stored address configuration. It is empty until that
     * configuration exists; retry reuses it, or builds it again while it is empty.
     */
    private String pageUrl;
    /* Set when the current load reported an error; cleared when retry starts a new load. */
    private boolean loadFailed = false;

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in rootView.
        rootView = inflater.inflate(R.layout.fragment_document_html, null);
        return rootView;
    }

    @Override
    public void initWidget(View view) {
        webView = (WebView) view.findViewById(R.id.wv_h5);
        errorHintView = (ErrorHintView) view.findViewById(R.id.error_hint);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveState.
            docIndex = (DocIndex) savedInstanceState.getSerializable("docIndex");
            experienceFlag = savedInstanceState.getBoolean("experience_flag", false);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Nothing is saved while docIndex is null; the flag is stored as a boxed Boolean and read
        // back with getBoolean, defaulting to false.
        if (docIndex != null) {
            outState.putSerializable("docIndex", docIndex);
            outState.putSerializable("experience_flag", experienceFlag);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Arguments are read only when no docIndex was restored, so saved state wins.
        if (docIndex == null) {
            Bundle bundle = getArguments();
            docIndex = (DocIndex) bundle.getSerializable("docIndex");
            experienceFlag = bundle.getBoolean("experience_flag", false);
        }
        // Settings and clients are applied on every initData call, including the one a retry makes
        // when pageUrl is still empty.
        webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // 如果访问的页面中要与Javascript交互，则webView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        // 支持缩放
        webSettings.setSupportZoom(true);
        // 启用内置缩放装置
        webSettings.setBuiltInZoomControls(true);
        // 将图片调整到适合webview的大小
        webSettings.setUseWideViewPort(true);
        // 支持内容重新布局
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Together with the wide viewport, this loads the page zoomed out to fit the view's width.
        webSettings.setLoadWithOverviewMode(true);
        // 设置不显示缩放按钮
        webSettings.setDisplayZoomControls(false);
        // The value is a percentage, and 0 means the default, so 1 starts the page at the smallest
        // scale before overview mode fits it.
        webView.setInitialScale(1);
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 5 = 5,242,880 bytes, or 5 MB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        // getDir creates this private directory on demand, and the app cache is kept there.
        String appCacheDir = activity.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // Cached copies are used whenever present, even if expired; the network is used only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        loadingDialog = LoadingDialog.create(activity, "正在加载...");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {//载入进度改变而触发
                // Every progress step retitles and shows the dialog, for example 40 gives
                // "正在加载:40%"; only a step of exactly 100 dismisses it.
                loadingDialog.setTitle("正在加载:" + newProgress + "%");
                loadingDialog.show();
                if (newProgress == 100) {
                    loadingDialog.dismiss();
                }
            }

        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished load without an error, including a retry, hides the error hint and
                // shows the page.
                if (!loadFailed) {
                    // Also hides a hint left over from a failed attempt once a retry finishes
                    // cleanly.
                    errorHintView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.i("================onReceivedError");
                // Set before anything else so that the onPageFinished that follows this failed
                // load leaves the page hidden.
                loadFailed = true;
                webView.setVisibility(View.GONE);
                errorHintView.loadFailure(retryListener);
            }


        });
        // Empty when the stored address configuration is missing, which selects the server fetch
        // below.
        pageUrl = UrlBuilder.getReportPageUrl(activity, docIndex.getVisitId(), docIndex.getPatientId(), docIndex.getHospitalNo(), docIndex.getReportNo());
        // An empty network type counts as offline; the hint is shown and nothing is loaded.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(activity))) {
            webView.setVisibility(View.GONE);
            errorHintView.loadFailure(retryListener);

        } else {
            if (!TextUtils.isEmpty(pageUrl)) {
                webView.loadUrl(pageUrl);
            } else {
                // 本地没有页面地址时，先从服务器获取地址配置
                HttpHelper.get(UrlBuilder.buildUrl("/app/system/get_url", new String[]{"type"},
                        new String[]{"0"}), new ResponseCallback() {
                    @Override
                    public void onSuccess(BaseEntry result) {
                        // The data is parsed as a JSON object, and each value is stored under the
                        // same key it had in that object.
                        String s = result.getData();
                        JSONObject jsonObject = JSON.parseObject(s);
                        SPUtils.put(activity, PrefKeys.URL_KEY_P, jsonObject.getString(PrefKeys.URL_KEY_P));
                        SPUtils.put(activity, PrefKeys.URL_KEY_Q, jsonObject.getString(PrefKeys.URL_KEY_Q));
                        SPUtils.put(activity, PrefKeys.URL_KEY_L, jsonObject.getString(PrefKeys.URL_KEY_L));
                        SPUtils.put(activity, PrefKeys.URL_KEY_O, jsonObject.getString(PrefKeys.URL_KEY_O));
                        SPUtils.put(activity, PrefKeys.URL_KEY_M, jsonObject.getString(PrefKeys.URL_KEY_M));
                        SPUtils.put(activity, PrefKeys.URL_KEY_N, jsonObject.getString(PrefKeys.URL_KEY_N));
                        SPUtils.put(activity, PrefKeys.URL_KEY_R, jsonObject.getString(PrefKeys.URL_KEY_R));
                        SPUtils.put(activity, PrefKeys.URL_KEY_S, jsonObject.getString(PrefKeys.URL_KEY_S));
                        // Rebuilt from the values just stored; if it is still empty, nothing is
                        // loaded and no hint is shown.
                        pageUrl = UrlBuilder.getReportPageUrl(activity, docIndex.getVisitId(), docIndex.getPatientId(), docIndex.getHospitalNo(), docIndex.getReportNo());
                        if (!TextUtils.isEmpty(pageUrl)) {
                            webView.loadUrl(pageUrl);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, String responseString, BaseEntry result) {
                        // Only the superclass handles a failed request; the view is left as it
                        // was.
                        super.onFailure(statusCode, headers, throwable, responseString, result);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
            }

        }
    }

    /**
     * 网络加载错误重试监听器
     */
    ErrorHintView.OperateListener retryListener = new ErrorHintView.OperateListener() {
        // Retry reloads the current pageUrl; while it is empty, the address configuration is
        // fetched again through initData.
        @Override
        public void operate() {
            // The page is shown first and hidden again below if the device turns out to be
            // offline.
            webView.setVisibility(View.VISIBLE);
            errorHintView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(NetUtils.GetNetworkType(activity))) {
                webView.setVisibility(View.GONE);
                errorHintView.loadFailure(retryListener);

            } else {
                // Cleared before starting a new load so that its onPageFinished can reveal the
                // page.
                loadFailed = false;
                if (TextUtils.isEmpty(pageUrl)) {
                    // Reruns the full setup, creating new clients and a new dialog, and fetches
                    // the address configuration again.
                    initData(null);
                } else {
                    webView.loadUrl(pageUrl);
                }
            }
        }
    };


    @Override
    public void setListener() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The argument true also deletes the cache's disk files, not only the in-memory cache.
            webView.clearCache(true);
        }
    }
}
