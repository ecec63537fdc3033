/*
 * Shows the user's messages, filtered by a chosen followed person, and lets the user open, mark,
 * delete or clear them. In normal mode loadMessages fetches one page at a time into messagesByPid,
 * where an empty pid is stored under "all". refreshMessageList then rebuilds the shown rows from
 * that cache, putting a local welcome entry first when it is enabled. Pull-from-start reloads page
 * one, and pull-from-end fetches the next page; the list mode is switched by comparing the current
 * page with the server's page count. In experience mode paging is off, and the title popup lists
 * locally stored patients without loading messages. The selected position, current page and last
 * refresh time are static, so later instances of the fragment keep them.
 */
package com.landatro.mobilemrb.message.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.common.view.refresh.LoadingLayoutProxy;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.Message;
import com.landatro.mobilemrb.common.vo.MessageInfo;
import com.landatro.mobilemrb.medical.popup.AttentionPopup;
import com.landatro.mobilemrb.medical.popup.PatientPopup;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.message.adapter.MessageAdapter;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.ui.MainActivity;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.landatro.mobilemrb.utils.CacheUtils;
/**
 * 消息
 */
public class MedicalMessageFragment extends BaseFragment {
    /**
     * Root layout that the long-press menu popup is centred on.
     */
    private LinearLayout rootLayout;
    private TitleBarView titleBar;
    private PullToRefreshListView messageListView;
    private RelativeLayout noMessageLayout;
    /**
     * Adapter whose data refreshMessageList replaces on every rebuild.
     */
    MessageAdapter messageAdapter;
    /**
     * Rows currently shown. Every refresh clears this list and rebuilds it from messagesByPid,
     * with the welcome entry first when it is shown.
     */
    private List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
    /**
     * Followed people listed in the filter popup. Index 0 is the "全部" entry with an empty pid,
     * inserted in initData, so popup positions index this list directly.
     */
    private ArrayList<Attention> attentions = new ArrayList<Attention>();
    /**
     * Patients for the experience-mode popup, built only by loadPatients. Index 0 is again a "全部"
     * entry with an empty pid.
     */
    private ArrayList<Patient> patients;
    /**
     * Fetched messages per filter, keyed by pid, with an empty pid stored as "all". Each loaded
     * page is appended to its list. Pull-from-start clears the list first, and a new selection
     * removes the whole entry before loading.
     */
    private HashMap<String, List<MessageInfo>> messagesByPid = new HashMap<String, List<MessageInfo>>();
    private PatientPopup patientPopup;
    private AttentionPopup attentionPopup;
    /**
     * Last parsed server page. Its page count decides whether pull-from-end loading stays enabled.
     */
    private Message message;
    private String userId;
    /**
     * Index of the current filter in attentions, or in patients in experience mode. Because it is
     * static it outlives this instance, so initData clamps it to the list size.
     */
    private static int selectedPosition = 0;
    /**
     * Last page requested. It is reset to 1 by pull-from-start and by a new filter, incremented by
     * pull-from-end, and stepped back when a load fails.
     */
    private static int currentPage = 1;
    /**
     * Time of the last pull-from-start, shown in the header's last-updated label.
     */
    private static String lastRefreshTime = "";
    /**
     * Header proxy stored by setupRefreshLabels so that onRefresh can update the last-updated
     * label.
     */
    private LoadingLayoutProxy headerLoadingLayout;
    private MainActivity mainActivity;
    /**
     * Title arrow icons loaded in creatView. The down arrow shows while the filter popup is closed
     * and the up arrow while it is open.
     */
    private Drawable downArrow;
    private Drawable upArrow;
    /**
     * Copied from MainActivity in initData. When true, paging is disabled and the confirmed clear
     * does nothing.
     */
    private boolean isExperienceMode = false;


    /**
     * Takes the activity directly. When the fragment is built through the no-argument constructor
     * instead, onAttach supplies mainActivity.
     */
    @SuppressLint("ValidFragment")
    public MedicalMessageFragment(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MedicalMessageFragment() {
    }


    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // The arrow drawables are loaded here because setTitleText and the arrow helpers read
        // their intrinsic sizes, so this must run before any title is set.
        rootView = inflater.inflate(R.layout.fragment_message, null);
        downArrow = getResources().getDrawable(R.drawable.down_arrow);
        upArrow = getResources().getDrawable(R.drawable.nav_arrow_up);
        return rootView;
    }

