/*
 * Shows one visit record as a compact row. The constructor inflates the layout into this view,
 * fills in the hospital name and the "department/doctor" line with placeholder text for empty
 * fields, and shows a tag group only when the record has an icon string. All binding happens once
 * in the constructor, and no setter rebinds another record.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * 就诊记录显示View
 * 
 */
public class ClinicVisitRecrodView extends LinearLayout {
	private ClinicVisitRecord visitRecord;
	private TextView hospitalNameView;
	private TextView deptDoctorView;
	private TagGroupView groupView;
	private Context context;

	public ClinicVisitRecrodView(Context context, ClinicVisitRecord visitRecord) {
		super(context);
		this.context = context;
		this.visitRecord = visitRecord;
		bindViews();
	}

	private void bindViews() {
		// Passing this as the root attaches the layout's children to this LinearLayout, which lets
		// the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.view_member_visit_record,
				this);

		hospitalNameView = (TextView) findViewById(R.id.hospital_name);
		hospitalNameView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
		deptDoctorView = (TextView) findViewById(R.id.dept_doctor);
		deptDoctorView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
		groupView = (TagGroupView) findViewById(R.id.group_view);
		// Starts hidden and is made visible only after tag states have been parsed from a
		// non-empty icon string.
		groupView.setVisibility(GONE);

		// A null record leaves every text view with the layout's own text and the tag group
		// hidden.
		if (visitRecord != null) {
			String hospitalName = visitRecord.getHospitalName();
			if (TextUtils.isEmpty(hospitalName)) {
				hospitalName = "医院无";
			}
			hospitalNameView.setText(hospitalName);

			String deptName = visitRecord.getVisitDept();
			if (TextUtils.isEmpty(deptName)) {
				deptName = "科室无";
			}
			String deptDoctor = visitRecord.getDoctorName();
			if (TextUtils.isEmpty(deptDoctor)) {
				deptDoctor = "医生无";
			}
			// For example, department "内科" with an empty doctor name shows "内科/医生无".
			deptDoctorView.setText(deptName + "/" + deptDoctor);

			Map<String, Integer> maps = new HashMap<String, Integer>();
			if (!TextUtils.isEmpty(visitRecord.getIcons())) {
				// Expects comma-separated "key:number" pairs, e.g. "a:1,b:0" gives {a=1, b=0}. A
				// pair without a colon throws ArrayIndexOutOfBoundsException, a non-integer number
				// throws NumberFormatException, and a repeated key keeps its last value.
				String[] iss = visitRecord.getIcons().split(",");
				String[] iis;
				for (String s : iss) {
					iis = s.split(":");
					maps.put(iis[0], Integer.parseInt(iis[1]));
				}
				groupView.setTagState(maps);
				groupView.setVisibility(VISIBLE);
			}
		}
	}
}
