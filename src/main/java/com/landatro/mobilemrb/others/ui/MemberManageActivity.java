/*
 * Manages the current user's members through three flows: loading, renaming and deleting.
 * attentions holds the list last loaded, and checked holds the members ticked through the
 * adapter's callbacks; each answer to loadMembers replaces the first and clears the second. Rename
 * and delete each send one request, and its ChangeResponse reloads the list and notifies the main
 * screen. The adapter's isDelete flag decides whether a tap renames a member and whether the
 * delete button is shown.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.others.adapter.MemberManageAdapter;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 成员管理: the user's members (MemberManageAdapter); a tap renames a member, "编辑" turns on the
 * delete mode, where ticked members are deleted on the server. Each change reloads the list and
 * tells the main screen (EventBus what 2) to reload its member list.
 */
public class MemberManageActivity extends BaseActivity {

    private TitleBarView titleBar;
    private MemberManageAdapter adapter;
    /**
     * Replaced by each load rather than refilled, so the edit toggle always redraws with the
     * newest list.
     */
    private ArrayList<Attention> attentions = new ArrayList<>();
    /**
     * Final and changed only in place, so the adapter callbacks and the dialog always see the same
     * list.
     */
    private final ArrayList<Attention> checked = new ArrayList<>();
    private TextView tv_delete;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_member_manage;
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("成员管理");
        titleBar.setBtnLeft(R.mipmap.nav_back);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightText("编辑");
        titleBar.setTextRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode is the inverse of the adapter's own flag, and the same list is
                // redrawn in that mode.
                boolean delete = !adapter.isDelete();
                titleBar.setRightText(delete ? "完成" : "编辑");
                tv_delete.setVisibility(delete ? View.VISIBLE : View.GONE);
                adapter.setData(attentions, delete);
            }
        });
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection stops here with a hint instead of opening the confirmation
                // dialog.
                if (checked.isEmpty()) {
                    ToastUtils.showToast("请选择要删除的成员");
                    return;
                }
                new AlertDialog.Builder(context).setMessage("确定删除选中的成员？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Walks a copy of the ticked list and sends one request per
                                // member. Each success reloads the list and posts a message, so
                                // deleting 3 members causes 3 reloads and 3 posts.
                                for (Attention a : new ArrayList<>(checked)) deleteMember(a);
                            }
                        }).show();
            }
        });
        // Created after the listeners above, which reach the adapter only when clicked, by which
        // time it is set.
        adapter = new MemberManageAdapter(this);
        adapter.setOnDeleteChooseListener(new MemberManageAdapter.onDeleteChooseListener() {
            @Override
            public void deleteChoosed(Attention attention) {
                // checked is an ArrayList, so a member reported twice is held twice. deleteCancel
                // removes one entry per call, using Attention.equals.
                checked.add(attention);
            }

            @Override
            public void deleteCancel(Attention attention) {
                checked.remove(attention);
            }
        });
        ListView lv_member = (ListView) findViewById(R.id.lv_member);
        lv_member.setAdapter(adapter);
        lv_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap renames a member only outside delete mode; in delete mode the tap does
                // nothing here.
                if (!adapter.isDelete()) rename((Attention) adapter.getItem(position));
            }
        });
        loadMembers();
    }

    private void loadMembers() {
        // Requests the member list with isCardCount "1". The answer's data is an object whose
        // "content" field holds the member array.
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/user/getAttentions##1.0.0.1##", new String[]{"userId", "isCardCount"},
                new String[]{MainApplication.getCurrentUserId(), "1"}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                String content = JSON.parseObject(baseEntry.getData()).getString("content");
                attentions = new ArrayList<>(JSON.parseArray(content, Attention.class));
                // The new list is saved through CacheUtils before it is shown.
                CacheUtils.saveAttentions(context, attentions);
                // Ticks are dropped on every reload, since the members they pointed to may have
                // been replaced, while the adapter keeps its current mode.
                checked.clear();
                adapter.setData(attentions, adapter.isDelete());
            }
        });
    }

    private void rename(final Attention attention) {
        final EditText et_name = new EditText(context);
        et_name.setText(attention.getName());
        new AlertDialog.Builder(context).setTitle("修改成员姓名").setView(et_name)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a name made only of spaces is refused
                        // with a toast and no request is sent.
                        String name = et_name.getText().toString().trim();
                        if (name.isEmpty()) {
                            ToastUtils.showToast("姓名不能为空");
                            return;
                        }
                        // The new name goes to the server as a request parameter, and the list
                        // shows it only after the reload that ChangeResponse starts.
                        HttpHelper.get(UrlWrapper.getRequestUrl("/app/patient/update##1.2.0##", new String[]{"userId", "pid", "name"},
                                new String[]{MainApplication.getCurrentUserId(), attention.getPid(), name}), new ChangeResponse());
                    }
                }).show();
    }

    private void deleteMember(Attention attention) {
        // Deletes one member per request; the ticked list is updated only when the reload answers.
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/patient/delete##1.2.0##", new String[]{"userId", "pid"},
                new String[]{MainApplication.getCurrentUserId(), attention.getPid()}), new ChangeResponse());
    }

    /** After a change: reload here and on the main screen. */
    private class ChangeResponse extends BaseEntryResponse {
        /**
         * Runs only for a successful answer, so a failed change leaves the shown list as it was.
         */
        @Override
        public void success(BaseEntry baseEntry) {
            loadMembers();
            // Posted right after the reload request starts, so the main screen may reload before
            // this list is refreshed.
            EventBus.getDefault().post(new EventBusMessage(2));
        }
    }
}
