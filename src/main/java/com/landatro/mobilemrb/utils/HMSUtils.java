/*
 * Manages one shared connection to Huawei Mobile Services and uses it for push tokens and tags.
 * getInstance lazily creates the singleton, and initHMSClient then builds its HuaweiApiClient once
 * with the sign-in API and registers the singleton for connection events. initHMSClient must run
 * before connect, because connect does nothing while the client is null. When the connection
 * succeeds, onConnected requests a push token asynchronously and logs it. setTags with a Context
 * writes to the tags the push API holds, while setTags with a token and deleteTags send HTTP GET
 * requests to the app's server.
 */
package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.push.GetTagResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 华为HMS工具类
 */
public class HMSUtils implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {

    /**
     * Holds the one instance returned by getInstance; nothing here resets it to null.
     */
    private static HMSUtils hmsUtils;
    /**
     * Stays null until initHMSClient runs; the connection and tag methods check it before use.
     */
    private HuaweiApiClient client;

    private HMSUtils(){}

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static HMSUtils getInstance(){
        if (hmsUtils == null)
            hmsUtils = new HMSUtils();
        return hmsUtils;
    }

    /**
     * 初始化HMSClient
     * @param activity
     */
    public HuaweiApiClient initHMSClient(final Context activity) {

        // The client is built once. Later calls ignore the passed Context, and the singleton keeps
        // the application context of the first one. This instance is registered for connection callbacks.
        if (client == null) {
            HuaweiIdSignInOptions signInOptions = new HuaweiIdSignInOptions.Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();
            //需要绑定服务的activity
            client = new HuaweiApiClient.Builder(activity.getApplicationContext())
                    .addApi(HuaweiId.SIGN_IN_API, signInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return client;
    }

    /**
     * 连接服务
     * 可以放在Activity的onStart方法中。
     */
    public void connect() {
        // Does nothing if the client is not built yet or is already connected, so repeated calls
        // do not reconnect.
        if (client != null && !client.isConnected()) {
            client.connect();
        }
    }

    /**
     * 断开服务
     * 可以放在Activity的onStop方法中。
     * 在activity的ondestory中一定要调用。
     * // 停止服务和服务连接，
     * // 当前组件唤醒了服务，并建立了服务连接, 服务不会自动停止，需要在activity destroy前，手动停止服务和服务连接。
     */
    public void disconnect() {
        // Disconnects only a client that is built and connected.
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * 获取token
     * 异步接口，调用接口后，成功时会返回TokenResult
     */
    private void getToken() {
        // A disconnected client stops here, while a null client falls through to the log in the
        // else branch.
        if (client != null && !client.isConnected()) {
            Logger.i("华为移动服务： get token failed, HMS is disconnect.");
            return;
        }

        if (client != null) {
            // getToken returns at once; the token result arrives later in the callback, which only
            // logs it.
            PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
            tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
                @Override
                public void onResult(TokenResult result) {
                    Logger.i("华为移动服务： 异步获取Token： " + result.toString());
                }
            });
        }
        else {
            Logger.i("华为移动服务：   client is null.");
        }
    }

    /**
     * 设置标签
     * 标签未变更时不重新设置。
     */
    public void setTags(final Context activity, final String key, final String value) {
        // A built but disconnected client aborts here, and a null client skips the request without
        // writing a log.
        if (client != null && !client.isConnected()) {
            Logger.i("华为移动服务： set tags failed, HMS is disconnect.");
            return;
        }

        if (client != null) {
            // Reads the tags the push API currently reports, and the callback then decides whether
            // to write.
            PendingResult<GetTagResult> pendingResult = HuaweiPush.HuaweiPushApi.getTags(client);
            pendingResult.setResultCallback(new ResultCallback<GetTagResult>() {

                @Override
                public void onResult(GetTagResult getTagResult) {
                    Map<String, String> tagMap = getTagResult.getTags(); // 本地缓存中的标签
                    if (tagMap != null && tagMap.size() > 0) {
                        if (tagMap.containsKey(key)) {
                            String local = tagMap.get(key);
                            // A key that is already present with the same value causes no write. A
                            // different value replaces the old one and the whole map is written
                            // back, so reported {city=A} with key city and value B writes
                            // {city=B}.
                            if (local.equals(value)) {  // 标签未变更，不用动
                                Logger.i("华为移动服务： 设置标签未变更（ key = " + key + " , value = " + value + " ）");
                            } else {  // 更新标签
                                tagMap.put(key, value);
                                HuaweiPush.HuaweiPushApi.setTags(client, tagMap);
                                Logger.i("华为移动服务： 设置标签更新为（ key = " + key + " , value = " + value + " ）");
                            }
                            return;
                        } else { // 新增标签

                            // A new key is added to the reported tags, so the existing tags are
                            // kept: {city=A} plus level=2 writes {city=A, level=2}.
                            tagMap.put(key, value);
                            HuaweiPush.HuaweiPushApi.setTags(client, tagMap);
                            Logger.i("华为移动服务： 设置标签新增为（ key = " + key + " , value = " + value + " ）");
                            return;
                        }
                    } else { // 首次存储标签

                        // When no tags come back, a new map holding only this pair is written.
                        Map<String, String> localTags = new HashMap<>();
                        localTags.put(key, value);
                        HuaweiPush.HuaweiPushApi.setTags(client, localTags);
                        Logger.i("华为移动服务： 首次设置标签为（ key = " + key + " , value = " + value + " ）");
                        return;
                    }
                }
            });
        }
    }

    /**
     * 设置标签，上传到服务器
     */
    public void setTags(final String token, final String tagKey, final String tagValue) {
        // Unlike the Context overload, a null client does not stop this request; only a built but
        // disconnected client or an empty token stops it.
        if (client != null && !client.isConnected()) {
            Logger.i("华为移动服务： set tags failed, HMS is disconnect.");
            return;
        }

        if (TextUtils.isEmpty(token)) {
            return;
        }

        // Parameter names and values are paired by position in the two arrays.
        String url = UrlWrapper.getRequestUrl("/app/setHuaUserTag##1.3.2##",
                new String[]{"deviceToken", "tagKey", "tagValue"},
                new String[]{token, tagKey, tagValue});

        // Only the success callback is overridden, so a failed request is left to
        // BaseEntryResponse.
        HttpHelper.get(url, new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                super.success(baseEntry);

                Logger.i("华为移动服务： 设置标签到服务器成功（ key = " + tagKey + " , value = " + tagValue + " ）");
            }
        });
    }

    /**
     * 删除服务器上的标签
     * @param token
     * @param tagkey
     */
    public void deleteTags(final String token, final String tagkey) {
        if (client != null && !client.isConnected()) {
            Logger.i("华为移动服务： set tags failed, HMS is disconnect.");
            return;
        }

        if (TextUtils.isEmpty(token)) {
            return;
        }

        // Builds the URL the same way as setTags, but sends only the token and the key.
        String url = UrlWrapper.getRequestUrl("/app/deleteHuaUserTag##1.3.2##",
                new String[]{"deviceToken", "tagKey",},
                new String[]{token, tagkey,});

        HttpHelper.get(url, new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                super.success(baseEntry);

                Logger.i("华为移动服务： 删除标签到服务器成功（ key = " + tagkey);
            }
        });

    }

    /**
     * 查询推送状态
     * 同步接口，必须在线程中使用，不要在UI主线内
     */
    private void getState() {
        // getPushState is synchronous, so it runs on a new thread instead of the caller's; its
        // result is not used here.
        if (client != null && !client.isConnected()) {
            Logger.i("华为移动服务： get token failed, HMS is disconnect.");
            return;
        }

        if (client != null) {

            new Thread() {
                @Override
                public void run() {
                    HuaweiPush.HuaweiPushApi.getPushState(client);
                }
            }.start();
        }
    }

    /**
     * @param checked
     */
    private void setPassByMsg(boolean checked) {
        //设置是否接收透传消息的通知
        HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(client, checked);

    }

    /**
     * The client calls this after a successful connect, so a token is requested on every
     * successful connection.
     */
    @Override
    public void onConnected() {
        Logger.i("华为移动服务连接成功");
        getToken();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.i("华为移动服务连接延迟：状态码:   " + i);
    }

    /**
     * Connection failures are only logged; nothing here retries or tries to resolve them.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logger.i("华为移动服务连接失败：errorCode:  " + result.getErrorCode());
    }

    /**
     * Returns null if initHMSClient has not run yet.
     */
    public HuaweiApiClient getClient() {
        return client;
    }
}