    /**
     * Looks up the views that initData and the listeners use.
     */
    @Override
    public void initWidget(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
        titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
        messageListView = (PullToRefreshListView) view.findViewById(R.id.message_list);
        noMessageLayout = (RelativeLayout) view.findViewById(R.id.rl_no_msg);
    }

    /**
     * Sets up the list for either experience mode or normal mode, and in normal mode starts the
     * first load.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        messageAdapter = new MessageAdapter(context);
        messageListView.setAdapter(messageAdapter);
        initRightButton();
        isExperienceMode = mainActivity.isExperience();
        if (isExperienceMode) {
            // No pulling in either direction in experience mode, so onRefresh never runs there and
            // the header proxy is never needed.
            messageListView.setMode(PullToRefreshBase.Mode.DISABLED);
            addWelcomeMessage();
            loadPatients();
            setTitleText(titleBar.getCenterTitle(), "全部");
            // The list shows only the welcome entry added just above.
            messageAdapter.setData(messageInfos);
        } else {
            messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // Only normal mode sets up the header and footer labels, which is where
            // headerLoadingLayout is assigned.
            setupRefreshLabels();
            //填充本地数据
            ArrayList<Attention> attentionsList = CacheUtils.getAttentions(context);
            attentions.clear();
            attentions.addAll(attentionsList);
            userId = MainApplication.getCurrentUserId();
            // The preference defaults to true, so the welcome row shows until it is deleted from
            // the menu or the "全部" list is cleared.
            boolean isShowMsgModel = (boolean) SPUtils.get(context, "isShowMsgModel", true);
            if (isShowMsgModel) {
                addWelcomeMessage();
            }
            // Runs after the cached list has been copied, so every cached entry shifts up by one
            // index behind "全部".
            addAllAttention();
            // The static index may point past a shorter list from an earlier instance. The list
            // always holds at least the "全部" entry, so falling back to 0 is valid.
            if (selectedPosition >= attentions.size()) {
                selectedPosition = 0;
            }
            setTitleText(titleBar.getCenterTitle(), attentions.get(selectedPosition).getDisplayName());
            // The first request always uses the empty pid, so its results are stored under "all",
            // whatever the title shows.
            String pid = "";
            loadMessages(pid, currentPage);
        }
    }


    private void initRightButton() {
        titleBar.setBtnRight(R.drawable.button_msg_delete);
    }

    /**
     * Prepends the "全部" filter, whose empty pid makes requests and cache lookups cover all
     * followed people.
     */
    private void addAllAttention() {
        Attention extraAttion = new Attention();
        extraAttion.setPid("");
        extraAttion.setName("全部");
        attentions.add(0, extraAttion);
    }

    /**
     * 添加关注对象
     */
    private void loadPatients() {
        // Replaces any earlier list, so repeated calls do not duplicate patients.
        patients = new ArrayList<Patient>();
        Patient patient = new Patient();
        patient.setPid("");
        patient.setName("全部");
        patients.add(0, patient);

        //加载本地患者数据
        List<Patient> localPatients = DbService.getInstance(context).getAllPatients();
        if (localPatients != null && !localPatients.isEmpty()) {
            for (Patient pt : localPatients) {
                patients.add(pt);
            }
        }
    }

    /**
     * Clears the shown rows first, so the welcome entry always ends up as the first row. Its
     * msgType of 0 is what the click and menu handlers use to recognise it.
     */
    private void addWelcomeMessage() {
        messageInfos.clear();
        String date = DateUtils.getDate();
        MessageInfo messageModel = new MessageInfo("欢迎使用移睿云病历", date,
                0);
        messageInfos.add(messageModel);
    }

