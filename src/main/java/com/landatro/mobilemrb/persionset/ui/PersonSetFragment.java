/*
 * Builds the screen titled "我": a hexagon avatar, two counters for tags and archives, and a
 * settings menu built in code. In experience mode the avatar is a fixed drawable and the archive
 * count comes from the local patient database. Otherwise the avatar comes from a saved file path
 * or the user's remote icon, the archive count from cached attentions, and the tag count from a
 * server request. Clicks start other screens with request codes, and onActivityResult uses the
 * same codes to refresh the avatar, the tag count or the archive count. A newly picked avatar is
 * decoded, shown and posted as Base64, and its path is saved only after the post succeeds.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.CustomTag;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.common.popup.PhotoSelectPopup;
import com.landatro.mobilemrb.others.ui.AboutUsActivity;
import com.landatro.mobilemrb.persionset.vo.SetItem;
import com.landatro.mobilemrb.ui.MainActivity;
import com.landatro.mobilemrb.ui.UserLoginActivity;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.CacheUtils;
/**
 * @描述： "我"的主界面
 */
public class PersonSetFragment extends BaseFragment {
    private TitleBarView titleBar;
    private HexagonView hexagonView;
    /**
     * tabsLayout and docLayout each hold display_text and display_number children that
     * setDisplayItem fills, and clicking them opens the tag and archive screens.
     */
    private LinearLayout tabsLayout;
    private LinearLayout docLayout;
    private LinearLayout settingLayout;

    /**
     * A new popup is created on every avatar click, and only the latest one is kept here.
     */
    private PhotoSelectPopup photoPopup;
    private ScrollView scrollRootView;

    /**
     * Set from the statistic-tags response and null until that response arrives, so the tags click
     * checks for null or empty before passing the list on.
     */
    private ArrayList<CustomTag> customTags;
    /**
     * Attention list read from CacheUtils; outside experience mode its size is the archive count.
     */
    private ArrayList<Attention> attentions;
    //所有菜单项
    ArrayList<SetItem> setItems = new ArrayList<>();
    /**
     * Path returned by the crop screen; once the upload succeeds it is saved as userIconPath, so
     * the next initHeadIcon decodes this file instead of loading the remote icon.
     */
    private String imagePath;
    private Bitmap headBitmap;
    /**
     * Bitmap decoded from imagePath; uploadHeadIcon encodes this field, so setHeadIcon sets it
     * before starting the upload.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Host activity, read for experience mode and the patient list; set by the second constructor
     * or by onAttach, and it must be set before initData and the click handlers run.
     */
    private MainActivity mainActivity;

    /**
     * The framework needs a no-argument constructor to recreate the fragment; in that case
     * mainActivity comes from onAttach.
     */
    public PersonSetFragment() {
    }

    /**
     * Lint flags fragments with non-default constructors, so the check is suppressed here.
     */
    @SuppressLint("ValidFragment")
    public PersonSetFragment(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the layout's root element are not
        // resolved against container.
        rootView = inflater.inflate(R.layout.fragment_person_set, null);
        return rootView;
    }

    @Override
    public void initWidget(View rootView) {
        scrollRootView = (ScrollView) rootView.findViewById(R.id.sl_root_view);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        hexagonView = (HexagonView) rootView.findViewById(R.id.hexagon_view);
        tabsLayout = (LinearLayout) rootView.findViewById(R.id.person_tabs);
        docLayout = (LinearLayout) rootView.findViewById(R.id.person_doc);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.setting_layout);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The avatar is set first, then the title and menu, then the counters; setDisplayItem
        // writes into views found in initWidget, so initWidget must run before this.
        initHeadIcon();

        titleBar.setTitleText("我");
        initSetItems();

