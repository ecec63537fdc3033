/*
 * Lists the current user's shares in a ListView and lets a running one be stopped. initWidget
 * builds the adapter over the shares field and starts loadShares; each successful load replaces
 * that field and refreshes the list. A stop tap calls stopShare with the row's shareId, and its
 * success reloads the whole list, so the row's new state comes from the server rather than from a
 * local edit.
 */
package com.landatro.mobilemrb.others.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.ToastUtils;

/**
 * 分享管理: the reports the user has shared (get_share_record_list); a running share can be
 * stopped (stop_share), after which its row shows "已停止".
 */
public class ShareManageActivity extends BaseActivity {

    /**
     * Starts empty so the adapter can count before the first answer; loadShares swaps in a new
     * array instead of editing this one, and the adapter reads it by index on each call.
     */
    private JSONArray shares = new JSONArray();
    private BaseAdapter adapter;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_share_manage;
    }

    @Override
    public void initWidget() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("分享管理");
        titleBar.setBtnLeft(R.mipmap.nav_back);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shares.size();
            }

            @Override
            public Object getItem(int position) {
                return shares.getJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: only a missing row is inflated, and every text and the click
                // listener are set again below, so a reused row never keeps the previous share's
                // data.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_share_record, parent, false);
                }
                // Final so the click listener below captures this row's own share.
                final JSONObject share = shares.getJSONObject(position);
                ((TextView) convertView.findViewById(R.id.tv_reportName)).setText(share.getString("reportName"));
                ((TextView) convertView.findViewById(R.id.tv_shareInfo)).setText(share.getString("patientName") + "  " + share.getString("shareTime"));
                TextView tv_stop = (TextView) convertView.findViewById(R.id.tv_stop);
                // A status of 1 means the share is running; any other value, or a missing one
                // (read as 0 by getIntValue), shows "已停止" and disables the button.
                boolean running = share.getIntValue("status") == 1;
                tv_stop.setText(running ? "停止分享" : "已停止");
                tv_stop.setEnabled(running);
                tv_stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopShare(share.getString("shareId"));
                    }
                });
                return convertView;
            }
        };
        ListView lv_share = (ListView) findViewById(R.id.lv_share);
        // With zero shares the ListView hides itself and shows tv_empty instead.
        lv_share.setEmptyView(findViewById(R.id.tv_empty));
        lv_share.setAdapter(adapter);
        loadShares();
    }

    private void loadShares() {
        // Asks for page 1 only, with the current user's id.
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/shareCtrl/get_share_record_list##1.0.4##", new String[]{"userId", "currentPage"},
                new String[]{MainApplication.getCurrentUserId(), "1"}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // A null content array becomes an empty one, so an answer without shares empties
                // the list instead of keeping the old rows.
                JSONArray content = JSON.parseObject(baseEntry.getData()).getJSONArray("content");
                shares = content == null ? new JSONArray() : content;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void stopShare(String shareId) {
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/shareCtrl/stop_share##1.0.4##", new String[]{"userId", "share_id"},
                new String[]{MainApplication.getCurrentUserId(), shareId}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // The toast comes first, then the full reload that redraws every row.
                ToastUtils.showToast("已停止分享");
                loadShares();
            }
        });
    }
}
