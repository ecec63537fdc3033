/*
 * Runs a splash screen. Once storage access is granted, it fetches a session token and a server
 * config, can show a video or image advert, and then opens a login or main screen. onCreate checks
 * storage permission and reaches syncInit either directly or through onRequestPermissionsResult.
 * syncInit chains the token request, syncH5, showAdPage and the video or image loader, and timed
 * LoadTask stages then reveal the advert, show the skip button and wait before leaving. The
 * isClicked flag is shared by the skip button, the video callbacks and the final wait, so those
 * paths navigate at most once. goToLogin asks for location permission before goToLoginOrMain picks
 * the next screen.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DictUtil;
import com.landatro.mobilemrb.utils.GaodeUtils;
import com.landatro.mobilemrb.utils.PermissionUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.ImageLoaderUtils;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash activity whose widget fields are bound in initWidget and read by the listeners and by the
 * LoadTask stages.
 */
public class WelcomActivity extends BaseActivity {
    ImageView imageView;
    FrameLayout frameLayout;
    ImageView ad_img;
    VideoView ad_videoView;
    Button button;

    /**
     * Saved login ticket read in intData; an empty value sends goToLoginOrMain to LoginActivity.
     */
    private String ticket;

    /**
     * Advert kind: 1 plays a cached video, 0 shows an image, and any other value skips the advert.
     * syncH5 sets it from the server, and syncInit sets 1 when offline with a cached video; until
     * then it holds 0.
     */
    private int ad_type;
    /**
     * Time the advert content became ready; the LOAD_AD_PAGE stage compares it with onStartTime to
     * pad the splash to 1600 ms.
     */
    private long onSuccessTime;
    /**
     * Forms part of the cached video name, advideo<value>.mov, so a new value names a new file. It
     * stays 0 until syncInit or showAdVideo assigns it.
     */
    private long dictUpdateStatus;
    /**
     * Time of the first onStart, kept across later starts because it is only written while still
     * 0.
     */
    private long onStartTime;
    private boolean isallow;
    /**
     * One-shot exit flag: compareAndSet(false, true) lets only the first of the guarded exits
     * (skip, video error, video end, token failure, download failure, end of the advert wait) call
     * goToLogin.
     */
    private AtomicBoolean isClicked = new AtomicBoolean(false);