        if (mainActivity.isExperience()) {
            setDisplayItem(tabsLayout, "标签", 0);
            // Experience mode counts every patient in the local database, the tag count stays 0,
            // and no request is sent.
            int count = DbService.getInstance(context).getAllPatients().size();
            setDisplayItem(docLayout, "档案", count);
        } else {
            attentions = CacheUtils.getAttentions(context);
            // A null cache counts as 0, and the tag count shows 0 until the loadStatisticTags
            // response replaces it.
            setDisplayItem(docLayout, "档案", attentions != null ? attentions.size() : 0);
            setDisplayItem(tabsLayout, "标签", 0);
            loadStatisticTags();
        }
    }

    /**
     * Picks the avatar source: a fixed drawable with no border in experience mode, otherwise the
     * saved local file, or the current user's remote icon when no file path has been saved.
     */
    private void initHeadIcon() {
        if (mainActivity.isExperience()) {
            hexagonView.setImageResource(R.drawable.defaul_m_icon);
            hexagonView.setmBorderWidth(0);
        } else {
            hexagonView.setDisplayStyle(HexagonView.STYLE_HEAD_ICON);
            // An empty default means no avatar has been uploaded and saved yet; uploadHeadIcon
            // writes this key on success.
            String headIconPath = (String) SPUtils.get(context, "userIconPath", "");
            //创建个人头像失败，重新加载网络头像
            if (TextUtils.isEmpty(headIconPath)) {
                User user = MainApplication.getCurrentUser();
                // When there is no current user, the URL is an empty string rather than null.
                String url = user != null ? user.getHeadIcon() : "";
                loadImage(hexagonView, url, false, 1);
            } else {
                //创建个人头像成功，直接显示
                Bitmap headIcon = BitmapFactory.decodeFile(headIconPath);
                hexagonView.setImageBitmap(headIcon);
            }
        }
    }

    /**
     * Requests the user's tag statistics and stores them in customTags. With no current user id
     * nothing is sent, and the count keeps its earlier value.
     */
    private void loadStatisticTags() {
        String userId = MainApplication.getCurrentUserId();
        if (!TextUtils.isEmpty(userId)) {
            //查询用户标签统计
            String url = UrlBuilder.build("/app/tags/statistic_tags", new String[]{"userId"}, new String[]{userId});
            ApiClient.get(url, new ResponseCallback("utf-8") {
                @Override
                public void onSuccess(BaseEntry arg0) {
                    String data = arg0.getData();
                    // The data string is parsed as a JSON array of CustomTag; for example, a
                    // three-element array shows 3, and a null or empty result shows 0.
                    customTags = (ArrayList<CustomTag>) JSON.parseArray(data, CustomTag.class);
                    if (customTags != null && customTags.size() > 0) {
                        int size = customTags.size();
                        setDisplayItem(tabsLayout, "标签", size);
                    } else {
                        setDisplayItem(tabsLayout, "标签", 0);
                    }
                }
            });
        }
    }

    @Override
    public void setListener() {
        docLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the experience flag and the host's patient list; the result, under 0x1026,
                // makes the fragment re-read the cached attentions.
                Intent intent = new Intent(context, ArchivesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("experience_flag", mainActivity.isExperience());
                bundle.putSerializable("patients", (ArrayList) mainActivity.getPatients());
                intent.putExtras(bundle);
                startActivityForResult(intent, 0x1026);
            }
        });
        tabsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Experience mode never opens the tag list; otherwise at least one loaded tag is
                // required.
                if (mainActivity.isExperience()) {
                    ToastUtils.showToast(R.string.experience_str);
                } else {
                    if (customTags == null || customTags.size() == 0) {
                        ToastUtils.showToast("暂无个人标签");
                    } else {
                        Intent intent = new Intent(context, CustomTagActivity.class);
                        // The tags are passed as parcelables; the tag screen can return
                        // isUpdateData under 0x1024 to trigger a reload.
                        intent.putParcelableArrayListExtra("customTagList", customTags);
                        startActivityForResult(intent, 0x1024);
                    }
                }
            }
        });
        //点击头像事件
        hexagonView.setInterceptTouch(true);
        // Each click opens a fresh popup anchored to the scroll view, and the chosen action is
        // forwarded to the crop screen as the ACTION extra.
        hexagonView.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
            @Override
            public void onHexagonClick(View v) {
                photoPopup = new PhotoSelectPopup(activity);
                photoPopup.show(scrollRootView);
                photoPopup.setClickMenuListener(new PhotoSelectPopup.ClickMenuListener() {
                    @Override
                    public void onClickMenu(String action) {
                        Intent intent = new Intent(context, ImageCropActivity.class);
                        intent.putExtra("ACTION", action);
                        startActivityForResult(intent, 0x1110);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x1110:
                // On success the crop screen's image-path extra becomes the new avatar; on failure
                // with data its error_msg is toasted, and a cancel with no data does nothing.
                if (resultCode == activity.RESULT_OK) {
                    imagePath = data.getStringExtra("image-path");
                    setHeadIcon(imagePath);
                } else if (resultCode != activity.RESULT_OK && data != null) {
                    String errorMsg = data.getStringExtra("error_msg");
                    ToastUtils.showToast(errorMsg);
                }
                break;
            //个人资料
            case 0x1033:
                //返回头像
                if (data != null) {
                    // The cropImagePath returned by the personal info screen is decoded and shown
                    // only on screen; no upload and no preference write happen here.
                    String headIconPath = data.getStringExtra("cropImagePath");
                    Bitmap headBitmap = BitmapFactory.decodeFile(headIconPath);
                    hexagonView.setImageBitmap(headBitmap);
                }
                break;
            //标签
            case 0x1024:
                if (data != null) {
                    // Only a true isUpdateData starts a new tag request, and a missing extra
                    // counts as false.
                    boolean isUpdateData = data.getBooleanExtra("isUpdateData", false);
                    if (isUpdateData) {
                        loadStatisticTags();
                    }
                }
                break;
            //档案管理
            case 0x1026:
                // The archive count is refreshed from the cache only outside experience mode, so
                // in experience mode the database count set in initData stays.
                if (!mainActivity.isExperience()) {
                    attentions = CacheUtils.getAttentions(context);
                    setDisplayItem(docLayout, "档案", attentions != null ? attentions.size() : 0);
                }
                break;
        }
    }

    /**
     * A null path does nothing; otherwise the avatar is shown before the upload starts, so the
     * screen changes whatever the server replies.
     */
    private void setHeadIcon(String mImagePath) {
        if (mImagePath != null) {
            avatarBitmap = BitmapFactory.decodeFile(mImagePath);
            hexagonView.setImageBitmap(avatarBitmap);

            uploadHeadIcon();
        }
    }

    /**
     * 上传头像
     */
    private void uploadHeadIcon() {
        // Posts the JSON body {userId, headIcon} to modify_headicon, where headIcon is the
        // bitmap's bytes in Base64; if bitmapToBytes returns null, headIcon stays empty and the
        // request is still sent.
        String userId = MainApplication.getCurrentUserId();
        String headIcon = "";
        if (avatarBitmap != null) {
            try {
                JSONObject jsObj = new JSONObject();
                byte data[];
                data = BitmapUtil.bitmapToBytes(avatarBitmap);
                if (data != null) {
                    // NO_WRAP leaves out line breaks, so the value is one continuous Base64
                    // string.
                    headIcon = Base64.encodeToString(data, Base64.NO_WRAP);
                }

                jsObj.put("userId", userId);
                jsObj.put("headIcon", headIcon);

                // The body is encoded with PrefKeys.CHARSET and sent with the application/json
                // content type.
                StringEntity requestEntity = new StringEntity(jsObj.toString(), PrefKeys.CHARSET);
                ApiClient.post(context, UrlBuilder.build("/app/user/modify_headicon", new String[]{}, new String[]{}), requestEntity, ContentType.APPLICATION_JSON.toString(), new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry obj) {
                        // The path is stored only after the server reports success, so a failed
                        // upload leaves the earlier saved avatar path in place.
                        SPUtils.put(context, "userIconPath", imagePath);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes a menu click by its item code, and an unmatched code does nothing; only the personal
     * info screen is started for a result, under 0x1033.
     */
    void onSetItemClick(SetItem item) {
        //关于我们
        if (PrefKeys.CODE_ABOUT_US.equals(item.getCode())) {
            startActivity(new Intent(context, AboutUsActivity.class));
        } else if (PrefKeys.CODE_FEEDBACK.equals(item.getCode())) {
            startActivity(new Intent(context, FeedbackActivity.class));
        }
        //注销账号
        else if (PrefKeys.CODE_LOGOUT.equals(item.getCode())) {
            showLogoutDialog();
        }
        //我的资料
        else if (PrefKeys.CODE_MY_DATA.equals(item.getCode())) {
            Intent intent = new Intent(context, PersonInfoActivity.class);
            intent.putExtra("experience_flag", mainActivity.isExperience());
            startActivityForResult(intent, 0x1033);
        }
    }

    /**
     * Confirming opens the login screen and finishes the host activity, while cancelling only
     * closes the dialog.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(context)
                .setTitle("提示：")
                .setMessage("是否确定注销？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, UserLoginActivity.class);
                        startActivity(intent);
                        getMainActivity().finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * view must contain display_text and display_number children; the number is shown as its
     * decimal text, so 5 becomes "5".
     */
    public void setDisplayItem(View view, String name, int number) {
        TextView itemText = (TextView) view.findViewById(R.id.display_text);
        TextView itemNumber = (TextView) view.findViewById(R.id.display_number);

        itemText.setText(name);
        itemNumber.setText("" + number);
    }

    /**
     * Rebuilds the menu from the start by clearing both the list and the container first, so
     * repeated calls do not duplicate rows; rows appear in list order.
     */
    public void initSetItems() {
        setItems.clear();
        setItems.add(new SetItem(PrefKeys.CODE_MY_DATA, R.drawable.my_data, "我的资料"));
        setItems.add(new SetItem(PrefKeys.CODE_FEEDBACK, R.drawable.feedback, "意见反馈"));
        setItems.add(new SetItem(PrefKeys.CODE_ABOUT_US, R.drawable.about_us, "关于我们"));
        setItems.add(new SetItem(PrefKeys.CODE_LOGOUT, R.drawable.login_out, "注销帐号"));

        settingLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < setItems.size(); i++) {
            final SetItem item = setItems.get(i);
            // Inflated with a null parent; the row's width and height come from params when it is
            // added.
            View itemView = layoutInflater.inflate(R.layout.item_icon_text, null);

            TextView itemText = (TextView) itemView.findViewById(R.id.item_text);
            ImageView itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            itemText.setText(item.getName());
            itemIcon.setImageResource(item.getIcon());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSetItemClick(item);
                }
            });
            // Only the last row, index size-1 (3 for four items), hides its divider.
            if (i == setItems.size() - 1) {
                itemView.findViewById(R.id.divider_line).setVisibility(View.GONE);
            }
            settingLayout.addView(itemView, params);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            setMainActivity((MainActivity) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
