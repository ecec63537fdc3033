/*
 * Shows the about screen: the running version name, an update marker driven by a cached flag, and
 * two tappable rows. Tapping the version row fetches the latest Android version from the server
 * and compares its code with the app's own code. On a difference it stores the update flag and
 * offers a dialog that starts a download service; otherwise it shows a toast. Tapping the function
 * row opens HtmlActivity with an instruction URL kept in shared preferences. initTitleBar must run
 * first in onCreate, because the later init steps use the views it finds.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.common.Constant;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonWithRadiusView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.VersionEntity;

import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements OnClickListener {

    private TitleBarView titleBar;
    private RelativeLayout newVersionLayout;
    private RelativeLayout functionLayout;
    public TextView versionText;
    public ImageView updateIndicator;
    private LoadingDialog loadingDialog;

    private HexagonWithRadiusView hexagonView;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_personal_aboutus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTitleBar();
        initTitle();
        initVersion();
        bindClickListeners();
        setBackListener();


    }

    @Override
    public void initWidget() {

    }

    /**
     * Despite the name, this looks up every view field the screen uses, not only the title bar.
     */
    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        newVersionLayout = (RelativeLayout) findViewById(R.id.rl_new_version);
        functionLayout = (RelativeLayout) findViewById(R.id.rl_function);
        versionText = (TextView) findViewById(R.id.tv_versioncode);
        updateIndicator = (ImageView) findViewById(R.id.update_indicator);
    }

    private void initVersion() {
        // The version name gets a "V" prefix, e.g. versionName "1.0" shows "V1.0".
        versionText.setText("V" + MainApplication.versionName);
        // The flag is written by the version check in onClick, so a found update shows here only
        // the next time the screen is created. INVISIBLE keeps the marker's space in the layout.
        if (CacheUtils.isNeedUpdate(context)) {
            updateIndicator.setVisibility(View.VISIBLE);
        } else {
            updateIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private void bindClickListeners() {

        newVersionLayout.setOnClickListener(this);
        functionLayout.setOnClickListener(this);
    }

    private void initTitle() {

        titleBar.setTitleText("关于我们");
        titleBar.setBtnLeft(R.drawable.nav_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left title button also gets its own finish listener in setBackListener.
            case R.id.title_btn_left:
                finish();
                break;
            case R.id.rl_new_version:
                // The version endpoint takes no parameters, so both the name and the value arrays
                // are empty.
                ApiClient.request(UrlBuilder.build("/app/system/get_android_version", new String[0], new String[0]), new ResponseCallback("UTF-8") {
                    @Override
                    public void onStart() {
                        // A new loading dialog is created for each request and kept in the field
                        // so onFinish can dismiss it; the null check covers a finish without a
                        // start.
                        loadingDialog = LoadingDialog.create(context, "");
                        loadingDialog.show();
                    }

                    @Override
                    public void onFinish() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        super.onSuccess(baseEntry);
                        final VersionEntity versionEntity = JSON.parseObject(baseEntry.getData(), VersionEntity.class);

                        // Any server code that is not equal as a string to
                        // MainApplication.versionCode counts as an update, whether it is higher or
                        // lower. For example, with local "12", the server value "12" gives the
                        // toast, while "13" or "11" opens the dialog. A null entity or an empty
                        // code also gives the toast.
                        if (versionEntity != null && !StringUtil.isEmpty(versionEntity.getCode()) && !MainApplication.versionCode.equals(versionEntity.getCode())) {
                            CacheUtils.setIsNeedUpdate(context, true);
                            showUpdateDialog(versionEntity);
                        } else {
                            ToastUtils.showToast("当前为最新版本");
                        }
                    }
                });
                break;
            case R.id.rl_function:
                // Falls back to "" when no instruction URL was stored. The URL type is sent as the
                // int code of FUNCTION_TIPS.
                String url = (String) SPUtils.get(context, Constant.INSTRUCTION, "");
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("urlType", UrlType.FUNCTION_TIPS.getCode().intValue());
                startActivity(intent);
                break;
        }
    }

    /**
     * The dialog message appends the server's update text. "立即更新" starts UpdateVersionService with
     * the app name resource id and the download URL. "以后再说" does nothing beyond the dialog's own
     * dismissal.
     */
    private void showUpdateDialog(final VersionEntity versionEntity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("版本更新");
        builder.setIcon(R.mipmap.ic_launcher_new);
        builder.setMessage("版本更新功能展示：\n\n" + versionEntity.getUpdateMsg());
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, UpdateVersionService.class);
                intent.putExtra("titleId", R.string.app_name);
                intent.putExtra("url", versionEntity.getUrl());
                startService(intent);
            }
        });

        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * The back arrow in the title bar closes the activity.
     */
    private void setBackListener() {
        titleBar.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
