/*
 * Runs the app's main screen: three tab pages (home, medical records, doctor bookings) in a
 * ViewPager tied to a bottom RadioGroup, a left drawer listing followed members with a settings
 * grid, and a right drawer that hosts filter fragments. onCreate registers with EventBus and
 * checks the stored ticket, and only a successful server ticket check builds the fragments,
 * adapters and listeners. The member list is fetched from the server, saved through CacheUtils,
 * and then drawn from that cache. Switching members updates MainApplication's current pid and name
 * and reloads all three pages. EventBusMessage codes from other screens trigger refreshes,
 * sharing, feedback and the forced re-login dialog.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.service.NetworkStateService;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.doctor.ui.DoctorFragment;
import com.landatro.mobilemrb.home.adapter.MemberAdapter;
import com.landatro.mobilemrb.home.ui.HomeFragment;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.launcher.adapter.MainaActivityAdapter;
import com.landatro.mobilemrb.launcher.vo.Item;
import com.landatro.mobilemrb.mr.ui.MRecordCategoryFragment;
import com.landatro.mobilemrb.mr.ui.MRecordFilterFragment;
import com.landatro.mobilemrb.mr.ui.MRecordFilterFragmentClass;
import com.landatro.mobilemrb.mr.ui.MRecordListFragment;
import com.landatro.mobilemrb.mr.ui.MRecordSideSlipCategoryFragment;
import com.landatro.mobilemrb.mr.ui.MrFragment;
import com.landatro.mobilemrb.mr.vo.FilterCondition;
import com.landatro.mobilemrb.others.adapter.MyRecyclerAdapter;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;
import com.landatro.mobilemrb.others.ui.MemberManageActivity;
import com.landatro.mobilemrb.others.ui.SecuritySettingActivity;
import com.landatro.mobilemrb.others.ui.SettingActivity;
import com.landatro.mobilemrb.others.ui.ShareAppActivity;
import com.landatro.mobilemrb.others.ui.ShareManageActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.GaodeUtils;
import com.landatro.mobilemrb.utils.GeTuiPushUtils;
import com.landatro.mobilemrb.utils.HMSUtils;
import com.landatro.mobilemrb.utils.MiPushUtils;
import com.landatro.mobilemrb.utils.TencentUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.utils.WxUtils;
import com.facebook.react.ReactRootView;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhuxing.frame.appManager.StackManager;
import com.zhuxing.frame.utils.ApkUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.utils.encrypt.DeviceUtiles;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the central click listener for the user icon, the share-app entry and the left menu
 * header, which initListener wires up.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

  private RadioGroup radioGroup;
  private RadioButton rb_home;
  private RadioButton rb_mr;
  private RadioButton rb_doctor;
  private ImageView iv_userIcon;
  private FrameLayout fl_shareApp;
  private MemberAdapter memberAdapter;

  /**
   * Static so that closeDrawerLayout can be called without an instance; every initWidget call
   * overwrites it, so it holds the drawer of the most recently created MainActivity.
   */
  private static DrawerLayout drawerLayout;
  /**
   * Inflated without a parent in initWidget. showMemberListUI adds or removes it as the list
   * footer depending on the member count, and its click opens AddMemberActivity.
   */
  private View memberFooterView;
  private RelativeLayout rl_menuLeft;
  private TextView tv_loginName;

  private MainaActivityAdapter mainaActivityAdapter; //底部主页切换适配器
  private ViewPager viewPager;
  private List<Fragment> fragmentList; //主页Fragment 数据集合
  private HomeFragment homeFragment; // 主页 Fragment
  private MrFragment mrFragment; // 病历 Fragment
  private DoctorFragment doctorFragment; // 医生 Fragment

  /**
   * Set by onNewIntent and cleared again by the next onResume.
   */
  private Intent onHomeIntent;
  /**
   * Read from the launch extras in onCreate; fragments can read or change it through
   * isFromRegist() and setFromRegist().
   */
  private boolean isFromRegist;//是否是注册成功后跳转过来

  /**
   * Stays null when the activity starts without extras, and becomes "-1" when extras exist but
   * carry no "msgType".
   */
  private String msgType;

  ProgressBar progressBar = null;


  @Override
  protected void onBeforeSetContentLayout() {
    super.onBeforeSetContentLayout();
    setStateBarTranslucent();
  }

  /**
   * setIntent is not called here, so getIntent() keeps returning the launching intent;
   * getAttentionsByServer reads its "updateAttentions" extra.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    onHomeIntent = intent;
  }

  @Override
  public void onResume() {
    // Drops any intent that onNewIntent stored before this resume.
    if (onHomeIntent != null) {
      onHomeIntent = null;
    }
    super.onResume();
  }

  /**
   * Fragments, adapters and listeners are not created here; they are built only in the
   * ticket-check success callback. With no stored ticket, none of them is set up by this class.
   */
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      isFromRegist = bundle.getBoolean("isFromRegist", false);
      // The second argument is the default, so a bundle without this key yields "-1".
      msgType = bundle.getString("msgType", "-1");
    }
    // Registration comes before checkTicket so that events posted during start-up reach
    // onEventBus; onDestroy unregisters.
    EventBus.getDefault().register(this);

    // 开启网络链接监听服务
    Intent intent = new Intent(MainActivity.this, NetworkStateService.class);
    // startService is called on every creation of this activity.
    startService(intent);

    // 判断票据,或获取票据
    checkTicket();

  }

  @Override
  protected int getLayoutView() {
    return R.layout.activity_main;
  }

  /**
   * Looks up all views, including lv_member and rv_setting, which are declared further down the
   * class. The footer is inflated with a null root, so the ListView supplies its layout params
   * when it is added.
   */
  @Override
  public void initWidget() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    viewPager = (ViewPager) findViewById(R.id.viewPager);
    radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
    rb_home = (RadioButton) findViewById(R.id.rb_home);
    rb_mr = (RadioButton) findViewById(R.id.rb_mr);
    rb_doctor = (RadioButton) findViewById(R.id.rb_doctor);
    iv_userIcon = (ImageView) findViewById(R.id.iv_userIcon);
    lv_member = (ListView) findViewById(R.id.lv_member);
    rl_menuLeft = (RelativeLayout) findViewById(R.id.rl_menuLeft);
    tv_loginName = (TextView) findViewById(R.id.tv_loginName);
    fl_shareApp = (FrameLayout) findViewById(R.id.fl_shareApp);
    memberFooterView = LayoutInflater.from(this).inflate(R.layout.view_add_member, null); // 添加成员页尾
    rv_setting = (RecyclerView) findViewById(R.id.rv_setting);
  }

  /**
   * Called only from the ticket success callback, after initFragment has filled fragmentList; the
   * adapter is built from that list, so the order of these two calls matters. The left drawer is
   * usable, but the right (END) drawer is locked closed here so it cannot be swiped open, and the
   * tab highlight and page both start at index, which is 0 at this point.
   */
  private void initData() {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    //初始化用户信息
    initUserInfo(true);
    //初始化设置的GridView
    initSettingItem();
    switchBottomTab(index);// 设置底部导航
    if (mainaActivityAdapter == null) {
      mainaActivityAdapter = new MainaActivityAdapter(getSupportFragmentManager(), fragmentList);
    }
    viewPager.setAdapter(mainaActivityAdapter);
    viewPager.setCurrentItem(index, false);
    // With three pages, a limit of 2 keeps every page created, so the fragment fields stay
    // attached while the user switches tabs.
    viewPager.setOffscreenPageLimit(2); // 底部切换界面 预加载

    if (memberAdapter == null) {
      memberAdapter = new MemberAdapter(this);
    }
    // The footer is added before setAdapter; older ListView versions accept footers only before an
    // adapter is set. Afterwards showMemberListUI either removes it or, seeing one footer already,
    // leaves it in place.
    lv_member.addFooterView(memberFooterView); //添加页尾View
    lv_member.setAdapter(memberAdapter); // 刷新成员列表
    //初始化左侧栏目信息
    showMemberListUI(); // 刷新成员列表UI
    // 1. 请求服务器端 关注成员列表
    getAttentionsByServer();
  }


  private RecyclerView rv_setting;

  /**
   * 初始化设置选项  grid
   */
  private void initSettingItem() {
    // The click handler dispatches on each item's description text, so the labels here must match
    // the case strings below exactly; the order of items only changes their grid position.
    final List<Item> dataList = new ArrayList<>();
    dataList.add(new Item(R.drawable.vector_navigation_member_manage_20, "成员管理"));
    dataList.add(new Item(R.drawable.vector_navigation_feedback_20, "意见反馈"));
    dataList.add(new Item(R.drawable.vector_navigation_share_manage_20, "分享管理"));
    dataList.add(new Item(R.drawable.vector_navigation_security_20, "账号安全"));
    dataList.add(new Item(R.drawable.vector_navigation_setting_20, "设置"));

    // Three columns, so the five items are laid out as a row of 3 followed by a row of 2.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    rv_setting.setLayoutManager(gridLayoutManager);
    final MyRecyclerAdapter myRecyclerAdapter = new MyRecyclerAdapter(this,
        R.layout.activity_setting_item, dataList);
    myRecyclerAdapter.setOnItemClickListener(new MyRecyclerAdapter.onItemClickListener() {
      @Override
      public void onItemClick(int position) {
        String settingItem = dataList.get(position).getDes();

        // 侧滑菜单切换时 切换小三角的状态
        if (mrFragment != null && mrFragment.getmRecordCategoryFragment() != null) {
          mrFragment.getmRecordCategoryFragment().setOpenFlag(false);
        }

        switch (settingItem) {
          case "成员管理":
            Intent intent_memberMamage = new Intent(MainActivity.this, MemberManageActivity.class);
            startActivity(intent_memberMamage);
            break;
          case "意见反馈":
            openFeedbackActivity();
            break;
          case "分享管理":
            Intent intent_shareManager = new Intent(MainActivity.this, ShareManageActivity.class);
            startActivity(intent_shareManager);
            break;
          case "账号安全":
            Intent intent_security = new Intent(MainActivity.this, SecuritySettingActivity.class);
            startActivity(intent_security);
            break;
          case "设置":
            Intent intent_setting = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent_setting);
            break;
        }
      }

      @Override
      public void onItemLongClick(int position) {
        // A long press only shows a toast with the item's label.
        ToastUtils.showToast("长按了：" + dataList.get(position).getDes());
      }
    });
    rv_setting.setAdapter(myRecyclerAdapter);
    rv_setting.setItemAnimator(new DefaultItemAnimator());
  }


  /**
   * 初始化用户信息
   */
  private void initUserInfo(boolean isUpdateUserIcon) {
    int maxIdLength;
    int selfLength = 6;
    User user = MainApplication.getCurrentUser();
    if (user == null || TextUtils.isEmpty(user.getUserId())) {
      return;
    }
    String userId = user.getUserId();
    // Picks the shorter of the id length and 6, so substring never runs past the end of a short
    // id.
    if (userId.length() < selfLength) {
      maxIdLength = userId.length();
    } else {
      maxIdLength = selfLength;
    }
    String iconId = userId.substring(0, maxIdLength);
    tv_loginName.setText(user.getLoginName());
    String userIconUrl = UrlWrapper.getHeadIcon(user.getHeadIcon(), false);
    String userIconName = "userIcon" + iconId + ".jpg";
    // 本地存储 用户头像路径
    File userIconFile = new File(AppConfig.getUserIconPath(), userIconName);
    if (isUpdateUserIcon) { // 如果更新用户头像标志为 true  则 下载头像并更新 ui
      new UserIconTask(userIconUrl, iv_userIcon).execute();
    } else { // 否则 从本地加载 sdcard 下的用户头像信息， 如果文件不存在 则下载
      if (!userIconFile.exists()) {
        new UserIconTask(userIconUrl, iv_userIcon).execute();
      } else {
        Bitmap userIcon = BitmapFactory.decodeFile(userIconFile.getAbsolutePath());
        iv_userIcon.setImageBitmap(userIcon);
      }
    }
  }

  /**
   * EvenBus 消息接收
   */
  @Subscribe
  public void onEventBus(EventBusMessage message) {
    String msg;
    int what = message.getWhat();
    switch (what) {
      case 0:
        // 刷新成员列表，侧边栏成员列表
        showMemberListUI();
        break;
      // Reloads the member list and, only after it arrives, makes the given pid and patient name
      // the current member.
      case 1:
        // 刷新关注列表后 切换到指定成员
        String pid = message.getPid();
        String patientName = message.getPatientName();
        getAttentionsByServer(pid, patientName);
        break;
      // Reloads the member list and also has the home page refetch the current member's
      // information.
      case 2:  // 成员管理  获取关注列表
        getAttentionsByServer();
        if (homeFragment != null) {
          homeFragment.getMemberInfoBySever(); // 刷新成员信息接口
        }
        break;
      // Passes the message's flag through, so true forces a fresh icon download and false reuses
      // the local file if it exists.
      case 3:
        boolean isUpdateUserIcon = message.isUpdateUserIcon();
        initUserInfo(isUpdateUserIcon);
        break;
      // Codes 4, 7 and 8 all reload the member list with card counts and then refresh every page.
      case 4:
        // 操作卡后 刷新成员列表
        operateCardToReFresh();
        break;
      case 5: // 刷新数据
        refreshMrAndDoctorData();
        if (homeFragment != null) {
          homeFragment.getAdPageByServer(); // 刷新广告
        }
        break;
      case 6: // 刷新小红点
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The "report_push" preference defaults to false, which shows the plain message icon;
            // true shows the icon marked as new.
            boolean isNewReport = (boolean) SPUtils
                .get(MainApplication.getContext(), "report_push", false);
            ImageButton titleBar_msg = homeFragment != null ? homeFragment.getTitleBar_msg() : null;
            if (homeFragment != null && titleBar_msg != null) {
              if (isNewReport) {
                titleBar_msg.setImageResource(R.drawable.vector_menu_message_new_24);
              } else {
                titleBar_msg.setImageResource(R.drawable.vectort_menu_message_24);
              }
            }
          }
        });
        break;
      case 7:
        operateCardToReFresh(); // 我的医疗卡界面 操作完成后 后落刷新列表
        break;
      case 8:
        operateCardToReFresh(); // 我的医疗卡 界面 绑定解绑后，后落刷新列表
        break;
      case 9:
        int rnHeight = message.getRNHeight();
        break;
      case 10:
        if (homeFragment != null) {
          homeFragment.newMedicine(); // 处方+1
        }
        break;
      case 11:
        if (homeFragment != null) {
          homeFragment.healthRecordFromH5();// 首页上传健康档案 切换选项
        }
        break;
      case 12:
        if (homeFragment != null) {
          homeFragment.bindCardFromRN(); // 绑定用户卡
        }
        break;
      case 13:
        //意见反馈界面跳转
        openFeedbackActivity();
        break;
      // The JSON payload must contain the "addShareReportParms" object and the "sharePlat" string
      // that openShareSDK reads.
      case 14:
        //打开分享界面
        String jsonData = message.getJsonData();
        openShareSDK(jsonData);
        break;

      // The message payload is used as the dialog text, not parsed as JSON.
      case 15:
        //退出登录
        msg = message.getJsonData();
        singleDeviceLogin(msg);
        break;
      case 16:
        //刷新投票 就诊记录列表投票数量用的
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mrFragment != null && mrFragment.getmRecordListFragment() != null) {
              MRecordListFragment mRecordListFragment = mrFragment.getmRecordListFragment();
              mRecordListFragment.refreshVote();

            }
          }
        });
        break;
      case 17:
        //刷新消息中心
        if (homeFragment != null) {
          homeFragment.pushToMsgList();
        }
        break;
      default:
        break;
    }
  }

  /**
   * parseShareUrl must run first because it also sets share_id, which addShareRecordToServer later
   * sends. Only "wechat", "wechatCircle", "QQ" and "mail" do anything; any other value shares
   * nothing and records nothing, and a missing sharePlat makes the string switch throw
   * NullPointerException. For each platform the share request is sent first, and the record is
   * posted right after without waiting for the share result.
   */
  private void openShareSDK(String jsonData) {
    JSONObject jsonObject = JSON.parseObject(jsonData);
    JSONObject addShareReportParms = jsonObject.getJSONObject("addShareReportParms");
    // 组装分享URL
    String shareUrl = parseShareUrl(addShareReportParms);
    // 分享平台
    String sharePlat = jsonObject.getString("sharePlat");
    String docId = addShareReportParms.getString("docId");
    switch (sharePlat) {
      case "wechat":
        // Checks whether the WeChat package is installed; when it is missing, only a toast is
        // shown and no record is posted.
        boolean isWxChatInstall = ApkUtils.isAvilible(this, "com.tencent.mm");
        if (isWxChatInstall) {
          // The registration result is kept in mWxapi, while the request itself is sent through
          // WxUtils.wxapi.
          if (mWxapi == null) {
            mWxapi = WxUtils.registToWx(MainApplication.getContext());
          }
          WXWebpageObject wxWebpage = new WXWebpageObject();
          wxWebpage.webpageUrl = shareUrl;
          WXMediaMessage msg = new WXMediaMessage(wxWebpage);

          msg.title = parseShareTitle(addShareReportParms);
          msg.description = getResources().getString(R.string.share_content);

          // The thumbnail comes from the bundled share_icon image and is compressed through
          // BitmapUtil before it is attached.
          Bitmap projectBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_icon);
          byte[] thumbData = BitmapUtil.compressImage(projectBitmap, 300);
          msg.thumbData = thumbData;
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = "weixin";
          req.message = msg;
          // WXSceneSession sends to a single chat; the wechatCircle branch below uses
          // WXSceneTimeline to post to Moments instead.
          req.scene = SendMessageToWX.Req.WXSceneSession;
          WxUtils.wxapi.sendReq(req);

          // The platform receives the URL with "&reportName=1" still appended, while the stored
          // record gets it stripped: "...&id=5&reportName=1" becomes "...&id=5".
          shareUrl = shareUrl.replace("&reportName=1", "");
          // "1" is the platform code for WeChat friends, per the list in addShareRecordToServer.
          addShareRecordToServer(shareUrl, "1", docId);

        } else {
          ToastUtils.showToast("未检测到微信");
        }
        break;
      case "wechatCircle":
        boolean isWxChatInstall1 = ApkUtils.isAvilible(this, "com.tencent.mm");
        if (isWxChatInstall1) {
          if (mWxapi == null) {
            mWxapi = WxUtils.registToWx(MainApplication.getContext());
          }
          WXWebpageObject wxWebpage = new WXWebpageObject();
          wxWebpage.webpageUrl = shareUrl;
          WXMediaMessage msg = new WXMediaMessage(wxWebpage);

          msg.title = parseShareTitle(addShareReportParms);
          msg.description = getResources().getString(R.string.share_content);

          Bitmap projectBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_icon);
          byte[] thumbData = BitmapUtil.compressImage(projectBitmap, 300);
          msg.thumbData = thumbData;
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = "circle";
          req.message = msg;
          req.scene = SendMessageToWX.Req.WXSceneTimeline;
          WxUtils.wxapi.sendReq(req);
          shareUrl = shareUrl.replace("&reportName=1", "");
          addShareRecordToServer(shareUrl, "2", docId);

        } else {
          ToastUtils.showToast("未检测到微信");
        }
        break;
      case "QQ":
        boolean isQQInstalled = ApkUtils.isAvilible(this, "com.tencent.mobileqq");
        if (isQQInstalled) {
          // The record is posted straight after shareToQQ returns, whether or not the user
          // completes the QQ share.
          shareToTencent(shareUrl, addShareReportParms);
          shareUrl = shareUrl.replace("&reportName=1", "");
          addShareRecordToServer(shareUrl, "3", docId);
        } else {
          ToastUtils.showToast("未检测到QQ");
        }
        break;
      case "mail":
        // Mail has no install check; the record with code "4" is posted as soon as the mail intent
        // has been started.
        shareToEmail(shareUrl, addShareReportParms);
        shareUrl = shareUrl.replace("&reportName=1", "");
        addShareRecordToServer(shareUrl, "4", docId);
        break;
    }
  }


  /**
   * 添加分享记录
   */
  private void addShareRecordToServer(String shareUrl, String sharePlat, String docId) {
    String uid = MainApplication.getCurrentUserId();
    String pid = MainApplication.getCurrentPid();
    String share_id = this.share_id;
    String doc_index_id = docId;
    String share_plat = sharePlat; // 1:微信好友，2：微信朋友圈，3:qq好友，4:邮件
    String share_url = shareUrl;
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("uid", uid);
    jsonObject.put("pid", pid);
    jsonObject.put("share_id", share_id);
    jsonObject.put("doc_index_id", doc_index_id);
    jsonObject.put("share_url", share_url);
    jsonObject.put("share_plat", share_plat);
    StringEntity stringEntity = null;
    // The body is encoded with Constant.URIEncoding, while the content type sent with it is
    // application/json.
    stringEntity = new StringEntity(jsonObject.toString(), Constant.URIEncoding);
    String requestBody = jsonObject.toString();
    Logger.i("=============add_share_record_request_body:" + requestBody);
    HttpHelper.post(this,
        UrlWrapper.getRequestUrl("/app/shareCtrl/add_share_record##1.0.5##", new String[]{}, new String[]{}),
        stringEntity,
        ContentType.APPLICATION_JSON.getMimeType(),
        new BaseEntryResponse("utf-8") {
          @Override
          public void success(BaseEntry baseEntry) {
            super.success(baseEntry);
          }
        });

  }


  /**
   * 本次分享的标识
   */
  private String share_id;

  /**
   * Sets share_id to the decimal string of System.currentTimeMillis(), so every share gets a new
   * id that the server record later repeats. existFlag 1 selects the picture-report URL and any
   * other value the H5 report URL; a missing existFlag makes getInteger return null and the
   * comparison throws NullPointerException while unboxing. "&reportName=1" is always appended, and
   * openShareSDK strips it again before posting the record.
   */
  private String parseShareUrl(JSONObject jsonData) {
    share_id = System.currentTimeMillis() + "";
    String shareUrl;
    if (jsonData.getInteger("existFlag") == 1) {
      shareUrl = UrlWrapper.getSinglePictureReportUrlToShare(jsonData, share_id);
    } else {
      shareUrl = UrlWrapper.getSingleH5ReportUrlToShare(jsonData, share_id);
      Logger.i("====单个处方数据分享url:" + shareUrl);
    }
    shareUrl += "&reportName=1";
    return shareUrl;
  }

  /**
   * Codes 1, 2, 4 and 7 produce the left string resource, the report kind and the right string
   * resource. Codes 5 and 6 end with a period instead of the right part, "-1" gives a fixed
   * sentence for picture reports, and "0" or any unlisted code returns an empty title. A missing
   * reportType makes the string switch throw NullPointerException.
   */
  private String parseShareTitle(JSONObject jsonObject) {
    String shareTitle = "";
    String reportType = jsonObject.getString("reportType");
    //检验reportType：1， 检查reportType：2， 体检reportType：7， 病理reportType：4，
    // 病历reportType：6， 处方reportType：5
    switch (reportType) {
      case "1":
        shareTitle =
            getResources().getString(R.string.share_title_left) + "检验" + getResources()
                .getString(R.string.share_title_right);
        break;
      case "2":
        shareTitle =
            getResources().getString(R.string.share_title_left) + "检查" + getResources()
                .getString(R.string.share_title_right);
        break;
      case "4":
        shareTitle =
            getResources().getString(R.string.share_title_left) + "病理" + getResources()
                .getString(R.string.share_title_right);
        break;
      case "5":
        shareTitle = getResources().getString(R.string.share_title_left) + "处方.";
        break;
      case "6":
        shareTitle = getResources().getString(R.string.share_title_left) + "病历.";
        break;
      case "7":
        shareTitle =
            getResources().getString(R.string.share_title_left) + "体检" + getResources()
                .getString(R.string.share_title_right);
        break;
      case "0":
        break;
      case "-1": // 图片报告
        shareTitle = "我用「云病历」分享了一张图片";
        break;
    }
    return shareTitle;
  }

  private Tencent mTencent;

  /**
   * 分享文字到QQ
   *
   * @param shareUrl 点击链接
   */
  private void shareToTencent(String shareUrl, JSONObject jsonObject) {
    if (null == mTencent) {
      mTencent = TencentUtils.createInstance();
    }
    Bundle bundle = new Bundle();
    bundle.putInt("req_type", 1);
    bundle.putString("targetUrl", shareUrl);  //必填字段
    String shareTitle = parseShareTitle(jsonObject);
    bundle.putString("title", shareTitle); // 必填字段
    String shareIcon = (String) SPUtils.get(this, Constant.SHARE_ICON, "");
    bundle.putString("imageUrl", shareIcon);
    bundle.putString("summary", getResources().getString(R.string.share_content));
    // 分享好友
    mTencent.shareToQQ(this, bundle, new IUiListener() {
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
  }

  /**
   * 邮件分享
   */
  private void shareToEmail(String shareUrl, JSONObject jsonObject) {
    String shareTitle = parseShareTitle(jsonObject);
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
    intent.putExtra(Intent.EXTRA_TEXT,
        getResources().getString(R.string.share_content) + "\r\n点击查看:  " + shareUrl);
    startActivity(intent);
  }

  private IWXAPI mWxapi;

  /**
   * 操作完成后 后落刷新会员卡
   */
  private void operateCardToReFresh() {
    final String userId = MainApplication.getCurrentUserId();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!TextUtils.isEmpty(userId)) {
          HttpHelper.get(UrlWrapper
              .getRequestUrl("/app/user/getAttentions##1.0.0.1##", new String[]
                  {"userId", "isCardCount"}, new String[]{userId, "1"}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
              String data = baseEntry.getData();
              try {
                // The reply data must be an object with a "content" array; a JSONException is only
                // logged, so the cache and the screen stay as they were.
                org.json.JSONObject jsonObject = new org.json.JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                ArrayList<Attention> attentions = (ArrayList<Attention>) JSON
                    .parseArray(jsonArray.toString(), Attention.class);
                CacheUtils.saveAttentions(MainActivity.this, attentions);

                showMemberListUI(); // 刷新成员UI列表
                refreshMrAndDoctorData(); // 刷新病历与预约
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          });
        }
      }
    });
  }


  /**
   * Converts a height in dp to pixels on the UI thread and applies it to the home page's React
   * view if that view exists. For example, 200 dp at density 3.0 gives 600 px; the float result is
   * truncated by the int cast.
   */
  private void setReactRootViewHeight(int rnHeight) {
    final int fRnHeight = rnHeight;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        float height = fRnHeight;
        int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
            getResources().getDisplayMetrics());
        if (homeFragment != null && homeFragment.getRnView() != null) {
          ReactRootView rnView = homeFragment.getRnView();
          ViewGroup.LayoutParams layoutParams = rnView.getLayoutParams();
          layoutParams.height = pxHeight;
          rnView.setLayoutParams(layoutParams);
        }
        Logger.i("ReactNativeJS+++++++++原生改变控件的高度的像素值+++++++++++++++++++++++:  " + pxHeight);
      }
    });
  }


  /**
   * 2. 获取服务器端的关注列表 保存到本地
   */
  private void getAttentionsByServer() {
    final String userId = MainApplication.getCurrentUserId();
    if (!TextUtils.isEmpty(userId)) {
      HttpHelper.get(UrlWrapper
          .getRequestUrl("/app/user/getAttentions##1.0.0.1##", new String[]
              {"userId", "isCardCount"}, new String[]{userId, "1"}), new BaseEntryResponse() {
        @Override
        public void success(final BaseEntry baseEntry) {
          String data = baseEntry.getData();
          try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            ArrayList<Attention> attentions = (ArrayList<Attention>) JSON
                .parseArray(jsonArray.toString(), Attention.class);
            CacheUtils.saveAttentions(MainActivity.this, attentions);
            showMemberListUI(); // 3. 刷新成员UI列表

            String currentMemberName = MainApplication.getCurrentMemberName();
            // 首页标题成员切换
            if (homeFragment != null && homeFragment.getTitleBar_navigation() != null) {
              homeFragment.getTitleBar_navigation().setText(currentMemberName);
            }
            // 病历标题成员切换
            if (mrFragment != null && mrFragment.getTitleBar_navigation() != null) {
              mrFragment.getTitleBar_navigation().setText(currentMemberName);
            }
            // 预约标题成员切换
            if (doctorFragment != null && doctorFragment.getTitleBar_navigation() != null) {
              doctorFragment.getTitleBar_navigation().setText(currentMemberName);
            }
            // 登录、注册后进入：成员列表到达后 按当前成员刷新各页（同切换成员）
            if (getIntent().getIntExtra("updateAttentions", 0) == 1) {
              getIntent().removeExtra("updateAttentions");
              refreshMrAndDoctorData();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * 2. 获取服务器端的关注列表 保存到本地
   */
  private void getAttentionsByServer(final String pid, final String patientName) {
    final String userId = MainApplication.getCurrentUserId();
    if (!TextUtils.isEmpty(userId)) {
      HttpHelper.get(UrlWrapper
          .getRequestUrl("/app/user/getAttentions##1.0.0.1##", new String[]
              {"userId", "isCardCount"}, new String[]{userId, "1"}), new BaseEntryResponse() {
        @Override
        public void success(final BaseEntry baseEntry) {
          String data = baseEntry.getData();
          try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            ArrayList<Attention> attentions = (ArrayList<Attention>) JSON
                .parseArray(jsonArray.toString(), Attention.class);
            CacheUtils.saveAttentions(MainActivity.this, attentions);
            showMemberListUI(); // 3. 刷新成员UI列表

            MainApplication.setCurrentPid(pid);
            MainApplication.setCurrentMemberName(patientName);
            refreshMrAndDoctorData(); // 4. 刷新数据 切换成员成功后
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }


  private ListView lv_member;


  /**
   * 显示成员列表 ui
   */
  private void showMemberListUI() {
    ArrayList<Attention> attentionList = CacheUtils.getAttentions(this);
    if (attentionList != null && attentionList.size() > AppConfig.MAX_MEMBER_COUNT) {
      lv_member.removeFooterView(memberFooterView);
    } else {
      if (lv_member.getFooterViewsCount() == 0) { //不包含FooterView才去add
        lv_member.addFooterView(memberFooterView);
      }
    }
    if (memberAdapter != null) {
      memberAdapter.setData(attentionList);
    }

  }

  /**
   * Must run once, after initData; addOnPageChangeListener and addDrawerListener add to a list, so
   * a second call would attach every listener twice.
   */
  private void initListener() {
    iv_userIcon.setOnClickListener(this);
    fl_shareApp.setOnClickListener(this);
    rl_menuLeft.setOnClickListener(this);

    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {

        // An unmatched id leaves index unchanged, so the current page is selected again.
        switch (checkedId) {
          case R.id.rb_home: // 首页
            index = 0;
            break;
          case R.id.rb_mr: // 病历
            index = 1;
            break;
          case R.id.rb_doctor: // 预约
            index = 2;
            break;
          default:
            break;
        }
        // 切换到对应界面
        viewPager.setCurrentItem(index, false);
        // 切换底部图标
        switchBottomTab(index);

        // The records tab is left as it is; switching to home or booking closes the category
        // triangle.
        if (index == 0 || index == 2) {
          // 切换页面时 关闭小三角
          setSideSlipOpenFlag();
        }
      }
    });
    // Swiping calls check() here, which fires onCheckedChanged and setCurrentItem on the page
    // already shown. Tapping a tab calls setCurrentItem, which lands back here with the button
    // already checked, and RadioGroup ignores check() on the checked id, so the round trip ends.
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        index = position;
        switchBottomTab(index);
        radioGroup.check(position == 0 ? R.id.rb_home : position == 1 ? R.id.rb_mr : R.id.rb_doctor);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    memberFooterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.closeDrawer(Gravity.START);
        // 侧滑菜单关闭 切换小三角 状态
        if (mrFragment != null && mrFragment.getmRecordCategoryFragment() != null) {
          mrFragment.getmRecordCategoryFragment().setOpenFlag(false);
        }
        Intent intent = new Intent(MainActivity.this, AddMemberActivity.class);
        startActivity(intent);
      }
    });
    // Reads through getAdapter() because, with a footer attached, the ListView wraps the adapter
    // and its positions include the footer. The footer position yields a null item, which the
    // check skips.
    lv_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Attention attention = (Attention) lv_member.getAdapter().getItem(position);
        // showFlag 1 marks the current member; tapping that member does nothing.
        if (attention != null && attention.getShowFlag() != 1) { //未选择时可进入
          drawerLayout.closeDrawer(Gravity.START);
          switchMemberByServer(attention);
          // 侧滑菜单关闭 切换小三角
          if (mrFragment != null && mrFragment.getmRecordCategoryFragment() != null) {
            mrFragment.getmRecordCategoryFragment().setOpenFlag(false);
          }
        }
      }
    });

    // Runs when either drawer closes, so closing the member drawer also re-posts the current
    // filter. For MRecordFilterFragment, the list fragment is registered and the category fragment
    // unregistered before the FilterCondition is posted; for MRecordFilterFragmentClass it is the
    // reverse. Only the fragment picked for that filter type receives the condition. A fragment is
    // registered only if it is added, so otherwise the post reaches neither fragment.
    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerClosed(View drawerView) {
        // 带筛选条件的病历
        if (currentSlideFragment instanceof MRecordFilterFragment) {
          MRecordFilterFragment mRecordFilterFragment = ((MRecordFilterFragment) currentSlideFragment)
              .addFilterCondition();
          FilterCondition filterCondition = mRecordFilterFragment.getFilterCondition();

          MRecordCategoryFragment mRecordCategoryFragment = mrFragment.getmRecordCategoryFragment();
          if (mRecordCategoryFragment != null && EventBus.getDefault()
              .isRegistered(mRecordCategoryFragment)) {
            EventBus.getDefault().unregister(mRecordCategoryFragment); //注销
          }
          MRecordListFragment mRecordListFragment = mrFragment.getmRecordListFragment();
          if (mRecordListFragment != null && mRecordListFragment.isAdded() && !EventBus
              .getDefault().isRegistered(mRecordListFragment)) {
            EventBus.getDefault().register(mRecordListFragment); //注册
          }
          EventBus.getDefault().post(filterCondition);
        } else if (currentSlideFragment instanceof MRecordFilterFragmentClass) {
          MRecordFilterFragmentClass mRecordFilterFragmentClass = ((MRecordFilterFragmentClass) currentSlideFragment)
              .addFilterCondition();
          FilterCondition filterCondition = mRecordFilterFragmentClass.getFilterCondition();
          MRecordListFragment mRecordListFragment = mrFragment.getmRecordListFragment();
          if (mRecordListFragment != null && EventBus.getDefault()
              .isRegistered(mRecordListFragment)) {
            EventBus.getDefault().unregister(mRecordListFragment); //注销
          }
          MRecordCategoryFragment mRecordCategoryFragment = mrFragment.getmRecordCategoryFragment();
          if (mRecordCategoryFragment != null && mRecordCategoryFragment.isAdded()
              && !EventBus.getDefault().isRegistered(mRecordCategoryFragment)) {
            EventBus.getDefault().register(mRecordCategoryFragment); //注册
          }
          EventBus.getDefault().post(filterCondition);
        } else if (currentSlideFragment instanceof MRecordSideSlipCategoryFragment) {
        }
      }
    });
  }

  /**
   * 用户反馈 action
   */
  private void openFeedbackActivity() {
    Application application = getApplication();
    if (application != null && application.getApplicationContext() != null) {
      FeedbackAPI.init(application, "YOUR_FEEDBACK_APP_KEY");
      String userId = MainApplication.getCurrentUserId();
      //自定义字段，JSONObject对象。
      org.json.JSONObject jsonObject = new org.json.JSONObject();// 自定义参数
      try {
        jsonObject.put("userId", userId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      FeedbackAPI.setAppExtInfo(jsonObject);
      FeedbackAPI.openFeedbackActivity();

    } else {
      ToastUtils.showToast("操作失败，请重试");
    }
  }

  /**
   * 切换成员 调用远程 接口 ，更新本地缓存
   */
  private void switchMemberByServer(final Attention attention) {
    String userId = MainApplication.getCurrentUserId();
    String pid = attention.getPid();
    HttpHelper.get(UrlWrapper.getRequestUrl("/app/user/change##1.2.0##", new String[]
        {"userId", "pid"}, new String[]{userId, pid}), new BaseEntryResponse(Constant.URIEncoding) {
      @Override
      public void success(BaseEntry baseEntry) {
        MainApplication.setCurrentPid(attention.getPid());
        MainApplication.setCurrentMemberName(attention.getName());

        //刷新列表UI
        List<Attention> attentionList = CacheUtils.getAttentions(MainActivity.this);
        for (Attention attention1 : attentionList) {
          attention1.setShowFlag(0);
        }
        attention.setShowFlag(1);
        showMemberListUI();
        refreshMrAndDoctorData();
      }
    });
  }

  /**
   * 切换成员时 刷新数据
   */
  private void refreshMrAndDoctorData() {
    if (homeFragment != null) {
      homeFragment.getHospitalServiceByServer(); // 服务列表
      homeFragment.getMemberInfoBySever();
    }
    if (mrFragment != null) {
      ImageButton titleBar_filter = mrFragment.getTitleBar_filter();
      if (titleBar_filter != null) {
        titleBar_filter.setImageResource(R.mipmap.nav_screen);
        titleBar_filter.setClickable(true);
      }

      MRecordFilterFragment mRecordFilterFragment = mrFragment.getmRecordFilterFragment();
      MRecordFilterFragmentClass mRecordFilterFragmentClass = mrFragment
          .getmRecordFilterFragmentClass();
      if (mRecordFilterFragment != null) {
        mRecordFilterFragment.clearFilterCondition();
        mRecordFilterFragment.getDiseaseListByServer();
      }
      if (mRecordFilterFragmentClass != null) {
        mRecordFilterFragmentClass.clearFilterCondition();
        mRecordFilterFragmentClass.getDiseaseListByServer();
      }
      MRecordListFragment mRecordListFragment = mrFragment.getmRecordListFragment();
      if (mRecordListFragment != null) {
        mRecordListFragment.resetVote();
        mRecordListFragment.setCurrentPage(1);
        mRecordListFragment.getClinicListByServer();
      }
      MRecordCategoryFragment mRecordCategoryFragment = mrFragment.getmRecordCategoryFragment();
      if (mRecordCategoryFragment != null) {
        mRecordCategoryFragment.setCurrentPage(1);
        mRecordCategoryFragment.getReportCategoryByServer();
      }
    }
    if (doctorFragment != null) {
      doctorFragment.setCurrentPage(1);
      doctorFragment.getDoctorListByServer();
    }
    // 延迟取消弹框
    new DiagDismissTask().execute();
  }

  // 延迟三秒销毁弹框
  private class DiagDismissTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] objects) {
      SystemClock.sleep(3000);
      return null;
    }

    @Override
    protected void onPostExecute(Object o) {
      super.onPostExecute(o);
      CustomedDialog.clearWaitInstanceDismiss();
    }
  }


  /**
   * rl_menuLeft is registered here but has no case, so clicking it only resets the category
   * triangle. The user icon closes the left drawer before opening settings.
   */
  public void onClick(View v) {
    // 侧滑菜单切换时 切换小三角的状态
    if (mrFragment != null && mrFragment.getmRecordCategoryFragment() != null) {
      mrFragment.getmRecordCategoryFragment().setOpenFlag(false);
    }
    switch (v.getId()) {
      case R.id.iv_userIcon:
        drawerLayout.closeDrawer(Gravity.START);
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        break;
      case R.id.fl_shareApp:
        Intent intent_shareApp = new Intent(this, ShareAppActivity.class);
        startActivity(intent_shareApp);
        break;

    }
  }


  /**
   * The selected tab, 0 home, 1 records, 2 booking; shared by initData, the RadioGroup listener
   * and the page listener.
   */
  private int index = 0;

  /**
   * 打开侧滑菜单
   */
  public void openDrawerLayout(int gravity) {
    if (drawerLayout != null) {
      drawerLayout.openDrawer(gravity);
    }
  }

  /**
   * Closes every open drawer of the most recently created MainActivity and does nothing before any
   * drawer exists.
   */
  public static void closeDrawerLayout() {
    if (drawerLayout != null) {
      drawerLayout.closeDrawers();
    }

  }

  /**
   * The fragment last placed in the right drawer; the drawer-closed listener branches on its type.
   */
  private Fragment currentSlideFragment;

  /**
   * 右侧侧滑栏的 切换
   */
  public void replaceSideSlipFragment(Fragment fragment) {
    if (currentSlideFragment != fragment) {
      replaceToFragment(R.id.right_layer, fragment, 2, "menu");
      currentSlideFragment = fragment;
    }
  }

  /**
   * The order of the adds sets the page positions: home 0, records 1, doctor 2, which is what the
   * tab and radio indices assume. The null checks stop a second call from adding duplicate pages.
   */
  private void initFragment() {
    if (fragmentList == null) {
      fragmentList = new ArrayList<>();
    }
    if (homeFragment == null) {
      homeFragment = HomeFragment.newInstance();
      homeFragment.setActivity(this);
      fragmentList.add(homeFragment);
    }
    if (mrFragment == null) {
      mrFragment = MrFragment.newInstance();
      mrFragment.setMainActivity(this);
      fragmentList.add(mrFragment);
    }
    if (doctorFragment == null) {
      doctorFragment = DoctorFragment.newInstance();
      doctorFragment.setMainActivity(this);
      fragmentList.add(doctorFragment);
    }
  }

  /**
   * 刷新底部Tab，并置灰所有tab，选中点击的Tab
   *
   * @param index 底部选中tab的下标
   */
  private void switchBottomTab(int index) {
    // 先将所有按钮置灰
    rb_home.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_home_normal), null, null);
    rb_mr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_mr_normal), null, null);
    rb_doctor.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_doctor_normal), null, null);
    rb_home.setTextColor(getResources().getColor(R.color.textColor_nav_tab));
    rb_mr.setTextColor(getResources().getColor(R.color.textColor_nav_tab));
    rb_doctor.setTextColor(getResources().getColor(R.color.textColor_nav_tab));
    // 再选中对应按钮
    switch (index) {
      case 0: // 首页显示
        rb_home.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_home_action), null, null);
        rb_home.setTextColor(getResources().getColor(R.color.nav_selected_color));
        break;
      case 1: // 病历显示
        rb_mr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_mr_action), null, null);
        rb_mr.setTextColor(getResources().getColor(R.color.nav_selected_color));
        break;
      case 2: // 预约显示
        rb_doctor.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.tab_doctor_action), null, null);
        rb_doctor.setTextColor(getResources().getColor(R.color.nav_selected_color));
        break;
      default:
        break;
    }
  }


  /**
   * 检查票据链接服务器获取选项信息
   */
  private boolean ticket = false;
  private CustomedDialog waitInstance;

  /**
   * An empty or missing "ticket" preference ends start-up here, so no pages, lists or listeners
   * are created.
   */
  private void checkTicket() {
    String sTicket = (String) SPUtils.get(this, "ticket", "");
    if (TextUtils.isEmpty(sTicket)) { // 票据为空 已退出
      ticket = false;
    } else {        // 已登录  校验票据
      checkTicketFromServer(sTicket);
    }
  }

  /**
   * 校验 票据 获取 网络选项配置
   */
  private void checkTicketFromServer(String sTicket) {
    final String version = MainApplication.APP_VERSION_NAME; // 应用 版本号
    final String sysVersion = Build.VERSION.RELEASE; // 手机内部版本
    String sToken = (String) SPUtils.get(MainApplication.getContext(), "appToken", "");
    final String deviceCode = sToken;
    // 省市
    String province = "";
    String city = "";
    // 经纬度
    String longitude = "";
    String latitude = "";
    String deviceModel = DeviceUtiles.getDeviceBrand() + DeviceUtiles.getDeviceModel(); // 设备品牌 + 型号
    final String deviceId = deviceCode;// 设备唯一标识
    String pushPlatType = AppConfig.pushPlatType; // 推送平台类型


    // 省市经纬度更新
    String sLocation = (String) SPUtils.get(MainActivity.this, "GaoDe_Location", "");
    if (!TextUtils.isEmpty(sLocation)) {
      JSONObject jsonObject1 = JSON.parseObject(sLocation);
      province = jsonObject1.getString("province");
      city = jsonObject1.getString("city");
      longitude = jsonObject1.getString("longitude");
      latitude = jsonObject1.getString("latitude");
    }
    // Falls back to "Android" when the brand and model together are empty.
    if (TextUtils.isEmpty(deviceModel)) {
      deviceModel = "Android";
    }

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("ticket", sTicket);           // 票据
    jsonObject.put("version", version);           // App版本号
    jsonObject.put("sysVersion", sysVersion);        // 系统版本号
    jsonObject.put("deviceCode", deviceCode);        // 应用标识
    jsonObject.put("province", province);            // 省
    jsonObject.put("city", city);                // 市
    jsonObject.put("longitude", longitude);           // 经度
    jsonObject.put("latitude", latitude);            // 纬度
    jsonObject.put("deviceModel", deviceModel);        // 设备型号
    jsonObject.put("deviceId", deviceId);          // 设备唯一标识
    jsonObject.put("pushPlatType", pushPlatType); // 推送平台类型
    jsonObject.put("pushDeviceToken", AppConfig.pushDeviceToken); //推送token


    StringEntity stringEntity = null;
    stringEntity = new StringEntity(jsonObject.toString(), Constant.URIEncoding);
    HttpHelper
        .post(this, UrlWrapper.getRequestUrl("/app/user/ticket##1.3.2##",
            new String[]{}, new String[]{}), stringEntity,
            ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse(Constant.URIEncoding) {
              @Override
              public void onStart() {
                super.onStart();
                // The loading dialog is created once and reused on later calls.
                if (waitInstance == null) {
                  waitInstance = CustomedDialog.getWaitInstance(MainActivity.this,
                      "正在加载...");
                }
                CustomedDialog.showDialog(waitInstance);
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                  final BaseEntry response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                CustomedDialog.dismissDialog(waitInstance);
                int errCode = response.getErrCode();
                // Any non-zero error code shows a dialog that cannot be cancelled; it swallows the
                // back key and only its button, which opens LoginActivity and finishes this
                // screen, closes it.
                if (errCode != 0) {
                  new AlertDialog.Builder(MainActivity.this).setCancelable(false)
                      .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                          return keyCode == KeyEvent.KEYCODE_BACK
                              && event.getRepeatCount() == 0;
                        }
                      }).setMessage("登录已失效，请重新登录").setPositiveButton(
                      R.string.dialog_positive_txt,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                          startActivity(intent);
                          finish();
                        }
                      }).show();
                } else {
                  ticket = true;
                  String data = response.getData();

                  //更新用户信息并，更新本地数据
                  User user = JSON.parseObject(data, User.class);
                  if (user != null) {
                    // The ticket returned by the server replaces the stored one, so the next start
                    // sends the renewed ticket.
                    SPUtils.put(MainActivity.this, "ticket",
                        user.getTicket()); //储存ticket 【避免Ticket 过期】
                  }
                  MainApplication.saveUser(user); // 全局保存用户信息
                  //跳转到首页
                  initFragment(); // 初始化 所有Fragment
                  initData();
                  initListener();
                  setActivity(MainActivity.this);
                  checkUpdateInfo();

                  String currentUserId = MainApplication.getCurrentUserId();
                  //将userId 设置为推送的别名
                  switch (AppConfig.pushPlatType) {
                    case "2":
                      GeTuiPushUtils.bindAlias(MainActivity.this, currentUserId);
                      break;
                    case "3":
                      MiPushUtils.setAlias(MainActivity.this, currentUserId, null);
                      break;

                    case "4":
                      HMSUtils.getInstance()
                          .setTags(AppConfig.pushDeviceToken, "alias", MainApplication.getCurrentUserId());
                      break;
                    default:
                      break;
                  }
                }
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                  String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                // On failure the dialog is only dismissed, so the pages are not created and the
                // screen stays empty.
                CustomedDialog.dismissDialog(waitInstance);
              }
            });
  }

  /**
   * 更新包下载进度，progress
   */
  private int progress;
  private static final int DOWNLOAD_FAILED = 3;
  private static final int DOWNLOADED = 2;
  private static final int DOWNLOADING = 1;
  private File updateDir;
  private File updateFile;


  /**
   * 登录到另一个设备时的提示对话框
   */
  AlertDialog singleDeviceDialog;
  private Activity currentActivity;

  /**
   * Shows the dialog over MainApplication.currentActivity, the screen in front, rather than over
   * this activity. When the front screen has changed since the last call, the old dialog is
   * dismissed and rebuilt for the new one. Otherwise the existing dialog is reused with the
   * message it was built with, so repeated events never stack dialogs. The button opens
   * LoginActivity and finishes every other activity on the stack.
   */
  private void singleDeviceLogin(String errMsg) {

    // 1. 当前 Activity 变化时 销毁旧的对话框
    Activity nowActivity = MainApplication.currentActivity;
    if (currentActivity != nowActivity) {
      currentActivity = nowActivity;
      if (singleDeviceDialog != null) {
        singleDeviceDialog.dismiss();
        singleDeviceDialog = null;
      }
    }
    // 2. 显示对话框
    if (singleDeviceDialog == null) {
      singleDeviceDialog = new AlertDialog.Builder(currentActivity).setCancelable(false)
          .setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
            }
          }).setMessage(errMsg)
          .setPositiveButton(R.string.dialog_positive_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              //销毁所有页面，重新登录
              Activity currentActivity1 = StackManager.getAppManager().currentActivity();
              Intent intent1 = new Intent(currentActivity1, LoginActivity.class);
              startActivity(intent1);
              StackManager.getAppManager()
                  .finishAllActivityExcept(LoginActivity.class.getName());
            }
          }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              // Clears the field on every dismissal, including the one in step 1, so the next call
              // builds a fresh dialog.
              if (singleDeviceDialog != null) {
                singleDeviceDialog = null;
              }
            }
          }).create();
    }
    if (!singleDeviceDialog.isShowing()) {
      singleDeviceDialog.show();
    }
  }


  /**
   * 切换底部Tab栏时，将mRecordCategoryFragment的小三角图标置为关闭
   */
  private void setSideSlipOpenFlag() {
    if (mrFragment != null) {
      MRecordCategoryFragment mRecordCategoryFragment = mrFragment.getmRecordCategoryFragment();
      if (mRecordCategoryFragment != null) {
        mRecordCategoryFragment.setOpenFlag(false);
      }
    }
  }

  /**
   * 按两次退出键退出应用
   */
  private long exitTime = 0; // 当前时间

  /**
   * Handles only the back key's down event. Open drawers are closed first, and otherwise a press
   * more than 3000 ms after the last recorded one shows a hint and records the time. Example: a
   * press at 10000 ms toasts, one at 12000 ms (2000 ms later) exits, and one at 14000 ms (4000 ms
   * later) toasts again. Since exitTime starts at 0, the first press always toasts. Exiting signs
   * off analytics, releases location, finishes and kills the process.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {// 只拦截返回键
      // 侧滑栏开关
      if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout
          .isDrawerOpen(Gravity.END)) {
        drawerLayout.closeDrawers();
      }
      // 判断是否在3秒内双击退出键
      else if ((System.currentTimeMillis() - exitTime) > 3000) {
        ToastUtils.showToast(getString(R.string.exit_once_more));
        exitTime = System.currentTimeMillis(); // 记录当前时间
      } else {
        UmengAnalyticsUtils.onKillProcess(this);
        UmengAnalyticsUtils.onProfileSignOff(); // 友盟数据统计：友盟账号清除

        // 释放 定位资源 （回收 定位资源）
        GaodeUtils.destroyLocation();
        finish();
        System.exit(0);
      }
      // The back key is consumed in all three branches, so the default back handling never runs.
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  /**
   * Returns the static drawer, which belongs to the most recently created MainActivity.
   */
  public DrawerLayout getDrawerLayout() {
    return drawerLayout;
  }

  public MrFragment getMrFragment() {
    return mrFragment;
  }

  public DoctorFragment getDoctorFragment() {
    return doctorFragment;
  }

  public boolean isFromRegist() {
    return isFromRegist;
  }

  public void setFromRegist(boolean fromRegist) {
    isFromRegist = fromRegist;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    EventBus.getDefault().unregister(this);
  }

  public String getMsgType() {
    return msgType;
  }
}
