/*
 * Shows a drug reminder from what the launching Intent carries. initWidget wires the back button,
 * reads the extras and shows the date and time at once. It then starts a GET for the reminder id,
 * and the success callback fills the name and drug lines when the answer arrives.
 */
package com.landatro.mobilemrb.home.ui;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;

/**
 * A drug reminder that a push message opened (extras "drugMsgId", "date", "time"): whose it is,
 * when, and each drug with its dose and use, from UrlWrapper.DURG_REMIND_MSG.
 */
public class DrugRemindMsgActivity extends BaseActivity {

    private TextView tv_name, tv_time, tv_drugs;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_drug_remind_msg;
    }

    @Override
    public void initWidget() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitleText("服药提醒");
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        titleBarView.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_name = (TextView) findViewById(R.id.tv_drugRemind_name);
        tv_time = (TextView) findViewById(R.id.tv_drugRemind_time);
        tv_drugs = (TextView) findViewById(R.id.tv_drugRemind_drugs);
        String date = getIntent().getStringExtra("date");
        String time = getIntent().getStringExtra("time");
        // Missing extras become empty, e.g. a date D without a time shows "D " with a trailing
        // space.
        tv_time.setText((date == null ? "" : date) + " " + (time == null ? "" : time));
        String drugMsgId = getIntent().getStringExtra("drugMsgId");
        // A missing id is sent as an empty value rather than leaving out the parameter.
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.DURG_REMIND_MSG, new String[]{"drugMsgId"},
                new String[]{drugMsgId == null ? "" : drugMsgId}), new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                // Parses the answer's data as a JSON object holding a name and a drugs array.
                JSONObject msg = JSON.parseObject(baseEntry.getData());
                tv_name.setText(msg.getString("name"));
                StringBuilder drugs = new StringBuilder();
                JSONArray array = msg.getJSONArray("drugs");
                // A missing drugs array leaves the text empty instead of throwing.
                for (int i = 0; array != null && i < array.size(); i++) {
                    JSONObject drug = array.getJSONObject(i);
                    // Drugs are joined by newlines and fields by two spaces, e.g. two drugs give
                    // "A  d1  u1\nB  d2  u2".
                    drugs.append(i == 0 ? "" : "\n").append(drug.getString("drugName")).append("  ")
                            .append(drug.getString("dosage")).append("  ").append(drug.getString("usage"));
                }
                tv_drugs.setText(drugs);
            }
        });
    }
}
