package com.landatro.mobilemrb.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import com.zhuxing.frame.appManager.StackManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.utils.DictUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Base of every screen: onCreate runs onBeforeSetContentLayout(), sets the layout from
 * getLayoutView() and then runs initWidget(), before the subclass's own onCreate code.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        StackManager.getAppManager().addActivity(this);
        onBeforeSetContentLayout();
        // ui.SettingActivity, an empty screen, gives no layout.
        if (getLayoutView() != 0) {
            setContentView(getLayoutView());
        }
        initWidget();
    }

    protected abstract int getLayoutView();

    public abstract void initWidget();

    protected void onBeforeSetContentLayout() {
    }

    /** Lets the content run under a see-through status bar (the layout fills that height). */
    protected void setStateBarTranslucent() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Paints the status bar in the given colour resource. */
    protected void setStateBarTranslucent(int colorRes) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /** Status bar in the title bar's colour, keyboard hidden until a field is touched. */
    protected void initWindow() {
        setStateBarTranslucent(R.color.title_bar_bg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    protected int resolveColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    protected void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this, "");
        }
        loadingDialog.show();
    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /** Shows the head icon named headIcon (UrlWrapper.getHeadIcon), decoded at 1/sampleSize. */
    protected void loadImage(HexagonView view, String headIcon, boolean isUpdate, int sampleSize) {
        if (!TextUtils.isEmpty(headIcon)) {
            new ImageLoadTask(view, UrlWrapper.getHeadIcon(headIcon, isUpdate), sampleSize).execute();
        }
    }

    /** The screen on which checkUpdateInfo shows its dialog. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Shows fragment in containerId, under tag. type: 1 adds it to the back stack, else it just replaces. */
    protected void replaceToFragment(int containerId, Fragment fragment, int type, String tag) {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (type == 1) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    /** Fills the dictionaries, hospitals and diseases from the server. */
    protected void syncDb() {
        DictUtil.getInstance(this).checkAndSyncDictData();
    }

    /**
     * Asks the server for the current version; when it differs from this one, offers it in a
     * dialog whose "update" starts UpdateVersionService with the download url.
     */
    public void checkUpdateInfo() {
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.GET_VERSION_INFO, new String[]{"version"},
                new String[]{MainApplication.APP_VERSION_NAME}), new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                JSONObject info = TextUtils.isEmpty(baseEntry.getData()) ? null : JSON.parseObject(baseEntry.getData());
                if (info == null) {
                    return;
                }
                String version = info.getString("version");
                if (!TextUtils.isEmpty(version) && !version.equals(MainApplication.APP_VERSION_NAME)
                        && !activity.isFinishing()) {
                    showUpdateDialog(version, info.getString("updateMsg"), info.getString("url"));
                }
            }
        });
    }

    private void showUpdateDialog(String version, String updateMsg, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.update_title) + " " + version)
                .setMessage(updateMsg == null ? "" : updateMsg)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, UpdateVersionService.class);
                        intent.putExtra("titleId", R.string.app_name);
                        intent.putExtra("url", url);
                        activity.startService(intent);
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        StackManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    /**
     * Downloads the user's icon, keeps it as AppConfig.getUserIconPath()/userIcon&lt;first 6 of the
     * user id&gt;.jpg (where the screens look for it first) and shows it.
     */
    public class UserIconTask extends ImageLoadTask {

        public UserIconTask(String url, ImageView imageView) {
            super(imageView, url, 1);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = super.doInBackground(params);
            String userId = MainApplication.getCurrentUserId();
            if (bitmap != null && !TextUtils.isEmpty(userId)) {
                try {
                    File file = new File(AppConfig.getUserIconPath(),
                            "userIcon" + userId.substring(0, Math.min(6, userId.length())) + ".jpg");
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }
}
