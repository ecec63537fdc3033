/*
 * Exposes a native Android WebView to React Native JavaScript as a view named "ReactWebview".
 * React asks createViewInstance for one plain WebView per element, then calls the setter for each
 * prop the element sets. Each setter either flips one WebSettings flag or loads content. The url
 * and dataString props both replace the page, so whichever is applied later decides what is shown.
 */
package com.landatro.mobilemrb.rn;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ReactWebview extends SimpleViewManager {
        @Override
        public String getName() {
            // JavaScript refers to this native view by this exact name, so renaming it breaks the
            // JS side.
            return "ReactWebview";
        }

        @Override
        protected WebView createViewInstance(ThemedReactContext reactContext) {
                // No settings are applied here, so WebView defaults hold until props arrive; for
                // example JavaScript stays off unless the js prop is true.
                WebView webView = new WebView(reactContext);
                return webView;
        }

        @ReactProp(name="viewPort")  public void setUseWideViewPort(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setUseWideViewPort(s);
        }
        @ReactProp(name="viewMode")  public void setLoadWithOverviewMode(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setLoadWithOverviewMode(s);
        }
        @ReactProp(name="url")  public void setLoadUrl(WebView webView,String s) {
                // Fetches and shows the page at the given address, replacing any HTML loaded
                // through dataString.
                webView.loadUrl(s);
        }

    @ReactProp(name="dataString")  public void setLoadData(WebView webView,String s) {
        // The string is rendered directly as UTF-8 HTML with no base or history URL, so relative
        // links in it have nothing to resolve against.
        webView.loadDataWithBaseURL(null,s, "text/html", "utf-8", null);
    }


        @ReactProp(name="js")  public void setJavaScriptEnabled(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(s);
        }

        @ReactProp(name="SupportZoom")  public void setSupportZoom(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setSupportZoom(s);
        }

        @ReactProp(name="ZoomControls")  public void setBuiltInZoomControls(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(s);
        }

        /**
         * Only has an effect when built-in zoom is on through the ZoomControls prop.
         */
        @ReactProp(name="DisplayZoomControls")  public void setDisplayZoomControls(WebView webView,boolean s) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setDisplayZoomControls(s);
        }
}