    /**
     * Requests one page for pid, where "" means all. On success the page is appended to that pid's
     * cache and the list is rebuilt; on failure only the paging state and the refresh indicator
     * change.
     */
    private void loadMessages(final String pid, final int currentPage) {
        ApiClient.request(
                UrlBuilder.build("/app/message/p_list", new String[]{"userId", "pid", "currentPage"},
                        new String[]{userId, pid, String.valueOf(currentPage)}),
                new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        // Kept in a field because refreshMessageList reads its page count.
                        message = JSON.parseObject(data, Message.class);
                        List<MessageInfo> messageInfoSet = messagesByPid.get(TextUtils.isEmpty(pid) ? "all" : pid);
                        if (messageInfoSet == null) {
                            messageInfoSet = new ArrayList<MessageInfo>();
                        }
                        // Pages accumulate in request order, so after pages 1 and 2 the cache
                        // holds both. This is why callers clear the cache before asking for page 1
                        // again.
                        messageInfoSet.addAll(message.getContent());
                        if (TextUtils.isEmpty(pid)) {
                            messagesByPid.put("all", messageInfoSet);
                        } else {
                            messagesByPid.put(pid, messageInfoSet);
                        }
                        refreshMessageList();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        // Example: a request for page 3 fails while the static page is still 3, so
                        // it goes back to 2 and the next pull-from-end asks for page 3 again.
                        // Comparing with the static field keeps a newer reset, such as a
                        // pull-from-start to 1, from being undone.
                        if (currentPage > 1 && MedicalMessageFragment.currentPage == currentPage) {
                            MedicalMessageFragment.currentPage = currentPage - 1;
                        }
                        // Stops the pull indicator even though nothing was loaded.
                        messageListView.onRefreshComplete();
                    }
                });
    }


    /**
     * Rebuilds the shown rows from the cache of the currently selected filter and updates the
     * empty view and the paging mode.
     */
    private void refreshMessageList() {
        messageInfos.clear();
        boolean isShowMsgModel = (boolean) SPUtils.get(context, "isShowMsgModel", true);
        // Uses the current selection rather than the pid of the request that just finished. A
        // response for another filter therefore only fills its own cache.
        String pid = attentions.isEmpty() ? "" : attentions.get(selectedPosition).getPid();
        // The welcome row belongs only to the "全部" filter.
        if (isShowMsgModel && TextUtils.isEmpty(pid)) {
            addWelcomeMessage();
        }
        if (TextUtils.isEmpty(pid)) {
            pid = "all";
        }

        List<MessageInfo> pidMessages = messagesByPid.get(pid);
        if (pidMessages != null) {
            messageInfos.addAll(pidMessages);
        }
        messageAdapter.setData(messageInfos);
        messageListView.onRefreshComplete();

        // Swaps in the empty-state layout when there is nothing to show, including when the
        // welcome row is disabled and the cache is empty.
        if (messageInfos == null || messageInfos.size() == 0) {
            messageListView.setVisibility(View.GONE);
            noMessageLayout.setVisibility(View.VISIBLE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
            messageListView.setVisibility(View.VISIBLE);
        }
        // Pages after the current one turn on pull-from-end loading. The footer labels are reset here
        // because switching mode to BOTH exposes the footer.
        if (message != null && message.getPageCount() > currentPage) {
            messageListView.setMode(PullToRefreshBase.Mode.BOTH);
            LoadingLayoutProxy singleton = messageListView.getLoadingLayoutProxy(false, true);
            singleton.setPullLabel("加载更多");
            singleton.setRefreshingLabel("正在加载...");
            singleton.setReleaseLabel("松开加载");
        } else if (message != null && currentPage == message.getPageCount()) {
            // Last page reached, so loading more is turned off. For example, with pageCount 3 and
            // currentPage 3 only pull-from-start remains. If currentPage is past pageCount,
            // neither branch runs and the mode stays as it was.
            messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    @Override
    public void setListener() {
        // Tapping the title opens the filter popup for the current mode.
        titleBar.getCenterTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup();
            }
        });
        titleBar.getBtnRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before clearing every message of the current filter.
                new AlertDialog.Builder(context)
                        .setTitle("清空列表")
                        .setMessage("是否确定删除当前列表所有消息？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Experience mode has no server-side messages to clear.
                                if (isExperienceMode) {
                                    return;
                                }
                                // A null pid is treated like an empty one and sent as "", which
                                // the clear request takes to mean all.
                                String pid = attentions.get(selectedPosition).getPid();
                                if (TextUtils.isEmpty(pid)) {
                                    pid = "";
                                }
                                clearMessages(pid);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

            }
        });
        //设置点击监听 进列表或详情
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts the pull-to-refresh header rows, so they are
                // subtracted to get the adapter index.
                int headerViewsCount = ((ListView) messageListView.getRefreshableView()).getHeaderViewsCount();
                final MessageInfo messageInfo = (MessageInfo) messageAdapter.getItem(position - headerViewsCount);
                int msgType = messageInfo.getMsgType();
                switch (msgType) {
                    // Welcome entry: its read state lives in a local preference, and it opens an
                    // HTML page whose URL is read from preferences.
                    case 0:
                        SPUtils.put(context, "msgIsRead", true);
                        String url = (String)SPUtils.get(context, PrefKeys.MESSAGE_URL,"");
                        Intent intent_0 = new Intent(context,
                                HtmlActivity.class);
                        intent_0.putExtra("url", url);
                        intent_0.putExtra("urlType", UrlType.MESSAGEMODLE.getCode().intValue());
                        // onActivityResult switches on the result code only, so this request code
                        // is not checked there.
                        startActivityForResult(intent_0, 4121);
                        break;
                    case 1:
                        String msgId = messageInfo.getMsgId();
                        Intent intent_1 = new Intent(context,
                                DiagnoseReportScanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("experience_flag", mainActivity.isExperience());
                        String extraVal = messageInfo.getExtraValue();
                        Logger.d("=====extraVal : " + extraVal, new Object[0]);
                        // extraValue is parsed as a single DocIndex JSON object. A missing
                        // resource flag defaults to 1 before the item is handed to the report
                        // screen as a one-element list.
                        DocIndex docIndex = JSON.parseObject(extraVal, DocIndex.class);
                        if (docIndex.getResourceFlag() == null) {
                            docIndex.setResourceFlag(1);
                        }
                        ArrayList<DocIndex> docIndices = new ArrayList<>();
                        docIndices.add(docIndex);
                        bundle.putSerializable("docIndexes", docIndices);
                        intent_1.putExtras(bundle);
                        startActivityForResult(intent_1, 4121);
                        // The message is marked read on the server after the report is opened. The
                        // local flag changes only when that request succeeds.
                        int isRead = 1;
                        ApiClient.request(
                                UrlBuilder.build("/app/message/set_read_state", new String[]{"msgId", "isRead"},
                                        new String[]{msgId, String.valueOf(isRead)}),
                                new ResponseCallback("utf-8") {
                                    @Override
                                    public void onSuccess(BaseEntry baseEntry) {
                                        messageInfo.setIsRead(1);
                                    }
                                });
                        break;
                }
            }
        });
        //设置长按监听 删除
        ((ListView) messageListView.getRefreshableView()).
                setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Subtracts one header row to turn the list position into an adapter
                        // index.
                        showMessageMenu(position - 1);
                        return true;
                    }
                });
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pid is read before the mode check. Only the start branch maps it to the
                // cache key, because loadMessages maps "" itself.
                String pid = attentions.get(selectedPosition).getPid();
                PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
                if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                    // Stamps the header with the time this refresh started.
                    lastRefreshTime = DateUtils.getDate();
                    headerLoadingLayout.setLastUpdatedLabel("上次刷新: " + lastRefreshTime);
                    currentPage = 1;
                    if (TextUtils.isEmpty(pid)) {
                        pid = "all";
                    }
                    List<MessageInfo> pidMessages = messagesByPid.get(pid);
                    if (pidMessages != null && pidMessages.size() > 0) {
                        // Drops the cached pages so that the new page 1 is not appended after
                        // stale pages.
                        pidMessages.clear();
                    }
                    messageInfos.clear();

                    // Converts the cache key back to "", which is what the request uses for all
                    // messages.
                    if (pid.equals("all")) {
                        pid = "";
                    }
                    loadMessages(pid, currentPage);

                } else if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // The next page is appended to the existing cache by loadMessages. A failed
                    // load steps the page back again.
                    currentPage++;
                    loadMessages(pid, currentPage);
                }
            }
        });
    }

    /**
     * Result codes 4128 and 4129 redraw the rows, so local changes made to message objects while
     * another screen was open become visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 4128:
                messageAdapter.notifyDataSetChanged();
                break;
            case 4129:
                messageAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Deletes one message on the server. On success it removes the message from the current
     * filter's cache and rebuilds the list.
     */
    private void deleteMessage(final String msgId, final int position) {
        ApiClient.request(
                UrlBuilder.build("/app/message/single_delete", new String[]{"msgId"},
                        new String[]{msgId}),
                new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        ToastUtils.showToast("删除成功");
                        ArrayList<MessageInfo> temp = new ArrayList<>();
                        // Works on the cache of the current selection, mapping an empty pid to
                        // "all".
                        String pid = attentions.get(selectedPosition).getPid();
                        if (TextUtils.isEmpty(pid)) {
                            pid = "all";
                        }
                        List<MessageInfo> pidMessages = messagesByPid.get(pid);
                        if (pidMessages != null) {
                            // Collects the cached entries with the matching id. The first match is
                            // the one removed.
                            for (MessageInfo messageInfo : pidMessages) {
                                if (msgId.equals(messageInfo.getMsgId())) {
                                    temp.add(messageInfo);
                                }
                            }
                        }
                        if (temp.size() > 0) {
                            MessageInfo messageInfo = temp.get(0);
                            if (pidMessages != null && pidMessages.size() > 0) {
                                pidMessages.remove(messageInfo);
                            }
                        } else {
                            if (pidMessages != null && pidMessages.size() > 0) {
                                pidMessages.remove(pidMessages.get(pidMessages.size() - 1));
                            }
                        }
                        refreshMessageList();
                    }
                });
    }

    /**
     * Clears every message of pid on the server, where "" means all. On success it empties the
     * matching cache and rebuilds the list.
     */
    private void clearMessages(final String pid) {
        ApiClient.request(
                UrlBuilder.build("/app/message/clear", new String[]{"userId", "pid"},
                        new String[]{userId, pid}),
                new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        ToastUtils.showToast("删除成功");
                        String pid2 = pid;
                        if (TextUtils.isEmpty(pid2)) {
                            pid2 = "all";
                        }
                        List<MessageInfo> pidMessages = messagesByPid.get(pid2);
                        if (pidMessages != null) {
                            pidMessages.clear();
                        }
                        messageInfos.clear();

                        if (pid2.equals("all")) {
                            // Clearing "全部" also turns the welcome row off for good through the
                            // preference.
                            SPUtils.put(context, "isShowMsgModel", false);
                        }
                        refreshMessageList();
                    }
                });
    }


    /**
     * Opens the patient popup in experience mode or the attention popup otherwise, and flips the
     * title arrow while the popup is open.
     */
    private void showFilterPopup() {
        if (mainActivity.isExperience()) {
            if (patientPopup == null) {
                // Created once and reused. Its height is the screen height minus the status bar,
                // the title bar and the bottom bar, so it fills the area between them.
                patientPopup = new PatientPopup(context,
                        DeviceInfoUtil.getScreenWidth(context),
                        DeviceInfoUtil.getScreenHeight(context) - DeviceInfoUtil.getStatusBarHeight(context) - titleBar.getHeight() - getActivity().findViewById(R.id.include_bottom).getHeight());
                patientPopup.setSelectedPosition(selectedPosition);
                if (patients != null && !patients.isEmpty()) {
                    for (Patient patient : patients) {
                        patientPopup.addPatient(patient);
                    }
                }
                patientPopup.setOnPatientSelectListener(new PatientPopup.OnPatientSelectListener() {
                    @Override
                    public void onPatientSelected(Patient item, int position) {
                        // In experience mode a selection only changes the title; no messages are
                        // loaded.
                        selectedPosition = position;
                        updateTitleForPage(selectedPosition);
                        patientPopup.dismiss();
                    }
                });
            }
            setTitleArrowUp(titleBar.getCenterTitle());
            //打开病人选择窗口
            patientPopup.show(titleBar);
            // The dismiss listener is set on every show, and it puts the down arrow back.
            patientPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setTitleArrowDown(titleBar.getCenterTitle());
                }
            });
        } else {
            // A new popup is built on every open, so it lists the current attentions and marks the
            // current selection.
            attentionPopup = new AttentionPopup(context,
                    DeviceInfoUtil.getScreenWidth(context),
                    DeviceInfoUtil.getScreenHeight(context) - DeviceInfoUtil.getStatusBarHeight(context) - titleBar.getHeight() - getActivity().findViewById(R.id.include_bottom).getHeight());
            attentionPopup.setSelectedPosition(selectedPosition);

            for (int i = 0; i < attentions.size(); i++) {
                Attention attention = attentions.get(i);
                attentionPopup.addAttention(attention);
            }

            attentionPopup.setOnAttentionSelectListener(new AttentionPopup.OnAttentionSelectListener() {
                @Override
                public void onAttentionSelected(Attention item, int position) {
                    titleBar.getCenterTitle().setText(item.getDisplayName());
                    selectedPosition = position;
                    // The popup received attentions in order, so position indexes attentions
                    // directly.
                    String pid = attentions.get(position).getPid();
                    // Reloads the newly selected attention's messages from its first page.
                    messagesByPid.remove(TextUtils.isEmpty(pid) ? "all" : pid);
                    currentPage = 1;
                    loadMessages(pid, currentPage);
                    attentionPopup.dismiss();
                }
            });

            // The arrow points up while the popup is open, and the dismiss listener below restores
            // it.
            setTitleArrowUp(titleBar.getCenterTitle());
            attentionPopup.show(titleBar);
            attentionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setTitleArrowDown(titleBar.getCenterTitle());
                }
            });
        }
    }

    /**
     * Sets mainActivity from the attached activity, which covers instances built without
     * arguments. A non-MainActivity host causes a ClassCastException whose message is the
     * activity's description.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }


    /**
     * Index 0 is the "全部" entry. Other indices read patients, which loadPatients fills in
     * experience mode, the only mode that calls this.
     */
    private void updateTitleForPage(int index) {
        if (index == 0) {
            setTitleText(titleBar.getCenterTitle(), "全部");
        } else {
            String patientName = patients.get(index).getName();
            setTitleText(titleBar.getCenterTitle(), patientName);
        }
    }

    /**
     * Shows the full-screen long-press menu for the row at adapter index position, offering to
     * toggle its read state or delete it.
     */
    private void showMessageMenu(final int position) {
        // Short 50 ms vibration as feedback for the long press.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50L);
        final MessageInfo messageInfo = (MessageInfo) messageAdapter.getItem(position);
        int isRead = messageInfo.getIsRead();
        final int msgType = messageInfo.getMsgType();
        View inflate = LayoutInflater.from(context).inflate(R.layout.popupwindow_view, null);
        inflate.findViewById(R.id.ll_top).setVisibility(View.GONE);
        TextView tv_mark = (TextView) inflate.findViewById(R.id.tv_mark);
        // The label offers the opposite of the current state. Server messages use their isRead
        // field, and the welcome row uses the "msgIsRead" preference, which defaults to false.
        switch (msgType) {
            case 1:
                if (isRead == 1) {
                    tv_mark.setText("标记为未读");
                } else {
                    tv_mark.setText("标记为已读");
                }
                break;
            case 0:
                boolean msgIsRed = (boolean) SPUtils.get(context, "msgIsRead", false);
                if (msgIsRed) {
                    tv_mark.setText("标记为未读");
                } else {
                    tv_mark.setText("标记为已读");
                }
                break;
        }

        int screenWidth = DeviceInfoUtil.getScreenWidth(context);
        int screenHeight = DeviceInfoUtil.getScreenHeight(context);

        // Covers the whole screen. Passing true makes the window focusable.
        final PopupWindow mPopupWindow = new PopupWindow(inflate, screenWidth,
                screenHeight, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // The empty bitmap drawable gives the window a background, which PopupWindow uses for
        // outside-touch and back-key dismissal.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));

        mPopupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        // On API 19 and above, touches that reach the root layout dismiss the menu. Returning
        // false leaves the event unconsumed.
        if (Build.VERSION.SDK_INT >= 19) {
            inflate.findViewById(R.id.root_view)
                    .setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mPopupWindow.dismiss();
                            return false;
                        }
                    });
        }

        inflate.findViewById(R.id.ll_mark).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (msgType) {
                            case 1:
                                int isRead = messageInfo.getIsRead();
                                String msgId = messageInfo.getMsgId();
                                // Toggles the state: isRead 1 becomes 0, and any other value
                                // becomes 1.
                                final int i = isRead == 1 ? 0 : 1;
                                ApiClient.request(
                                        UrlBuilder.build("/app/message/set_read_state", new String[]{"msgId", "isRead"},
                                                new String[]{msgId, String.valueOf(i)}),
                                        new ResponseCallback("utf-8") {
                                            @Override
                                            public void onSuccess(BaseEntry baseEntry) {
                                                // The local flag, the redraw and the dismissal
                                                // happen only on success, so the menu stays open if
                                                // the request fails.
                                                messageInfo.setIsRead(i);
                                                messageAdapter.notifyDataSetChanged();
                                                mPopupWindow.dismiss();
                                            }
                                        });
                                break;
                            case 0:
                                // The welcome row's read flag is flipped locally, with no server
                                // call.
                                boolean msgIsRed = (boolean) SPUtils.get(mainActivity, "msgIsRead", false);
                                SPUtils.put(mainActivity, "msgIsRead", !msgIsRed);
                                messageAdapter.notifyDataSetChanged();
                                mPopupWindow.dismiss();
                                break;
                        }
                    }
                });
        inflate.findViewById(R.id.tv_delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msgId = messageInfo.getMsgId();
                        switch (messageInfo.getMsgType()) {
                            case 1:
                                deleteMessage(msgId, position);
                                break;
                            case 0:
                                // Removes the welcome row and disables it in preferences, so the
                                // rebuild that follows does not add it back.
                                messageInfos.remove(position);
                                SPUtils.put(context, "isShowMsgModel", false);
                                refreshMessageList();
                                break;
                        }
                        // Closes at once, even while a server delete is still pending.
                        mPopupWindow.dismiss();
                    }
                });
    }

    /**
     * Sets the header and footer texts. The header proxy is kept for the last-updated label, and
     * refreshMessageList sets the footer texts again when it enables loading more.
     */
    private void setupRefreshLabels() {
        headerLoadingLayout = messageListView
                .getLoadingLayoutProxy(true, false);
        headerLoadingLayout.setPullLabel("下拉刷新");
        headerLoadingLayout.setRefreshingLabel("正在刷新");
        headerLoadingLayout.setReleaseLabel("松开刷新");
        headerLoadingLayout.setLastUpdatedLabel("上次刷新: " + ("无"));
        LoadingLayoutProxy footLoadingLayout = messageListView
                .getLoadingLayoutProxy(false, true);
        footLoadingLayout.setPullLabel("加载更多");
        footLoadingLayout.setRefreshingLabel("正在加载更多消息信息");
        footLoadingLayout.setReleaseLabel("松开加载更多消息");

    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are first set to the intrinsic
     * size. The 5 dp gap is converted to pixels for this screen.
     */
    private void setTitleText(TextView tv, String text) {
        tv.setText(text);
        int width = downArrow.getIntrinsicWidth();
        int height = downArrow.getIntrinsicHeight();
        downArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, downArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    /**
     * Same sizing as setTitleText, with the up arrow shown while a popup is open.
     */
    private void setTitleArrowUp(TextView tv) {
        int width = upArrow.getIntrinsicWidth();
        int height = upArrow.getIntrinsicHeight();
        upArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, upArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    /**
     * Puts the down arrow back after a popup closes, without changing the title text.
     */
    private void setTitleArrowDown(TextView tv) {
        int width = downArrow.getIntrinsicWidth();
        int height = downArrow.getIntrinsicHeight();
        downArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, downArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Any value set here is replaced by onAttach when the fragment is attached.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
