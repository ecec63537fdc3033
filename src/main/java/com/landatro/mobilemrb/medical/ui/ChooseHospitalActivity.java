/*
 * Lets the user pick a hospital and hands its hospitalNo and hospitalName back to the caller with
 * RESULT_OK. Browse mode shows the partner hospitals and the full hospital list from DbService.
 * Focusing the search box switches to search mode, where each text change queries the database
 * again and refreshes one lazily created adapter. The three lists share the HospitalListAdapter
 * class, and each click handler reads from its own adapter's list. searchMode records which layout
 * is visible, so the back button can leave search before it leaves the screen.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.HospitalInfo;
import com.landatro.mobilemrb.common.view.NoScrollListView;
import com.orhanobut.logger.Logger;

import java.util.List;

public class ChooseHospitalActivity extends BaseActivity implements View.OnClickListener {
    ImageView goBackButton;
    EditText searchEdit;
    NoScrollListView commonHospitalList;
    ListView allHospitalList;
    ListView searchList;
    LinearLayout showContentLayout;
    LinearLayout searchContentLayout;

    private LayoutInflater inflater;

    /**
     * Loaded once in onCreate and shown by allAdapter. When the search text is cleared, the same
     * list object is also handed to searchAdapter.
     */
    private List<HospitalInfo> hospitalList;

    private HospitalListAdapter commonAdapter;
    private HospitalListAdapter allAdapter;
    /**
     * Stays null until the first text change. Both branches of afterTextChanged create and attach
     * it before it is used.
     */
    private HospitalListAdapter searchAdapter;

    /**
     * Mirrors the layout that updateSearchMode last made visible. onClick reads it to decide
     * between leaving search and finishing.
     */
    private boolean searchMode = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_hospital_choose_layout;
    }

    @Override
    public void initWidget() {
        searchEdit = (EditText)findViewById(R.id.search_edit);
        allHospitalList = (ListView)findViewById(R.id.all_hospital_list);
        goBackButton = (ImageView)findViewById(R.id.go_back);
        commonHospitalList = (NoScrollListView)findViewById(R.id.common_use_hospital);
        searchList = (ListView)findViewById(R.id.search_list);
        searchContentLayout = (LinearLayout)findViewById(R.id.search_content_layout);
        showContentLayout = (LinearLayout)findViewById(R.id.show_content_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are used just below, so they must already be bound by initWidget before this
        // point, or setAdapter will throw.
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(this);
        // Both lists are read only here. Later database changes do not reach commonAdapter or
        // allAdapter while this screen lives.
        hospitalList = DbService.getInstance(context).getHospitalInfoList();
        List<HospitalInfo> hospitals = DbService.getInstance(context).getPartnerHospitalList();

        commonAdapter = new HospitalListAdapter();
        commonAdapter.setHospitals(hospitals);
        commonHospitalList.setAdapter(commonAdapter);

        allAdapter = new HospitalListAdapter();
        allAdapter.setHospitals(hospitalList);
        allHospitalList.setAdapter(allAdapter);

        // Dropping focus and forcing browse mode makes the screen open on the partner and full
        // lists, not on the empty search layout.
        searchEdit.clearFocus();
        updateSearchMode(false);

        setListeners();
    }



    private void setListeners() {
        goBackButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String txt = editable.toString();
                Logger.i("=====s.txt: " + txt, new Object[0]);
                if (!TextUtils.isEmpty(txt)) {
                    // Each edit runs its own query. Typing "abc" one character at a time runs
                    // three lookups, and each result list replaces the last.
                    List<HospitalInfo> searchHospitals = DbService.getInstance(context).getHospitalListBySearchTxt(txt);
                    if (searchAdapter == null) {
                        searchAdapter = new HospitalListAdapter();
                        searchList.setAdapter(searchAdapter);
                    }
                    Logger.i("====searchHospitals.size: " + searchHospitals.size(), new Object[0]);
                    // An empty result gets one placeholder row with id 0 and an empty hospitalNo.
                    // Its name is the typed text, shown inside the create prompt.
                    if (searchHospitals.size() == 0) {
                        HospitalInfo hospitalInfo = new HospitalInfo();
                        hospitalInfo.setId(0L);
                        hospitalInfo.setHospitalName(txt);
                        hospitalInfo.setHospitalNo("");
                        searchHospitals.add(hospitalInfo);
                    }
                    searchAdapter.setHospitals(searchHospitals);
                } else {
                    // Clearing the box does not leave search mode. It fills the search list with
                    // the full hospital list instead.
                    if (searchAdapter == null) {
                        searchAdapter = new HospitalListAdapter();
                        searchList.setAdapter(searchAdapter);
                    }
                    searchAdapter.setHospitals(hospitalList);
                }
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus alone switches the mode. Typing is not needed to show the search layout.
                updateSearchMode(hasFocus);
            }
        });

        commonHospitalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getHospital indexes the list directly. The null check only skips null entries;
                // it does not guard the index.
                HospitalInfo hInfo = commonAdapter.getHospital(i);
                if (hInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("hospitalNo", hInfo.getHospitalNo());
                    intent.putExtra("hospitalName", hInfo.getHospitalName());

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        allHospitalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HospitalInfo hInfo = allAdapter.getHospital(i);
                if (hInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("hospitalNo", hInfo.getHospitalNo());
                    intent.putExtra("hospitalName", hInfo.getHospitalName());

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HospitalInfo hInfo = searchAdapter.getHospital(i);
                if (hInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("hospitalNo", hInfo.getHospitalNo());
                    intent.putExtra("hospitalName", hInfo.getHospitalName());

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Exactly one of the two layouts is visible after each call, and searchMode is updated to
     * match.
     */
    private void updateSearchMode(boolean mode) {
        if (mode) {
            searchContentLayout.setVisibility(View.VISIBLE);
            showContentLayout.setVisibility(View.GONE);
        } else {
            searchContentLayout.setVisibility(View.GONE);
            showContentLayout.setVisibility(View.VISIBLE);
        }
        this.searchMode = mode;
    }

    @Override
    public void onClick(View clickView) {
        switch (clickView.getId()) {
            case R.id.go_back:
                // In search mode, back returns to browse mode and drops focus. The focus listener
                // then calls updateSearchMode(false) again, which is harmless.
                if (searchMode) {
                    updateSearchMode(false);
                    searchEdit.clearFocus();
                } else {
                    finish();
                }
                break;
            default:
        }
    }

    private class HospitalListAdapter extends BaseAdapter {
        private List<HospitalInfo> hospitals;

        @Override
        public int getCount() {
            // Returns 0 before setHospitals has been called, so getView is never asked for rows of
            // a null list.
            return hospitals != null ? hospitals.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getHospital(i);
        }

        public void setHospitals(List<HospitalInfo> datas) {
            // Keeps the caller's list itself rather than a copy, then asks the ListView to redraw
            // with it.
            this.hospitals = datas;
            notifyDataSetChanged();
        }

        public HospitalInfo getHospital(int position) {
            return hospitals.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position. The id 0 that getView checks comes from
            // HospitalInfo, not from here.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A holder is made only when a new row is inflated. Recycled rows bring their holder
            // back through the view tag.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_home_mainsick, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_sick_name);
                // The item layout is shared with another list, so its handler icon is hidden for
                // hospital rows.
                convertView.findViewById(R.id.iv_handler).setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();

            HospitalInfo hInfo = getHospital(i);
            if (hInfo != null) {
                // Id 0 marks the search placeholder. Its prompt is shown, and its name is the
                // typed text, so selecting it returns that name with an empty hospitalNo.
                if (hInfo.getId() == 0) {
                    holder.nameView.setText("没有包含\"" + hInfo.getHospitalName() + "\"的医院信息，点击创建");
                } else {
                    holder.nameView.setText(hInfo.getHospitalName());
                }
            }
            return convertView;
        }

        public class ViewHolder {
            TextView nameView;
        }
    }

}
