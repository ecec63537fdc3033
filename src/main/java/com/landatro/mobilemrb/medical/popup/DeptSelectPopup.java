/*
 * Builds a two-pane picker in code from a map of top department names to their sub-department
 * Dicts. A tap on a top name refills both children and the right-hand adapter from the map, in the
 * same order, so a tap position on the right indexes children directly. A tap on the right reports
 * that Dict and closes the popup.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The departments at the bottom of the screen: the top departments on the left, the chosen one's
 * sub-departments on the right; a tap on a sub-department picks it.
 */
public class DeptSelectPopup extends PopupWindow {
    public interface DeptSelectListener {
        void onDeptSelected(Dict dict);
    }

    private DeptSelectListener deptSelectListener;
    /**
     * Dicts shown on the right, kept parallel to childNames and replaced on each left-hand tap.
     */
    private final List<Dict> children = new ArrayList<>();

    public DeptSelectPopup(Context context, final Map<String, List<Dict>> depts) {
        // Focusable popup, full width and 280 dp tall, converted to pixels for the screen's
        // density.
        super(new LinearLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 280f), true);
        // A background is needed together with setOutsideTouchable for a touch outside the popup
        // to dismiss it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
        LinearLayout root = (LinearLayout) getContentView();
        ListView tops = new ListView(context);
        tops.setId(R.id.lv_dept_parent);
        ListView subs = new ListView(context);
        subs.setId(R.id.lv_dept_child);
        // Both lists have zero width and weight 1, so each takes half the width.
        root.addView(tops, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(subs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The left-hand order is the map's key order: insertion order for a LinkedHashMap,
        // unspecified for a HashMap.
        final List<String> names = new ArrayList<>(depts.keySet());
        tops.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        final ArrayAdapter<String> childNames = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        subs.setAdapter(childNames);
        tops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                children.clear();
                childNames.clear();
                // ArrayAdapter.add notifies the list each time, so the right pane updates as it
                // fills.
                for (Dict dict : depts.get(names.get(position))) {
                    children.add(dict);
                    childNames.add(dict.getDictName());
                }
            }
        });
        subs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (deptSelectListener != null) {
                    deptSelectListener.onDeptSelected(children.get(position));
                }
                dismiss();
            }
        });
    }

    public void setDeptSelectListener(DeptSelectListener deptSelectListener) {
        this.deptSelectListener = deptSelectListener;
    }
}
