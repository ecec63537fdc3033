/*
 * Lets the signed-in user view and change profile details, clear the app cache, open other
 * screens, and log out. The views are bound in initWidget, filled in by initData, and wired to
 * onClick by initListener. Taps either update the UI in place or start child activities whose
 * results come back through onActivityResult under request codes 0x1007 and 4368. A cropped avatar
 * is shown locally and uploaded as Base64 JSON, and success is announced on EventBus. Logout
 * clears the stored ticket, unbinds the push alias for the current ROM, notifies the server and
 * returns to the login screen.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.UrlUtils;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.common.popup.PhotoSelectPopup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.launcher.ui.LoginActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.FileUtil;
import com.landatro.mobilemrb.utils.GeTuiPushUtils;
import com.landatro.mobilemrb.utils.HMSUtils;
import com.landatro.mobilemrb.utils.MiPushUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.appManager.StackManager;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：个人设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarView title_bar;
    private RelativeLayout rl_userName, rl_aboutUs, rl_exit, rl_userIcon, rl_phoneNo;
    private RelativeLayout rl_clearCache;
    private TextView tv_user_name, tv_phoneNo;
    private ImageView iv_userIcon;
    private TextView tv_clearCache;
    private RelativeLayout rl_password;
    private TextView tv_aboutUs;
    private RelativeLayout rl_publicDataType;
    /**
     * Built anew on every avatar-row tap; the field holds only the most recent popup.
     */
    private PhotoSelectPopup photoSelectPopup;
    private LinearLayout ll_root_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initWindow runs before super.onCreate. initData and initListener run after it because
        // they use the view fields that initWidget assigns.
        initWindow();
        super.onCreate(savedInstanceState);
        initData();
        initListener();
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_setting;
    }

    @Override
    public void initWidget() {
        // Every click target here is also registered in initListener, and its id must match a case
        // in onClick to have any effect.
        ll_root_view = (LinearLayout) findViewById(R.id.ll_root_view);
        //rl_userIcon - 用户头像
        rl_userIcon = (RelativeLayout) findViewById(R.id.rl_userIcon);
        iv_userIcon = (ImageView) findViewById(R.id.iv_userIcon);
        rl_userName = (RelativeLayout) findViewById(R.id.rl_userName);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        rl_phoneNo = (RelativeLayout) findViewById(R.id.rl_phoneNo);
        tv_phoneNo = (TextView) findViewById(R.id.tv_phoneNo);
        rl_password = (RelativeLayout) findViewById(R.id.rl_password);
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        rl_aboutUs = (RelativeLayout) findViewById(R.id.rl_aboutUs);
        rl_exit = (RelativeLayout) findViewById(R.id.rl_exit);
        tv_aboutUs = (TextView) findViewById(R.id.tv_aboutUs);
        rl_publicDataType = (RelativeLayout) findViewById(R.id.rl_publicDataType);
        rl_clearCache = (RelativeLayout) findViewById(R.id.rl_clearCache);
        tv_clearCache = (TextView) findViewById(R.id.tv_clearCache);
    }

    /**
     * Sets up the title bar, adds an environment tag to the About label, loads the avatar (from
     * the cached file first, otherwise from the network), shows name and phone, and computes the
     * cache size.
     */
    private void initData() {

        title_bar.setTitleText(R.string.setting);
        title_bar.setBtnLeft(R.mipmap.nav_back);
        String url = UrlUtils.getServerUrl();
        // The About label keeps its layout text only when the server URL equals the first address.
        // Each other known address gets its own suffix, and any unknown address falls to the
        // default suffix.
        if (!url.equals("https://app.example/webapp")) {
            String serverUrl = UrlUtils.getServerUrl();
            switch (serverUrl) {
                case "http://192.168.2.172:8080/webapp":
                    tv_aboutUs.setText("关于我们（开发环境）");
                    break;
                case "https://apptest.example/webapp":
                    tv_aboutUs.setText("关于我们（测试环境）");
                    break;
                case "https://app-test.example/webapp":
                    tv_aboutUs.setText("关于我们（灰度环境）");
                    break;
                default:
                    tv_aboutUs.setText("关于我们（联调环境）");
                    break;
            }
        }

        // With no current user, the avatar, name and phone fields keep their layout defaults, but
        // the cache size is still computed.
        User currentUser = MainApplication.getCurrentUser();
        if (currentUser != null) {
            String headIcon = currentUser.getHeadIcon();
            String url_userIcon = UrlWrapper.getHeadIcon(headIcon, false);
            String imageName = "userIcon";
            String userId = currentUser.getUserId();
            int length = userId.length();
            // The cache file name uses at most the first six characters of the user id, so user id
            // "12345678" gives "userIcon123456.jpg" and "abc" gives "userIconabc.jpg".
            imageName = imageName + userId.substring(0, length < 6 ? length : 6) + ".jpg";
            File tempFile = new File(AppConfig.getUserIconPath(), imageName);
            // A file saved earlier under this name is decoded directly. Otherwise UserIconTask
            // fetches the avatar from the head-icon URL into the image view.
            if (tempFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                iv_userIcon.setImageBitmap(bitmap);
            } else {
                new UserIconTask(url_userIcon, iv_userIcon).execute();
            }
            tv_user_name.setText(currentUser.getLoginName());
            tv_phoneNo.setText(currentUser.getMobile());
        }
        // Also called after clearing the cache, so the label always reflects the current size.
        countCacheSize();
    }

    private void initListener() {
        title_bar.getBtnLeft().setOnClickListener(this);
        rl_userIcon.setOnClickListener(this);
        rl_userName.setOnClickListener(this);
        rl_phoneNo.setOnClickListener(this);
        rl_password.setOnClickListener(this);
        rl_publicDataType.setOnClickListener(this);
        rl_aboutUs.setOnClickListener(this);
        rl_exit.setOnClickListener(this);
        rl_clearCache.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the view id. The back button is matched by the title bar's left-button id,
        // not by a field of this class.
        switch (v.getId()) {
            case R.id.title_btn_left:
                SettingActivity.this.finish();
                break;
            case R.id.rl_userIcon:
                photoSelectPopup = new PhotoSelectPopup(SettingActivity.this);
                photoSelectPopup.show(ll_root_view);
                // Whichever menu action the popup reports (such as camera or gallery) is passed to
                // ImageCropActivity as the "ACTION" extra. The cropped result returns under
                // request code 4368.
                photoSelectPopup.setClickMenuListener(new PhotoSelectPopup.ClickMenuListener() {
                    @Override
                    public void onClickMenu(String action) {
                        Intent intent = new Intent(SettingActivity.this, ImageCropActivity.class);
                        intent.putExtra("ACTION", action);
                        startActivityForResult(intent, 4368);
                    }
                });
                break;
            case R.id.rl_password:
                Intent intentPassword = new Intent(this, AlterUserPasswordActivity.class);
                startActivity(intentPassword);
                break;
            case R.id.rl_userName:
                String username = tv_user_name.getText().toString();
                Intent intent_userName = new Intent(SettingActivity.this, AlterUsernameActivity.class);
                intent_userName.putExtra("username", username);
                // The username and phone screens share request code 0x1007; onActivityResult
                // separates them by result code instead.
                startActivityForResult(intent_userName, 0x1007);
                break;
            case R.id.rl_phoneNo:
                // Falls back to an empty string so the phone screen always receives a non-null
                // extra when no user is signed in.
                String mobile = "";
                User currentUser = MainApplication.getCurrentUser();
                if (currentUser != null) {
                    mobile = currentUser.getMobile();
                }
                Intent intent_mobile = new Intent(SettingActivity.this, AlterUserPhoneActivity.class);
                intent_mobile.putExtra("phone", mobile);
                startActivityForResult(intent_mobile, 0x1007);
                break;
            case R.id.rl_publicDataType:
                // The page URL comes from preferences and the row does nothing while it is empty.
                // urlType 14 is passed through to HtmlActivity unchanged.
                String url = (String) SPUtils.get(this, Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, "");
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(this, HtmlActivity.class);
                    intent.putExtra("urlType", 14);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                break;
            case R.id.rl_clearCache:
                // Clears the cache synchronously, then recounts so the label drops to the
                // empty-cache text when nothing remains.
                FileUtil.clearAppCache(this);
                ToastUtils.showToast("清理完成");
                countCacheSize();
                break;
            case R.id.rl_aboutUs:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.rl_exit:
                existSystem();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0x1008 means a new username and 0x2010 means a new phone number. Any other
        // result code under 0x1007 is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x1007: {
                switch (resultCode) {
                    case 0x1008: {
                        if (data != null) {
                            String new_username = data.getStringExtra("new_username");
                            tv_user_name.setText(new_username);
                            User user = MainApplication.getCurrentUser();
                            if (user != null) {
                                // Updates the in-memory user as well as persisting it, so later
                                // reads of the current user see the new name.
                                user.setLoginName(new_username);
                                MainApplication.saveUser(user);
                            }
                        }

                        break;
                    }
                    case 0x2010:
                        if (data != null) {
                            String new_user_phone = data.getStringExtra("new_user_phone");
                            // Only the label changes here; the stored user object is left as it
                            // is.
                            tv_phoneNo.setText(new_user_phone);
                        }

                        break;
                }
                break;
            }
            case 4368: {
                // 裁剪图像的结果:成功或失败
                if (resultCode == RESULT_OK) {
                    // 获得裁剪后的图片路径
                    String imageCropPath = data.getStringExtra("image-path");
                    // The upload is started before the local preview is decoded, and the preview
                    // is shown whatever the request's outcome.
                    saveUserIconToServer(imageCropPath);
                    Bitmap bitmap = BitmapFactory.decodeFile(imageCropPath);
                    iv_userIcon.setImageBitmap(bitmap);
                } else {
                    // 失败，提示
                    if (data != null) {
                        String errorMsg = data.getStringExtra("error_msg");
                        ToastUtils.showToast(errorMsg);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 保存个人图像到服务器
     *
     * @param iconPath 图片路径
     */
    private void saveUserIconToServer(String iconPath) {
        // Posts JSON with "userId" and the Base64 "headIcon". An empty path sends nothing at all.
        String userId = MainApplication.getCurrentUserId();
        String base64 = "";
        if (!TextUtils.isEmpty(iconPath)) {
            try {
                JSONObject json = new JSONObject();
                Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
                int readPictureDegree = BitmapUtil.readPictureDegree(iconPath);
                // Rotates the decoded bitmap by the angle BitmapUtil reads from the file, so the
                // upload matches the photo's recorded orientation.
                Bitmap bitmap2 = BitmapUtil.rotaingImageView(readPictureDegree, bitmap);
                byte[] bitmap2Byte = BitmapUtil.compressImage(bitmap2, 150);
                // If compression yields null, headIcon is still sent, as an empty string.
                if (bitmap2Byte != null)
                    base64 = Base64.encodeToString(bitmap2Byte, Base64.NO_WRAP);
                json.put("userId", userId);
                json.put("headIcon", base64);
                StringEntity se = new StringEntity(json.toString(), Constant.URIEncoding);
                HttpHelper.post(this, UrlWrapper.getRequestUrl("/app/user/modify_headicon", new String[]{}, new String[]{}), se, ContentType.APPLICATION_JSON.toString(), new BaseEntryResponse("utf-8") {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        // Sent only on success. Subscribers watching for message type 3 with the
                        // updateUserIcon flag can reload the avatar.
                        EventBusMessage busMessage = new EventBusMessage(3);
                        busMessage.setUpdateUserIcon(true);
                        EventBus.getDefault().post(busMessage);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 退出系统
     */
    private void existSystem() {
        // Nothing happens until the user confirms. Cancel only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("提示：").setMessage("确定退出登录？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                User currentUser = MainApplication.getCurrentUser();
                if (currentUser != null) {
                    // 清空当前用户的ticket值
                    currentUser.setTicket("");
                    MainApplication.saveUser(currentUser);
                }
                // Chooses the push service to unbind from by the detected system UI. For any other
                // value, no push unbinding happens.
                switch (MainApplication.systemUI) {
                    case "sys_miui":
                        MiPushUtils.unSetAlias(SettingActivity.this, null);
                        break;
                    case "sys_emui":
                        HMSUtils.getInstance().deleteTags(AppConfig.pushDeviceToken, "alias");
                        break;
                    case "sys_else":
                        GeTuiPushUtils.unBindAlias(SettingActivity.this, MainApplication.getCurrentUserId(), false);
                        break;
                }

                // The server is notified only when a non-empty user id is known. Logout proceeds
                // locally either way.
                if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserId())) {
                    existSystemToServer(currentUser.getUserId());
                }
                // The splash and every request read the ticket here; it is cleared once the logout
                // request (which carries it) is built.
                SPUtils.put(SettingActivity.this, "ticket", "");
                // Starts the login screen first, then finishes this activity and the MainActivity
                // held by StackManager, so back navigation cannot return to the signed-in screens.
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                startActivity(intent);
                SettingActivity.this.finish();
                StackManager.getAppManager().finishActivity(MainActivity.class);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 告诉服务器要退出登录了
     *
     * @param userId 用户id
     */
    private void existSystemToServer(String userId) {
        // Passes userId as the only query parameter to the logout path, built by UrlWrapper.
        String getAppVerUrl = UrlWrapper.getRequestUrl("/app/user/logout##1.2.8##", new String[]{"userId"}, new String[]{userId});
        // Both callbacks are empty, so the request is fire-and-forget. Neither success nor failure
        // changes the local logout.
        HttpHelper.get(getAppVerUrl, new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {

            }
        });
    }

    /**
     * 计算app缓存大小
     */
    private void countCacheSize() {
        // A positive size is shown as the raw double with an "MB" suffix, with no rounding here.
        // Zero or less shows the empty-cache text.
        double cacheSize = FileUtil.getAppCacheSize(this);
        if (cacheSize > 0) {
            tv_clearCache.setText(String.valueOf(cacheSize) + "MB");
        } else {
            tv_clearCache.setText("暂无缓存");
        }
    }
}
