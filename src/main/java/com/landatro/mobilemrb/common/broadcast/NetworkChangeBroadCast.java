/*
 * Reacts to connectivity broadcasts by reading the Wi-Fi and mobile network states from
 * ConnectivityManager. When either network is connected it runs syncDict. syncDict fetches a set
 * of H5 page URLs from the server until one fetch succeeds, guarded by the SYNC_H5 preference, and
 * asks DictUtil to check and sync dictionary data. The latest broadcast's context is kept in a
 * field so the asynchronous HTTP callback can write preferences with it.
 */
package com.landatro.mobilemrb.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.utils.DictUtil;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.Header;

public class NetworkChangeBroadCast extends BroadcastReceiver {
    /**
     * Overwritten at the start of each onReceive. syncDict and the HTTP callback read it, so they
     * depend on onReceive having run first.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo is null when the device lacks that network type, and the state is
            // then left null.
            State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                    ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : null;
            State mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                    ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : null;
            // Traced cases: Wi-Fi not connected and mobile connected leads to a sync, and both not
            // connected does nothing. Wi-Fi connected syncs whatever the mobile state is. With no
            // mobile info, as on a Wi-Fi-only device, the first two branches are skipped and only
            // a connected Wi-Fi triggers a sync.
            if (wifiState != null && mobileState != null
                    && State.CONNECTED != wifiState
                    && State.CONNECTED == mobileState) {
                //手机网络链接成功
                syncDict();
            } else if (wifiState != null && mobileState != null
                    && State.CONNECTED != wifiState
                    && State.CONNECTED != mobileState) {
                //手机没有任何的网络
            } else if (wifiState != null && State.CONNECTED == wifiState) {
                //无线网络链接成功
                syncDict();
            }
        } catch (Exception e) {
            // Also catches exceptions thrown synchronously from syncDict, not only those from
            // reading the network state.
            Logger.e("==============get net_state exception :" + e.getMessage());
        }
    }

    private void syncDict() {
        // SYNC_H5 defaults to false and becomes true only after a successful response, so every
        // connected broadcast retries the fetch until one succeeds.
        if (!(boolean) SPUtils.get(mContext, Constant.SYNC_H5, false)) {
            syncH5();
        }
        // Runs on every call without waiting for the asynchronous H5 fetch started above.
        DictUtil dictUtil = DictUtil.getInstance(mContext);
        dictUtil.checkAndSyncDictData();
    }

    private void syncH5() {
        String requestUrl = "/app/system/get_url";
        String version = "1.0.0.0";
        String[] params = new String[]{"hospitalNo", "action", "pageVersion"};
        String[] values = new String[]{"1", "get_an_url", "1.0.0"};
        // The path and version are joined with "##" markers and passed to UrlWrapper together with
        // the parallel params/values arrays, which must stay the same length and order.
        String url = UrlWrapper.getRequestUrl(requestUrl + "##" + version + "##", params, values);

        HttpHelper.get(url, new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // The response data is one JSON object. Each value is stored under the same
                // Constant name that serves as its JSON key.
                String data = baseEntry.getData();
                JSONObject jsonObject = JSON.parseObject(data);
                SPUtils.put(mContext, Constant.ANDROID720, jsonObject.getString(Constant.ANDROID720));
                SPUtils.put(mContext, Constant.ANDROID1080, jsonObject.getString(Constant.ANDROID1080));
                SPUtils.put(mContext, Constant.LAW_CLAUSE, jsonObject.getString(Constant.LAW_CLAUSE));
                SPUtils.put(mContext, Constant.INSTRUCTION, jsonObject.getString(Constant.INSTRUCTION));
                SPUtils.put(mContext, Constant.PUSH_URL, jsonObject.getString(Constant.PUSH_URL));
                SPUtils.put(mContext, Constant.SHARE_PAGE, jsonObject.getString(Constant.SHARE_PAGE));
                SPUtils.put(mContext, Constant.RECIPE_REPORT, jsonObject.getString(Constant.RECIPE_REPORT));
                SPUtils.put(mContext, Constant.RECIPE_REPORT_SINAGLE, jsonObject.getString(Constant.RECIPE_REPORT_SINAGLE));
                SPUtils.put(mContext, Constant.ANDROIDVIDEO, jsonObject.getString(Constant.ANDROIDVIDEO));
                SPUtils.put(mContext, Constant.HOME_SERVER, jsonObject.getString(Constant.HOME_SERVER));
                SPUtils.put(mContext, Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, jsonObject.getString(Constant.PUBLIC_DATA_CHOOSE_HOSPITAL));
                SPUtils.put(mContext, Constant.PUBLIC_DATA_REPORT_TYPE_CY, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_CY));
                SPUtils.put(mContext, Constant.PUBLIC_DATA_REPORT_TYPE_SG, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_SG));
                SPUtils.put(mContext, Constant.PUBLIC_DATA_REPORT_TYPE_TT, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_TT));
                SPUtils.put(mContext, Constant.APP_SHARE_PNG, jsonObject.getString(Constant.APP_SHARE_PNG));
                SPUtils.put(mContext, Constant.APP_SHARE_URL, jsonObject.getString(Constant.APP_SHARE_URL));
                // Written last, so if anything above throws, the flag stays false and the next
                // connected broadcast fetches again.
                SPUtils.put(mContext, Constant.SYNC_H5, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                // Failure only delegates to the base handler. SYNC_H5 remains false, so the
                // request is repeated on the next connected broadcast.
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

}