    @Override
    protected void onBeforeSetContentLayout() {
        super.onBeforeSetContentLayout();
        // 欢迎界面是隐藏头的
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // intData writes into imageView and initListener uses button and ad_videoView, so
        // initWidget must have bound them by this point.
        intData();
        initListener();

        // From Android 6.0 storage is a runtime permission. Only write access is checked, but read
        // and write are requested together under code 8211, and that result re-enters syncInit
        // from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int externalStoragePermisson = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ArrayList<String> permissonList = new ArrayList<>();

            if (externalStoragePermisson != PackageManager.PERMISSION_GRANTED) {
                permissonList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissonList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                syncInit();
            }

            if (!permissonList.isEmpty()) {
                requestPermissions(permissonList.toArray(new String[permissonList.size()]), 8211);
            }
        } else {
            // Before 6.0 permissions are fixed at install, so a missing one can only be changed in
            // system settings, which alertSetPermission offers.
            if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                syncInit();
            } else {
                alertSetPermission();
            }
        }
    }

    /**
     * 获取页面视图
     */
    @Override
    protected int getLayoutView() {
        return R.layout.activity_welcome;
    }

    @Override
    public void initWidget() {
        ad_img = (ImageView) findViewById(R.id.ad_img);
        imageView = (ImageView) findViewById(R.id.imageView);
        ad_videoView = (VideoView) findViewById(R.id.ad_videoView);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        button = (Button) findViewById(R.id.button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 获取起始时间
        if (onStartTime <= 0) {
            onStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //广告视屏也许播放，未播放 则启动
        if (ad_type == 1 && button != null && button.getVisibility() == View.VISIBLE && ad_videoView != null && !ad_videoView.isPlaying()) {
            ad_videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //广告视屏也许播放，正在播放 则暂停
        if (ad_type == 1 && button != null && button.getVisibility() == View.VISIBLE && ad_videoView != null && ad_videoView.isPlaying()) {
            ad_videoView.pause();
        }
    }

    private void intData() {
        //加载欢迎图片
        ImageLoaderUtils.glide(this, R.mipmap.welcome_page, imageView);

        // Defaults to an empty string when no ticket has been saved.
        ticket = (String) SPUtils.get(MainApplication.getContext(), "ticket", "");
    }

    private void initListener() {
        //跳过进入下个界面
        button.setOnClickListener(view -> {
            if (isClicked.compareAndSet(false, true)) {
                goToLogin();
            }
        });

        //视屏播放出错 跳转到下个页面
        ad_videoView.setOnErrorListener((mp, what, extra) -> {
            if (isClicked.compareAndSet(false, true)) {
                goToLogin();
            }
            return true;
        });

        //视屏播放完毕 跳转到下个页面
        ad_videoView.setOnCompletionListener(mp -> {
            if (isClicked.compareAndSet(false, true)) {
                goToLogin();
            }
        });
    }


    /**
     * When offline it can only play a video downloaded earlier; with none, it queues the 700 ms
     * welcome delay and returns. In every other case control continues to the token request, whose
     * success chains syncH5 and the dictionary check, and whose failure leaves through goToLogin.
     */
    private void syncInit() {
        if (!checkNetStatus()) {
            // The stored update value picks the file, e.g. a value of 3 gives advideo3.mov inside
            // the ad video folder.
            dictUpdateStatus = CacheUtils.getDictUpdateStatus(WelcomActivity.this, DictType.AD_UPDATE_FLAGE);
            File videoFile = new File(AppConfig.getAdVideoPath() + "/advideo" + dictUpdateStatus + ".mov");
            if (videoFile.exists()) {
                //展现页面
                ad_type = 1;
                onSuccessTime = System.currentTimeMillis();

                Uri uri = Uri.parse(videoFile.getAbsolutePath());
                ad_videoView.setVideoURI(uri);
                ad_videoView.setVisibility(View.VISIBLE);
                new LoadTask("LOAD_AD_PAGE").execute();
            } else {
                delayGoLogin();
                return;
            }
        }

        HttpHelper.get(UrlWrapper.getRequestUrl("/app/token", new String[]{}, new String[]{}), new BaseEntryResponse("utf-8") {
            @Override
            public void success(BaseEntry baseEntry) {
                TokenVo tokenVo = JSON.parseObject(baseEntry.getData(), TokenVo.class);
                CacheUtils.setToken(tokenVo.getToken());

                syncH5();

                DictUtil dictUtil = DictUtil.getInstance(MainApplication.getContext());
                dictUtil.checkAndSyncDictData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                // Guarded so it does nothing if a skip or video callback has already navigated.
                if (isClicked.compareAndSet(false, true)) {
                    goToLogin();
                }
            }
        });
    }

    /**
     * Stores each server URL under its own key and reads ad_type first, so showAdPage branches on
     * the fresh value.
     */
    private void syncH5() {
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/system/get_url##1.0.0.0##", new String[]{"hospitalNo", "action", "pageVersion"},
                new String[]{"1", "get_an_url", "1.0.0"}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                String data = baseEntry.getData();
                JSONObject jsonObject = JSON.parseObject(data);
                // fastjson's getIntValue gives 0 when the key is absent, which selects the image
                // advert.
                ad_type = jsonObject.getIntValue("ad_type");
                SPUtils.put(WelcomActivity.this, Constant.ANDROID720, jsonObject.getString(Constant.ANDROID720));
                SPUtils.put(WelcomActivity.this, Constant.ANDROID1080, jsonObject.getString(Constant.ANDROID1080));
                SPUtils.put(WelcomActivity.this, Constant.LAW_CLAUSE, jsonObject.getString(Constant.LAW_CLAUSE));
                SPUtils.put(WelcomActivity.this, Constant.INSTRUCTION, jsonObject.getString(Constant.INSTRUCTION));
                SPUtils.put(WelcomActivity.this, Constant.PUSH_URL, jsonObject.getString(Constant.PUSH_URL));
                SPUtils.put(WelcomActivity.this, Constant.SHARE_PAGE, jsonObject.getString(Constant.SHARE_PAGE));
                SPUtils.put(WelcomActivity.this, Constant.RECIPE_REPORT, jsonObject.getString(Constant.RECIPE_REPORT));
                SPUtils.put(WelcomActivity.this, Constant.RECIPE_REPORT_SINAGLE, jsonObject.getString(Constant.RECIPE_REPORT_SINAGLE));
                // ANDROIDVIDEO is the download address later read by getAndCacheVideoByServer;
                // ANDROID720 above is the image address used by shwoAdImage.
                SPUtils.put(WelcomActivity.this, Constant.ANDROIDVIDEO, jsonObject.getString(Constant.ANDROIDVIDEO));
                SPUtils.put(WelcomActivity.this, Constant.HOME_SERVER, jsonObject.getString(Constant.HOME_SERVER));
                SPUtils.put(WelcomActivity.this, Constant.SHARE_ICON, jsonObject.getString(Constant.SHARE_ICON));
                SPUtils.put(WelcomActivity.this, Constant.HEALTH_RECORD, jsonObject.getString(Constant.HEALTH_RECORD));
                SPUtils.put(WelcomActivity.this, Constant.BIND_CARD, jsonObject.getString(Constant.BIND_CARD));
                SPUtils.put(WelcomActivity.this, Constant.BIND_CARD_MANAGER, jsonObject.getString(Constant.BIND_CARD_MANAGER));
                SPUtils.put(WelcomActivity.this, Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, jsonObject.getString(Constant.PUBLIC_DATA_CHOOSE_HOSPITAL));
                SPUtils.put(WelcomActivity.this, Constant.PUBLIC_DATA_REPORT_TYPE_CY, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_CY));
                SPUtils.put(WelcomActivity.this, Constant.PUBLIC_DATA_REPORT_TYPE_SG, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_SG));
                SPUtils.put(WelcomActivity.this, Constant.PUBLIC_DATA_REPORT_TYPE_TT, jsonObject.getString(Constant.PUBLIC_DATA_REPORT_TYPE_TT));
                SPUtils.put(WelcomActivity.this, Constant.APP_SHARE_PNG, jsonObject.getString(Constant.APP_SHARE_PNG));
                SPUtils.put(WelcomActivity.this, Constant.APP_SHARE_URL, jsonObject.getString(Constant.APP_SHARE_URL));

                showAdPage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                // Leaves at once, so no advert is shown after a config failure.
                goToLogin();
            }
        });
    }

    /**
     * 显示广告页
     */
    private void showAdPage() {
        if (ad_type == 1) {
            //展现一个页面
            showAdVideo();
        } else if (ad_type == 0) {
            //展现图片页
            shwoAdImage();
        } else {
            // Unknown advert kinds get the plain 700 ms welcome delay.
            delayGoLogin();
        }
    }

    /**
     * Because the file name carries the stored update value, a changed value misses the old cache
     * and leads to a fresh download.
     */
    private void showAdVideo() {
        //获取 版本号
        dictUpdateStatus = CacheUtils.getDictUpdateStatus(WelcomActivity.this, DictType.AD_UPDATE_FLAGE);
        //获取 本地缓存视屏文件
        File videoFile = new File(AppConfig.getAdVideoPath() + "/advideo" + dictUpdateStatus + ".mov");
        if (videoFile.exists()) {
            //记录页面改变时间
            onSuccessTime = System.currentTimeMillis();
            //展现页面
            Uri uri = Uri.parse(videoFile.getAbsolutePath());
            ad_videoView.setVideoURI(uri);
            ad_videoView.setVisibility(View.VISIBLE);

            new LoadTask("LOAD_AD_PAGE").execute();
        } else {
            //不存在 下载视屏到本地
            getAndCacheVideoByServer();
        }
    }

    /**
     * The folder and an empty partial file are created before downloading. The handler writes into
     * that file with append set to false, so any old content is replaced, and it is renamed to the
     * target only once the download succeeds.
     */
    private void getAndCacheVideoByServer() {
        File cacheAdPath = new File(AppConfig.getAdVideoPath());
        // Target and partial names share the update value, e.g. advideo3.mov and
        // advideo3.mov.part.
        File localVideFile = new File(cacheAdPath.getPath(), "/advideo" + dictUpdateStatus + ".mov");
        File partVideFile = new File(cacheAdPath.getPath(), "/advideo" + dictUpdateStatus + ".mov.part");

        //如果视屏文件夹不存在 新建一个
        if (!cacheAdPath.exists()) {
            cacheAdPath.mkdirs();
        }

        try {
            // If createNewFile fails, the file still does not exist, and the else branch below
            // leaves without downloading.
            if (!partVideFile.exists()) {
                partVideFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //获取远程视屏地址
        String ulr = (String) SPUtils.get(WelcomActivity.this, Constant.ANDROIDVIDEO, "");
        AsyncHttpClient httpClient = HttpHelper.getHttpClient();
        if (partVideFile.exists()) {
            httpClient.get(ulr, new FileAsyncHttpResponseHandler(partVideFile, false) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // Because the rename happens only here, showAdVideo and offline syncInit look
                    // for advideoN.mov, which this method creates only after a complete download.
                    partVideFile.renameTo(localVideFile);
                    onSuccessTime = System.currentTimeMillis();
                    //展现页面
                    Uri uri = Uri.parse(localVideFile.getAbsolutePath());
                    ad_videoView.setVideoURI(uri);
                    ad_videoView.setVisibility(View.VISIBLE);

                    new LoadTask("LOAD_AD_PAGE").execute();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Logger.w("======================广告视屏下载失败");
                    // The next launch starts the download again from a new empty partial file.
                    partVideFile.delete();
                    if (isClicked.compareAndSet(false, true)) {
                        goToLogin();
                    }
                }
            });
        } else {
            goToLogin();
        }
    }

    /**
     * 展现广告页
     */
    private void shwoAdImage() {
        // Image address saved by syncH5; without one there is nothing to show.
        String adUrl = (String) SPUtils.get(WelcomActivity.this, Constant.ANDROID720, "");
        if (!TextUtils.isEmpty(adUrl)) {
            // Appending the stored ad update value as a query, e.g. ?timestamp=5, changes the URL
            // whenever that value changes, so Glide's URL-keyed cache loads the new image instead
            // of the old one.
            long timestamp = CacheUtils.getDictUpdateStatus(this, DictType.getDictCode("ad_update_date"));
            adUrl = adUrl + "?timestamp=" + timestamp;
            ImageLoaderUtils.glide(this, adUrl, R.mipmap.welcome_page, ad_img);
            onSuccessTime = System.currentTimeMillis();

            new LoadTask("LOAD_AD_PAGE").execute();
        } else {
            goToLogin();
        }
    }

    /**
     * 启动顺序异步任务
     */
    private void delayGoLogin() {
        new LoadTask("LOAD_WELCOME_PAGE").execute();
    }

    /**
     * 异步任务 通过flags 区别执行方法
     */
    private class LoadTask extends AsyncTask {
        private String flags;

        public LoadTask(String flags) {
            this.flags = flags;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            switch (flags) {
                case "LOAD_WELCOME_PAGE":
                    SystemClock.sleep(700);
                    break;
                case "LOAD_AD_PAGE":
                    // Pads the splash so at least 1600 ms pass from onStartTime before the advert
                    // appears: content ready after 500 ms sleeps 1100 ms, and ready at 1600 ms or
                    // later means no wait.
                    long offsetTime = onSuccessTime - onStartTime;
                    if (offsetTime < 1600) {
                        SystemClock.sleep(1600 - offsetTime);
                    }
                    break;
                case "WAIT_AD_PAGE":
                    SystemClock.sleep(5000);
                    break;
                case "WAIT_VIDEO_BG":
                    SystemClock.sleep(400);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            switch (flags) {
                case "LOAD_WELCOME_PAGE":
                    goToLogin();
                    break;
                case "LOAD_AD_PAGE":
                    // Swaps the welcome picture for the advert container.
                    imageView.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);
                    // A video starts now and gets its button in WAIT_VIDEO_BG; an image gets the
                    // button at once and starts the 5000 ms countdown.
                    if (1 == ad_type) {
                        ad_videoView.start();
                        new LoadTask("WAIT_VIDEO_BG").execute();
                    } else if (ad_type == 0) {
                        button.setVisibility(View.VISIBLE);
                        new LoadTask("WAIT_AD_PAGE").execute();
                    }
                    break;
                case "WAIT_AD_PAGE":
                    // After 5000 ms the advert ends whether or not the video has finished; suspend
                    // frees the player before navigating.
                    if (ad_type == 1 && ad_videoView != null && ad_videoView.isPlaying()) {
                        ad_videoView.suspend();
                    }
                    if (isClicked.compareAndSet(false, true)) {
                        goToLogin();
                    }
                    break;
                case "WAIT_VIDEO_BG":
                    //移除黑色背景
                    ad_videoView.setBackgroundResource(android.R.color.transparent);
                    // The skip button and the 5000 ms countdown begin only now, so for a video the
                    // countdown starts 400 ms after playback.
                    button.setVisibility(View.VISIBLE);
                    new LoadTask("WAIT_AD_PAGE").execute();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the video player if it is still playing when the activity is destroyed.
        if (ad_videoView != null && ad_videoView.isPlaying()) {
            ad_videoView.suspend();
        }
    }

    /**
     * On 6.0 and later, a missing coarse or fine location permission triggers a request with code
     * 100, and routing waits for onRequestPermissionsResult. Otherwise location is initialised and
     * routing happens at once. Any exception from the checks or the location setup still routes
     * on, so the splash does not stall here.
     */
    private void goToLogin() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.lacksPermissions(this, needPermissions)) {
                ActivityCompat.requestPermissions(WelcomActivity.this, needPermissions, 100);
            } else {
                GaodeUtils.initLocation(MainApplication.getContext());
                goToLoginOrMain();
            }
        } catch (Exception e) {
            goToLoginOrMain();
        }
    }

    /**
     * Location permissions checked by goToLogin; as an instance field it is set at construction,
     * before any method runs.
     */
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private void goToLoginOrMain() {
        // With a saved ticket the two security flags pick the screen. The three conditions below
        // cover the four flag combinations exactly once; with both flags on, for example, only the
        // fingerprint branch matches, so fingerprint login wins.
        if (!TextUtils.isEmpty(ticket)) {
            boolean securityPassword = (boolean) SPUtils.get(this, "security_password", false);
            boolean securityFingerprint = (boolean) SPUtils.get(this, "security_fingerprint", false);
            // 开启了密码未开启指纹
            if (securityPassword && !securityFingerprint) {
                startActivity(new Intent(this, PasswordLoginActivity.class));
                finish();
            }
            // 开启了指纹
            if (securityFingerprint) {
                startActivity(new Intent(this, FingerprintLoginActivity.class));
                finish();
            }
            // 两个都没开
            if (!securityPassword && !securityFingerprint) {
                Intent intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }

        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 检查网络是否可用
     */
    private boolean checkNetStatus() {
        // Any non-empty network type string counts as online.
        String netStatus = NetUtils.GetNetworkType(MainApplication.getContext());
        return !TextUtils.isEmpty(netStatus);
    }

    /**
     * 动态获取权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // Only the first result, for coarse location, is checked. The app routes on either
                // way; only the location setup and a warning toast differ.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GaodeUtils.initLocation(this);
                    goToLoginOrMain();
                } else {
                    ToastUtils.showToast("位置信息未授权");
                    goToLoginOrMain();
                }
                break;
            }
            case 8211: {
                boolean isPermission = true;
                boolean granted = false;
                // granted becomes true if any permission was granted, and isPermission false if
                // any was denied. For example, read granted and write denied both runs syncInit
                // and shows the settings alert. An empty result array does neither.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isPermission = false;
                    }
                }
                // The start runs once, however many of the permissions were granted.
                if (granted) {
                    syncInit();
                }

                if (!isPermission) {
                    alertSetPermission();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void alertSetPermission() {
        // The dialog cannot be dismissed, and both buttons end the process with System.exit(0), so
        // after changing settings the user must start the app again.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("获取存储空间")
                .setMessage("我们需要获取存取空间，为你存储个人信息；否则，你将无法正常使用云病历\r\n" +
                        "设置路径：设置->应用->移睿云病历->权限")
                .setNegativeButton("取消", (dialogInterface, i) -> System.exit(0))
                .setPositiveButton("去设置", (dialogInterface, i) -> {
                    Intent localIntent = new Intent();
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // API 9 and later open the app's details page through the settings action; the
                    // older settings activity covers 8 and below, so together the two conditions
                    // cover every SDK level.
                    if (Build.VERSION.SDK_INT >= 9) {
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setData(Uri.fromParts("package", WelcomActivity.this.getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= 8) {
                        localIntent.setAction(Intent.ACTION_VIEW);
                        localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        localIntent.putExtra("com.android.settings.ApplicationPkgName", WelcomActivity.this.getPackageName());
                    }
                    startActivity(localIntent);
                    System.exit(0);
                }).show();
    }
}
