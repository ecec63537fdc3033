/*
 * Lets the user recommend the app by sharing a link to a WeChat chat, WeChat Moments or QQ. The
 * share URL, banner image and QQ thumbnail URL are all read from SPUtils preferences, so they
 * reflect whatever was stored there earlier. onClick maps each button to a platform key for
 * openShareSDK, which first checks that the target app is installed. It then builds that
 * platform's message and hands it to the SDK, and the SDK client is created lazily on first use.
 */
package com.landatro.mobilemrb.others.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.TencentUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.WxUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhuxing.frame.utils.ApkUtils;
import com.zhuxing.frame.utils.ImageLoaderUtils;
import com.zhuxing.frame.utils.SPUtils;

/**
 * 描述：分享给好友
 */

public class ShareAppActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created on the first QQ share and reused for later ones in the same activity.
     */
    private Tencent mTencent;
    //微信分享
    private IWXAPI mWxapi;
    private TitleBarView title_bar;
    //app分享兜底图标
    private ImageView iv_appShare;
    private View tv_appShareWeChat;
    private View tv_appShareCircle;
    private View tv_appShareQQ;

    private String share_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        initWindow();
        super.onCreate(savedInstanceState);
        initData();
        initListener();
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_share_app;
    }

    @Override
    public void initWidget() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        iv_appShare = (ImageView) findViewById(R.id.iv_appShare);
        tv_appShareWeChat = findViewById(R.id.tv_appShareWeChat);
        tv_appShareCircle = findViewById(R.id.tv_appShareCircle);
        tv_appShareQQ = findViewById(R.id.tv_appShareQQ);
    }

    private void initData() {
        title_bar.setTitleText("推荐好友使用");
        title_bar.setBtnLeft(R.mipmap.nav_back);
        // Without a stored banner URL, the layout's own image stays. With one, Glide loads it,
        // using share_app_bg as the placeholder.
        String appSharePng = (String) SPUtils.get(MainApplication.getContext(), Constant.APP_SHARE_PNG, "");
        if (!TextUtils.isEmpty(appSharePng)) {
            ImageLoaderUtils.glide(this, appSharePng, R.mipmap.share_app_bg, iv_appShare);
        }
    }

    private void initListener() {
        tv_appShareWeChat.setOnClickListener(this);
        tv_appShareCircle.setOnClickListener(this);
        tv_appShareQQ.setOnClickListener(this);
        title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareAppActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The three keys must match the case labels in openShareSDK exactly; an unmatched key does
        // nothing there.
        switch (v.getId()) {
            case R.id.tv_appShareWeChat:  //分享到微信好友
                openShareSDK("weChat");
                break;
            case R.id.tv_appShareCircle:  //分享到微信朋友圈
                openShareSDK("weChatCircle");
                break;
            case R.id.tv_appShareQQ:  //分享到QQ好友
                openShareSDK("QQ");
                break;
        }
    }

    private void openShareSDK(String sharePlat) {
        // An empty string is used when no share URL was stored, and it is passed to the SDKs
        // as-is.
        String shareUrl = (String) SPUtils.get(MainApplication.getContext(), Constant.APP_SHARE_URL, "");
        String shareTitle = this.getResources().getString(R.string.shareAppTitle);
        switch (sharePlat) {
            case "weChat":
                // The WeChat and Moments branches are identical except for transaction and scene.
                // Any change to the message content has to be made in both.
                if (ApkUtils.isAvilible(this, "com.tencent.mm")) {
                    if (mWxapi == null) {
                        mWxapi = WxUtils.registToWx(MainApplication.getContext());
                    }
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareTitle;// 分享标题
                    msg.description = this.getResources().getString(R.string.share_content);//描述文字
                    // The bundled share_icon is compressed with 300 as the compressImage argument
                    // to form the thumbnail bytes WeChat shows.
                    msg.thumbData = BitmapUtil.compressImage(BitmapFactory.decodeResource(getResources(), R.mipmap.share_icon), 300);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // transaction字段用于唯一标识一个请求
                    req.transaction = "weixin";
                    req.message = msg;
                    // 会话（即分享给微信好友）
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    WxUtils.wxapi.sendReq(req);
                } else {
                    ToastUtils.showToast("未检测到微信");
                }

                break;

            case "weChatCircle":
                if (ApkUtils.isAvilible(this, "com.tencent.mm")) {
                    if (mWxapi == null) {
                        mWxapi = WxUtils.registToWx(MainApplication.getContext());
                    }
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareTitle;// 分享标题
                    msg.description = this.getResources().getString(R.string.share_content);//描述文字
                    msg.thumbData = BitmapUtil.compressImage(BitmapFactory.decodeResource(getResources(), R.mipmap.share_icon), 300);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // transaction字段用于唯一标识一个请求
                    req.transaction = "circle";
                    req.message = msg;
                    // 朋友圈
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    WxUtils.wxapi.sendReq(req);
                } else {
                    ToastUtils.showToast("未检测到微信");
                }

                break;
            case "QQ":
                // Checks by package name that QQ is installed before creating the Tencent
                // instance. Otherwise only a toast is shown.
                if (ApkUtils.isAvilible(this, "com.tencent.mobileqq")) {
                    if (mTencent == null) {
                        mTencent = TencentUtils.createInstance();
                    }
                    //创建QQ分享的参数
                    Bundle params = new Bundle();
                    // req_type 1 is passed as-is in the QQ share request, with link, title, image
                    // URL and summary.
                    params.putInt("req_type", 1);
                    params.putString("targetUrl", shareUrl);
                    params.putString("title", shareTitle);//标题
                    // The QQ thumbnail is a URL from preferences, not the bundled bitmap that the
                    // WeChat branches send.
                    String share_icon = (String) SPUtils.get(ShareAppActivity.this, Constant.SHARE_ICON, "");
                    params.putString("imageUrl", share_icon);
                    params.putString("summary", this.getResources().getString(R.string.share_content));
                    // Only an error produces feedback, a toast with the UiError text. Completion
                    // and cancel are silent.
                    mTencent.shareToQQ(ShareAppActivity.this, params, new IUiListener() {
                        @Override
                        public void onComplete(Object o) {

                        }

                        @Override
                        public void onError(UiError uiError) {
                            ToastUtils.showToast("Error:" + uiError.toString());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                } else {
                    ToastUtils.showToast("未检测到QQ");
                }

                break;

        }
    }

}
