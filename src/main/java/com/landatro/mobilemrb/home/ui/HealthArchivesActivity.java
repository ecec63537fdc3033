/*
 * Loads and saves a member's archive through one request helper. initWidget fetches the archive,
 * the save button sends the four edited fields back, and either answer redraws the screen through
 * show. request puts the current user and member ids in front of any given parameters, so both
 * calls target the same member.
 */
package com.landatro.mobilemrb.home.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.ToastUtils;

/**
 * The current member's health archive (UrlWrapper.HEALTH_ARCHIVES): name and allergies, and the
 * height, weight and blood types, which are edited and saved with UPDATE_HEALTH_ARCHIVES.
 */
public class HealthArchivesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parameter names in the same order as editTexts, so index i pairs a JSON key with its input
     * field.
     */
    private static final String[] FIELDS = {"height", "weight", "aboBlood", "rhBlood"};
    private TextView tv_name, tv_allergic;
    private EditText[] editTexts;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_health_archives;
    }

    @Override
    public void initWidget() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitleText("健康档案");
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        titleBarView.getBtnLeft().setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_health_name);
        tv_allergic = (TextView) findViewById(R.id.tv_health_allergic);
        editTexts = new EditText[]{(EditText) findViewById(R.id.et_health_height), (EditText) findViewById(R.id.et_health_weight),
                (EditText) findViewById(R.id.et_health_aboBlood), (EditText) findViewById(R.id.et_health_rhBlood)};
        findViewById(R.id.btn_health_save).setOnClickListener(this);
        request(UrlWrapper.HEALTH_ARCHIVES, new String[0], new String[0]);
    }

    private void request(String path, String[] names, String[] values) {
        // Two extra slots hold userId and pid ahead of the caller's pairs, e.g. a save sends
        // userId, pid, height, weight, aboBlood, rhBlood.
        String[] allNames = new String[names.length + 2];
        String[] allValues = new String[values.length + 2];
        allNames[0] = "userId";
        allValues[0] = MainApplication.getCurrentUserId();
        allNames[1] = "pid";
        allValues[1] = MainApplication.getCurrentPid();
        System.arraycopy(names, 0, allNames, 2, names.length);
        System.arraycopy(values, 0, allValues, 2, values.length);
        // Only a save shows the toast; the first load uses the same callback silently.
        final boolean update = path.equals(UrlWrapper.UPDATE_HEALTH_ARCHIVES);
        HttpHelper.get(UrlWrapper.getRequestUrl(path, allNames, allValues), new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                // Redraws every field from the answer, so a save's reply replaces what was typed.
                show(JSON.parseObject(baseEntry.getData()));
                if (update) {
                    ToastUtils.showToast("保存成功");
                }
            }
        });
    }

    private void show(JSONObject info) {
        tv_name.setText(info.getString("name"));
        StringBuilder allergic = new StringBuilder();
        JSONArray tags = info.getJSONArray("allergic");
        for (int i = 0; tags != null && i < tags.size(); i++) {
            // Allergy tag names are joined with 、, e.g. tags A and B give "A、B".
            allergic.append(i == 0 ? "" : "、").append(tags.getJSONObject(i).getString("tagName"));
        }
        // When there are no tags, a fixed placeholder text is shown instead of a blank.
        tv_allergic.setText(allergic.length() == 0 ? "无" : allergic);
        for (int i = 0; i < FIELDS.length; i++) {
            // A key missing from the answer leaves the field empty, since getString returns null
            // and TextView shows null as empty text.
            editTexts[i].setText(info.getString(FIELDS[i]));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_health_save) {
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                // Values are trimmed, and empty fields are still sent as empty values.
                values[i] = editTexts[i].getText().toString().trim();
            }
            request(UrlWrapper.UPDATE_HEALTH_ARCHIVES, FIELDS, values);
        } else {
            // Any other click, which here is only the title bar's back button, closes the screen.
            finish();
        }
    }
}
