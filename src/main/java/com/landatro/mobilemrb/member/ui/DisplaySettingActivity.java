/*
 * Lets the user choose which home-page sections (allergy history, main illnesses, recent visits,
 * recent drugs) and which patients are shown, then saves the choice on confirm. onCreate reads an
 * experience flag from the launching intent, builds four DisplayItem rows and hands them to a
 * DisplayAdapter, which holds the switch states. In experience mode the confirm button only writes
 * the section settings into AttentionCache. Otherwise it compares the adapter's section configs
 * with AttentionCache and uploads any changes, then compares patient visibility with CacheUtils,
 * uploads those and finishes. Each stage starts only after the previous upload succeeds or has
 * nothing to send.
 */
package com.landatro.mobilemrb.member.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.landatro.jhlibrary.view.SwitchButton;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.member.adapter.DisplayAdapter;
import com.landatro.mobilemrb.member.vo.DisplayItem;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.CacheUtils;
/**
 * 自定义显示项Activity
 */
public class DisplaySettingActivity extends BaseActivity {
    // 布局填充器
    LayoutInflater inflater;

    // 显示项目列表
    ArrayList<DisplayItem> displayItems = new ArrayList<>();
    // 显示项目适配器
    DisplayAdapter adapter;
    // 项目列表
    private ListView listView;
    // 头部标题栏
    private TitleBarView titleBar;

    /**
     * Filled only in experience mode, from the "patients" extra, and then passed to the
     * two-argument DisplayAdapter constructor.
     */
    private ArrayList<Patient> patients = null;     // 我的就医人列表

    // 用于和首页的数据同步
    private Map<String, Integer> pendingSettings = new HashMap<>();
    /**
     * Along with pendingSettings (section code to isShow), this maps a patient pid to its new
     * isShow value. Both are rebuilt on each confirm and read again by the upload callbacks to
     * update the local caches.
     */
    private Map<String, Integer> pendingAttentions = new HashMap<>();

    // 判断是否体验手机用户
    private boolean experienceMode = false;


    @Override
    protected int getLayoutView() {
        return R.layout.activity_member_setting;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        // 获取体验用户跳转过来携带信息
        Bundle bundle = getIntent().getExtras();
        // Defaults to false when the extra is absent, and the serialized "patients" list is read
        // only when it is true.
        experienceMode = bundle.getBoolean("experience_flag", false);
        if (experienceMode) {
            patients = (ArrayList<Patient>) bundle.getSerializable("patients");
        }
        // Order matters: the items must exist before initAdapter hands them to the adapter, and
        // the adapter must exist before the confirm listener reads its configs.
        initDisplayItems();
        initAdapter();
        initListeners();

    }

    /**
     * 初始化控件
     */
    @Override
    public void initWidget() {
        listView = (ListView) findViewById(R.id.content_display_list);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
    }

    /**
     * 初始化显示项目
     */
    private void initDisplayItems() {
		// titleBar is assigned only in initWidget, so that must already have run when this is
		// called from onCreate.
		titleBar.setTitleText("自定义显示项");
        titleBar.setBtnLeft(R.drawable.cancle_btn);
        titleBar.setBtnRight(R.drawable.submit_btn);

        displayItems.clear();
        // Each row carries a section code, which is the key in the adapter's display configs and
        // the "code" field of the upload, plus a label, an icon and a starting value of 0.
        // Clearing first keeps exactly four rows if this runs again.
        displayItems.add(new DisplayItem("EH", "过敏史", R.drawable.allergy_history, 0));
        displayItems.add(new DisplayItem("MD", "主要疾病", R.drawable.main_illness, 0));
        displayItems.add(new DisplayItem("LV", "最近就诊", R.drawable.recent_visit, 0));
        displayItems.add(new DisplayItem("LD", "最近用药", R.drawable.recent_drug, 0));
    }


    /**
     * 初始化listView
     */
    private void initAdapter() {
        // In experience mode the adapter is given the patients passed in the intent.
        if (experienceMode) {
            adapter = new DisplayAdapter(this, patients);
        } else {
            adapter = new DisplayAdapter(this);
        }
        adapter.setItems(displayItems);
        listView.setAdapter(adapter);
    }

