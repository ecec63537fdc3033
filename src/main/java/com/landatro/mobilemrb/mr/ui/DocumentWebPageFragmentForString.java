/*
 * Fetches a report's HTML from the server by hospital and report number, rewrites its head tag to
 * inject viewport meta tags and a mobile styling script, and shows the result in a WebView with a
 * progress bar and an error view. initData is the normal load path and runs after initWidget has
 * bound the views. setData repeats the same load from a new bundle on a view that already exists,
 * with WebView caching turned on and its own error handling. Both paths store the rewritten page
 * in htmlData, which the shared retry listener reloads without a new request, and docIndex is kept
 * across recreation through the saved state bundle.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.ErrorHintView;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;

import cz.msebera.android.httpclient.Header;

public class DocumentWebPageFragmentForString extends BaseFragment {
    /**
     * Shown in place of the WebView when the network check, the request or the page load fails;
     * its retry action calls operateListener.
     */
    ErrorHintView errorHintView;
    /**
     * Bound only in initWidget, yet setData uses it too, so initWidget must have run before
     * setData.
     */
    private ProgressBar pg_progressbar;
    /**
     * Identifies the report to fetch; its hospital and report numbers become request parameters. A
     * non-null value makes initData skip reading the arguments.
     */
    private DocIndex docIndex = null;
    private boolean updateNewPage;//为true时加载出错不显示错误提示
    /**
     * Replaces each "<head>" in the response. It keeps the tag and adds meta tags, so the page
     * starts at scale 0.6 and can zoom up to 3.0.
     */
    private String replaceHead = "<head>\n" +
            "        <meta charset=\"utf-8\">\n" +
            "            <meta name=\"viewport\" content=\"width=device-width, initial-scale=0.6, maximum-scale=3.0\" />\n" +
            "            <meta name=\"format-detection\" content=\"telephone=no\" />\n" +
            "            <meta content=\"yes\" name=\"apple-mobile-web-app-capable\" />\n" +
            "            <meta content=\"black\" name=\"apple-mobile-web-app-status-bar-style\" />";
    /**
     * Applied after replaceHead, which itself begins with "<head>", so that tag is swapped for
     * this string and the script lands before the meta tags: "<head><title>" becomes
     * "<head>\n<script>…</script>\n        <meta charset…>…<title>". On mobile user agents the
     * script whitens the body, sets span text to 0.4rem, sets tables to 90% width and gives the
     * element with id font a 1.5rem size.
     */
    private String replaceScript = "<head>\n<script type=\"text/javascript\">    " +
            "window.onload = function(){\n" +
            "        function IsPC() {\n" +
            "            var userAgentInfo = navigator.userAgent;\n" +
            "            var Agents = [\"Android\", \"iPhone\",\n" +
            "                          \"SymbianOS\", \"Windows Phone\",\n" +
            "                          \"iPad\", \"iPod\"];\n" +
            "                          var flag = true;\n" +
            "                          for (var v = 0; v < Agents.length; v++) {\n" +
            "                              if (userAgentInfo.indexOf(Agents[v]) > 0) {\n" +
            "                                  flag = false;\n" +
            "                                  break;\n" +
            "                              }\n" +
            "                          }\n" +
            "                          return flag;\n" +
            "        }\n" +
            "        if(!IsPC()){\n" +
            "            document.getElementsByTagName(\"body\")[0].style.cssText='background:#fff;';\n" +
            "            var Hspan = document.getElementsByTagName(\"span\");\n" +
            "            for(var i=0;i<Hspan.length;i++){\n" +
            "                Hspan[i].style.fontSize='0.4rem';\n" +
            "                /*Hspan[i].style.fontFamily='normal';*/\n" +
            "            }\n" +
            "            var Htable = document.getElementsByTagName(\"table\");\n" +
            "            for(var i=0;i<Htable.length;i++){\n" +
            "                Htable[i].style.cssText='width:90%;border:1px solid #fff;';\n" +
            "\n" +
            "            }\n" +
            "            document.getElementById('font').style.cssText='font-size:1.5rem;'\n" +
            "        }\n" +
            "    }\n" +
            "</script>";
    /**
     * Last rewritten page. It stays null until a non-empty response arrives and is not saved with
     * the state, so after recreation a retry fetches the report again.
     */
    private String htmlData;

    WebView webView;
    private WebSettings settings;


    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.fragment_document_html, null);
        return rootView;
    }

    @Override
    public void initWidget(View view) {
        webView = view.findViewById(R.id.wv_h5);
        errorHintView = view.findViewById(R.id.error_hint);
        pg_progressbar = view.findViewById(R.id.pg_progressbar);
    }


    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // Only docIndex is restored. updateNewPage is not saved, so after recreation initData
            // leaves it at false.
            docIndex = (DocIndex) savedInstanceState.getSerializable("docIndex");

        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (docIndex != null) {
            outState.putSerializable("docIndex", docIndex);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Arguments are read only while docIndex is unset, and they must hold a docIndex because
        // its getters are called further down.
        if (null == docIndex) {
            Bundle bundle = getArguments();
            docIndex = (DocIndex) bundle.getSerializable("docIndex");
            updateNewPage = bundle.getBoolean("updateNewPage", false);
        }
        //webview适应手机屏幕
        webView.setInitialScale(25);
        settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // JavaScript must be on for the script injected by replaceScript to run on load.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // A wide viewport lets the viewport meta tag injected by replaceHead set the layout width
        // and scale.
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pg_progressbar.setProgress(newProgress);
                // The bar is hidden at 100 and shown again by onPageStarted on the next load.
                if (newProgress == 100) {
                    pg_progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //设置网页加载时的progressbar加载进度条可视化
                pg_progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Runs after each finished load and undoes what the failure paths did: the error
                // view is hidden and the WebView shown.
                errorHintView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

            }

            /**
             * 报错信息
             *
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // With updateNewPage set, errors are ignored and the WebView keeps whatever it
                // already shows.
                if (updateNewPage) {

                } else {
                    webView.setVisibility(View.GONE);
                    errorHintView.loadFailure(operateListener);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });


        // An empty network type is taken as offline, so a toast is shown and the request is
        // skipped.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
            ToastUtils.showToast(R.string.tip_no_internet);
            webView.setVisibility(View.GONE);
            errorHintView.loadFailure(operateListener);
        } else {
            // The values match the parameter names below by position; the third is always "0".
            String [] data={docIndex.getHospitalNo(),docIndex.getReportNo(),"0"};
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/doc/get_report_html##1.3.5##", new String[]{"hospitalNo", "reportNo","rarFlag"}, data),  new BaseEntryResponse() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void success(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    if (!TextUtils.isEmpty(data)) {
                        // String.replace swaps every occurrence, so a response with several head
                        // tags gets the injection in each of them.
                        String temp = data.replace("<head>", replaceHead);
                        htmlData = temp.replace("<head>", replaceScript);
                        // No base URL is given, so relative links and resources in the report do
                        // not resolve against the server.
                        webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

                    } else {
                        // The failure view is shown for an empty body; the retry it offers repeats
                        // the request.
                        errorHintView.loadFailure(operateListener);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // A failed request hides the WebView before showing the error view, so the two
                    // are never visible together.
                    webView.setVisibility(View.GONE);
                    errorHintView.loadFailure(operateListener);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    @Override
    public void setListener() {

    }

    /**
     * Retry reloads htmlData from the last successful response, or repeats the HTTP request
     * through initData when no report has been loaded yet.
     */
    ErrorHintView.OperateListener operateListener = new ErrorHintView.OperateListener() {
        @Override
        public void operate() {
            // Both views are reset first, so the error view reappears only if this attempt fails
            // again.
            webView.setVisibility(View.VISIBLE);
            errorHintView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                webView.setVisibility(View.GONE);
                errorHintView.loadFailure(operateListener);
            } else if (TextUtils.isEmpty(htmlData)) {
                // Passing null is fine because initData does not read its bundle parameter;
                // docIndex is already set, so the arguments are not read again.
                initData(null);
            } else {
                // Reloads the cached page without contacting the server, although the network
                // check above still has to pass.
                webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

            }

        }
    };


    /**
     * 销毁时清除webview缓存
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Passing true also deletes the cached files on disk, and the WebView cache is shared
            // by the whole app.
            webView.clearCache(true);
        }

    }


    /**
     * Read by the error handler that initData installs; the client installed by setData ignores
     * it.
     */
    public boolean isUpdateNewPage() {
        return updateNewPage;
    }

    /**
     * Takes effect at the next load error, with no reload needed.
     */
    public void setUpdateNewPage(boolean updateNewPage) {
        this.updateNewPage = updateNewPage;
    }

    /**
     * Loads the report for the bundle's docIndex on an already created view, overwriting docIndex
     * and updateNewPage. It binds the WebView and the error view again from rootView but reuses
     * pg_progressbar from initWidget.
     */
    public void setData(Bundle bundle) {

        webView = rootView.findViewById(R.id.wv_h5);
        errorHintView = rootView.findViewById(R.id.error_hint);

        docIndex = (DocIndex) bundle.getSerializable("docIndex");
        updateNewPage = bundle.getBoolean("updateNewPage", false);


        settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");

        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(true);

        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        // A single-column layout with overview mode fits the content to the screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        //隐藏缩放控件
        settings.setDisplayZoomControls(false);
        //webview适应手机屏幕
        webView.setInitialScale(1);

        //缓存
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(5 * 1024 * 1024);//缓存最多可以有5M
        // The app cache goes in a private app directory named cache.
        String appCacheDir = context.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCacheDir);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // Cached resources are used whenever present, even if expired, and the network is used
        // only otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {
                // This client has no onPageStarted, so the bar is shown when progress reports 0.
                if (newProgress == 0) {
                    pg_progressbar.setVisibility(View.VISIBLE);
                }
                pg_progressbar.setProgress(newProgress);

                if (newProgress == 100) {
                    pg_progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                errorHintView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            /**
             * 报错信息
             * @param view
             * @param request
             * @param error
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Unlike the client set in initData, this one ignores updateNewPage and always
                // replaces the WebView with the error view.
                Logger.i("================onReceivedError");
                webView.setVisibility(View.GONE);
                errorHintView.loadFailure(operateListener);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // When offline, this path skips the toast that initData shows.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {

            webView.setVisibility(View.GONE);
            errorHintView.loadFailure(operateListener);
        } else {
            String [] data={docIndex.getHospitalNo(),docIndex.getReportNo(),"0"};
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/doc/get_report_html##1.3.5##", new String[]{"hospitalNo", "reportNo","rarFlag"}, data), new BaseEntryResponse() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void success(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    if (!TextUtils.isEmpty(data)) {
                        //替换head标签，注入meta和适配脚本
                        String temp = data.replace("<head>", replaceHead);
                        htmlData = temp.replace("<head>", replaceScript);
                        webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");

                    } else {
                        // An empty body shows the error view without hiding the WebView.
                        errorHintView.loadFailure(operateListener);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    // A failed request only runs the base handling and leaves the views as they
                    // are, so no error view appears on this path.
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

    }
}