    /**
     * 初始化监听事件
     */
    private void initListeners() {
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without touching any cache or the server.
                finish();
            }
        });
        titleBar.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果是体验手机用户，只需要缓存就体用户自定义的显示项
                if (experienceMode) {
                    // Builds "code:value" pairs joined by commas; for example, configs {EH=1,
                    // MD=0} become "EH:1,MD:0", in the map's key order.
                    StringBuilder sBuilder = new StringBuilder();
                    Set<String> keySets = adapter.getDisplayConfigs().keySet();
                    // The cache is rewritten on every pass with the string built so far minus its
                    // trailing comma, so the final write holds every key.
                    for (String k : keySets) {
                        sBuilder.append(k + ":" + String.valueOf(adapter.getDisplayConfigs().get(k))).append(",");
                        // 缓存体验用户
                        AttentionCache.saveDisplayConfig(context, sBuilder.toString().substring(0, sBuilder.toString().length() - 1));
                    }
                    // Experience users never reach the server; the screen closes right after
                    // caching.
                    finish();
                } else {
                    // 清空列表
                    pendingSettings.clear();
                    // Clearing lets a repeated confirm tap, for instance after an upload left the
                    // screen open, start from a fresh comparison.
                    pendingAttentions.clear();

                    // 保存时将修改后的数据与首页数据同步
                    Map<String, Integer> result = adapter.getDisplayConfigs();
                    // The cached config is the home page's current state. Only keys that are
                    // missing from it, or that the check below treats as changed, are queued for
                    // upload.
                    Map<String, Integer> firstPageConfig = AttentionCache.getDisplayConfig(context);
                    // 记录下修改后与缓存中不同的结果，当上传到服务器后更新缓存中的数据
                    Set<Map.Entry<String, Integer>> mapSets = result.entrySet();
                    Iterator<Map.Entry<String, Integer>> it = mapSets.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Integer> entry = it.next();
                        if (!firstPageConfig.containsKey(entry.getKey())) {
                            pendingSettings.put(entry.getKey(), entry.getValue());
                        } else {
                            if (firstPageConfig.get(entry.getKey()) != entry.getValue()) {
                                pendingSettings.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    // With no section changes, the settings request is skipped and patient
                    // visibility is checked directly.
                    if (pendingSettings.size() > 0) {
                        uploadSettings();
                    } else {
                        // 同步个人信息
                        syncAttentions();
                    }
                }


            }
        });
    }


    // 同步就医人信息
    private void syncAttentions() {
        // Only patients present both in the cached attention list and in the adapter's member
        // configs are compared. For example, cached pid "p1" with isShow 1 against a config of 0
        // queues {p1=0}.
        Map<String, Integer> tmpMemberConfigs = adapter.getMemberConfigs();
        ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
        for (Attention attention : attentions) {
            if (tmpMemberConfigs.containsKey(attention.getPid())) {
                if (attention.getIsShow() != tmpMemberConfigs.get(attention.getPid()).intValue()) {
                    pendingAttentions.put(attention.getPid(), tmpMemberConfigs.get(attention.getPid()));
                }
            }
        }
        // If nothing changed the screen simply closes; otherwise finish happens only in the
        // upload's success callback.
        if (pendingAttentions.size() > 0) {
            uploadAttentions();
        } else {
            finish();
        }
    }


    // 将需要修改的信息上传到服务器
    private void uploadAttentions() {
        String userId = MainApplication.getCurrentUserId();
        // With no current user id nothing is sent and the screen stays open.
        if (!TextUtils.isEmpty(userId)) {
            List<String> keys = new ArrayList<String>(pendingAttentions.keySet());
            JSONArray data = new JSONArray();
            JSONObject requestJson = new JSONObject();
            try {
                for (int i = 0; i < keys.size(); i++) {
                    // Builds a body such as {"data":[{"pid":"p1","isShow":0}],"userId":"…"}.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pid", keys.get(i));
                    jsonObject.put("isShow", (int) pendingAttentions.get(keys.get(i)));
                    data.put(jsonObject);
                }
                requestJson.put("data", data);
                requestJson.put("userId", userId);
                StringEntity entity = new StringEntity(requestJson.toString(), "utf-8");
                // The cached attentions are updated only in onSuccess, so a request that never
                // succeeds leaves the local cache unchanged and the screen open.
                ApiClient.post(context,
                        UrlBuilder.build("/app/patient/show", new String[0], new String[0]),
                        entity, ContentType.APPLICATION_JSON.toString(),
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(BaseEntry baseEntry) {
                                ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
                                for (Attention attention : attentions) {
                                    if (pendingAttentions.containsKey(attention.getPid())) {
                                        attention.setIsShow(pendingAttentions.get(attention.getPid()));
                                    }
                                }
                                CacheUtils.saveAttentions(context, attentions);
                                finish();
                            }
                        });
            } catch (JSONException e1) {
                // A JSON error skips the request, leaving the caches untouched and the screen
                // open.
                e1.printStackTrace();
            }
        }
    }

    // 上传功能显示项设置结果
    private void uploadSettings() {
        String userId = MainApplication.getCurrentUserId();
        if (!TextUtils.isEmpty(userId)) {
            List<String> keys = new ArrayList<String>(pendingSettings.keySet());
            JSONArray data = new JSONArray();
            JSONObject requestJson = new JSONObject();
            try {
                for (int i = 0; i < keys.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", keys.get(i));
                    // Each changed section becomes {"code":"EH","isShow":1}, and the list is sent
                    // with the user id to the setting endpoint.
                    jsonObject.put("isShow", (int) pendingSettings.get(keys.get(i)));
                    data.put(jsonObject);
                }
                requestJson.put("data", data);
                requestJson.put("userId", userId);
                StringEntity entity = new StringEntity(requestJson.toString(), "utf-8");
                ApiClient.post(context,
                        UrlBuilder.build("/app/patient/setting", new String[0], new String[0]),
                        entity, ContentType.APPLICATION_JSON.toString(),
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(BaseEntry baseEntry) {
                                // The config stored is the data string returned by the server, not
                                // pendingSettings. Patient sync starts only after this succeeds,
                                // so patient changes are sent only after the section settings are
                                // accepted.
                                String data = baseEntry.getData();
                                AttentionCache.saveDisplayConfig(context, data);
                                // 同步个人信息
                                syncAttentions();
                            }
                        });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Returns "on" or "off" strings read from the SwitchButton with id switch_btn inside the view
     * the adapter returns, one per loop pass, and an empty list when position is 0 or less.
     */
    private ArrayList<String> getSwitchStates(int position) {
        ArrayList<String> switchStateList = new ArrayList<>();
        for (int i = 0; i < position; i++) {
            SwitchButton switchButton = (SwitchButton) ((View) listView.getAdapter().getItem(position))
                    .findViewById(R.id.switch_btn);
            boolean toggleOn = switchButton.isToggleOn();
            switchStateList.add(toggleOn ? "on" : "off");
        }

        return switchStateList;
    }


}
