/*
 * Shows one patient's profile as a vertical list of up to six sections: basic info, allergies,
 * medical card, main diseases, latest visit and latest drugs. Each section is a MemberItemInfoView
 * tagged with a two-letter key. initData takes the patient from the fragment arguments or fetches
 * it from the server, then calls showInfoViews, which rebuilds contentLayout from the current
 * patient and the display-config map. In experience mode the sections read Patient's delimited
 * string fields; otherwise they read its lists. A single click listener switches on each section's
 * tag to open detail activities, most of them through memberFragment.
 */
package com.landatro.mobilemrb.member.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.ClinicVisitRecrodView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.ResultCard;
import com.landatro.mobilemrb.common.vo.TagRelation;
import com.landatro.mobilemrb.medical.ui.ClinicRecordDetailsActivity;
import com.landatro.mobilemrb.member.view.MemberItemInfoView;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemberInfoViewFragment extends BaseFragment {

	/**
	 * The data being shown. loadPatientInfo replaces it with a freshly parsed object, and
	 * copyPatientInfo overwrites its profile fields in place.
	 */
	private Patient patient;
	/**
	 * Supplies the pid that loadPatientInfo requests; it comes from the fragment arguments or from
	 * saved state.
	 */
	private Attention attention;
	/**
	 * showInfoViews empties contentLayout and then refills it on every call.
	 */
	private LinearLayout contentLayout,swipeLayout;
	/**
	 * When true, the sections are built from the patient's string fields, initData skips the
	 * server reload, and a tap on the disease section shows a toast instead of opening a screen.
	 */
	private boolean experienceFlag = false;
	/**
	 * Most taps start activities through this fragment, so their results are delivered to it
	 * rather than to this one. It is null until setMemberFragment is called.
	 */
	private MedicalMemberFragment memberFragment;
	/**
	 * A single instance is shared by every section added to contentLayout: full width, with height
	 * wrapping the content.
	 */
	private LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	
	// item tag -> visibility flag; an item is shown when absent or 1
	private Map<String, Integer> itemVisibility;
	
	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		if(attention!=null) {
			outState.putSerializable("attention", attention);
		}
		if(patient!=null) {
			outState.putSerializable("patient", patient);
		}
		outState.putBoolean("experience_flag",
				experienceFlag);

	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		if (savedInstanceState != null) {
			attention = (Attention) savedInstanceState
					.getSerializable("attention");
		}
		
		experienceFlag = savedInstanceState.getBoolean("experience_flag",
				false);

	}

	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's root params are not resolved against
		// container; the view is stored in rootView for BaseFragment.
		rootView = inflater.inflate(R.layout.view_member_info, null);
		return rootView;
	}

	@Override
	public void initWidget(View view) {
		swipeLayout = (LinearLayout) view.findViewById(R.id.id_swipe_ly);
		contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// This must be loaded before showInfoViews runs, because every section checks this map
		// before it is added.
		itemVisibility = AttentionCache.getDisplayConfig(context);
		tagIcon = context.getResources().getDrawable(R.drawable.tag_icon);

		int w = DensityUtil.dip2px(context, 9.0F);
		int h = DensityUtil.dip2px(context, 10.0F);

		// setCompoundDrawables draws the drawable at its own bounds, so bounds are required. For
		// example, if 9dp becomes 18px and 10dp becomes 20px, the bounds are (0,4,18,20): 18px
		// wide, 16px tall, shifted 4px down.
		tagIcon.setBounds(0, 4, w, h);

		Bundle bundle = getArguments();

		// A patient is already present, for example after setPatient. It is re-fetched only
		// outside experience mode and when AttentionHelper reports that this pid needs a reload;
		// otherwise it is rendered as is.
		if (patient != null) {
			if (!experienceFlag && AttentionHelper.needsReload(patient.getPid())) {
				loadPatientInfo();
			} else {

				showInfoViews();
			}
		} else {
			// The experience-mode arguments carry the patient alongside the flag.
			if (bundle.containsKey("experience_flag")) {
				experienceFlag = bundle.getBoolean("experience_flag", false);
				patient = (Patient) bundle.getSerializable("patient");
			}

			if (bundle.containsKey("patient")) {
				patient = (Patient) bundle.getSerializable("patient");
			}

			if (bundle.containsKey("attention")) {
				attention = (Attention) bundle.getSerializable("attention");
			}

			// With no patient in the arguments, the data is fetched by attention's pid, and the
			// fetch redraws when it completes. This branch reads getArguments, so arguments must
			// be set.
			if (patient == null) {
				loadPatientInfo();
			} else {
				showInfoViews();
			}
		}

	}

	@Override
	public void setListener() {
	}
	 
	/**
	 * Does nothing beyond clearing when patient is null. Sections are built in the fixed order BI,
	 * EH, MC, MD, LV, LD. Each one is always built, but it is added only when its tag is absent
	 * from itemVisibility or maps to 1.
	 */
	public void showInfoViews() {
		contentLayout.removeAllViews();

		if (patient != null) {
			contentLayout.removeAllViews();

			MemberItemInfoView baseInfoView = new MemberItemInfoView(context);
			baseInfoView.setItemInfo(R.drawable.base_info_icon, "基本信息");
			TextView baseInfo = new TextView(context);
			baseInfo.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
			baseInfo.setText(formatBaseInfo(patient));
			List<View> views = new ArrayList<View>();
			views.add(baseInfo);
			baseInfoView.setItemViews(views);
			baseInfoView.setTag("BI");
			baseInfoView.setOnClickListener(itemClickListener);

			// For example, a config of {"EH":0} hides only the allergy section; a value of 2 would
			// also hide it, since only 1 counts as visible.
			if (!itemVisibility.containsKey("BI")
					|| itemVisibility.get("BI").intValue() == 1) {
				contentLayout.addView(baseInfoView, itemLayoutParams);
			}

			/********************* 过敏史 *************************/
			MemberItemInfoView eleView = new MemberItemInfoView(context);
			eleView.setItemInfo(R.drawable.allergy_history, "过敏史");

			List<View> views1 = new ArrayList<View>();

			if (experienceFlag) {
				// Each ";"-separated entry becomes one icon row. "A;B" gives two rows, "A;" gives
				// one row because split drops trailing empty strings, and "" gives one empty row.
				String[] ellergics = patient.getAllergicStr().split(";");
				if (ellergics != null && ellergics.length > 0) {
					for (String elg : ellergics) {
						TextView eleInfo = new TextView(context);
						eleInfo.setCompoundDrawables(tagIcon, null, null, null);
						eleInfo.setCompoundDrawablePadding(4);
						eleInfo.setText(elg);
						views1.add(eleInfo);
					}
				} else {
					TextView eleInfo = new TextView(context);
					eleInfo.setCompoundDrawables(tagIcon, null, null, null);
					eleInfo.setCompoundDrawablePadding(4);
					eleInfo.setText("暂无过敏史");
					views1.add(eleInfo);
				}
			} else {
				// At most the first three allergy tags get rows, each single-line and ellipsized.
				// Five allergies show three rows with no overflow marker, unlike the drug section.
				List<TagRelation> allergic = patient.getAllergic();
				if (allergic != null && allergic.size() != 0) {
					for (int i = 0; i < allergic.size(); i++) {
						if (i < 3) {
							TextView eleInfo = new TextView(context);
							eleInfo.setSingleLine(true);
							eleInfo.setEllipsize(TextUtils.TruncateAt.END);
							eleInfo.setCompoundDrawables(tagIcon, null, null,
									null);
							eleInfo.setCompoundDrawablePadding(4);
							eleInfo.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
							eleInfo.setText(allergic.get(i).getTagName());
							views1.add(eleInfo);
						}
					}
				} else {
					TextView eleInfo = new TextView(context);
					eleInfo.setCompoundDrawables(tagIcon, null, null, null);
					eleInfo.setCompoundDrawablePadding(4);
					eleInfo.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					eleInfo.setText("暂无过敏史");
					views1.add(eleInfo);
				}
			}
			eleView.setItemViews(views1);
			eleView.setTag("EH");
			eleView.setOnClickListener(itemClickListener);

			if (!itemVisibility.containsKey("EH")
					|| itemVisibility.get("EH").intValue() == 1) {
				contentLayout.addView(eleView, itemLayoutParams);
			}

			/********************* 医疗卡 *************************/

			MemberItemInfoView cardInfosView = new MemberItemInfoView(context);
			cardInfosView.setItemInfo(R.drawable.card, "医疗卡");

			List<View> views2 = new ArrayList<View>();

			if (experienceFlag) {
				// Cards are ","-separated and the fields of the first card are "|"-separated. Only
				// the first two fields are shown, so a first entry without a "|" (including an
				// empty string) gets the placeholder instead.
				String[] cardStres = patient.getCardStr().split(",");
				if (cardStres != null && cardStres.length > 0 && cardStres[0].contains("|")) {
					String[] cses = cardStres[0].split("\\|");
					TextView cardView = new TextView(context);
					cardView.setLayoutParams(itemLayoutParams);
					// For example, a card string "123|General,456|Other" displays as "123
					// General".
					cardView.setText(cses[0] + "  " + cses[1]);
					views2.add(cardView);
				} else {
					TextView cardView = new TextView(context);
					cardView.setLayoutParams(itemLayoutParams);
					cardView.setText("暂未绑定医疗卡");
					views2.add(cardView);
				}
			} else {
				// Only the first card is shown: its patient id, formatted by
				// FieldValidator.formatPatientId, followed by two spaces and the hospital name.
				List<ResultCard> cards = patient.getCards();
				int needShowCount = 0;

				if (cards != null && cards.size() > 0) {
					ResultCard rc = cards.get(0);
					TextView cardView = new TextView(context);
					cardView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));

					String s = FieldValidator.formatPatientId(rc.getPatientId());
					cardView.setText(s + "  " + rc.getHospitalName());
					views2.add(cardView);
					needShowCount++;
				} else if (needShowCount == 0) {
					TextView cardView = new TextView(context);
					cardView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					cardView.setText("暂未绑定医疗卡");
					views2.add(cardView);
				} else {
					TextView cardView = new TextView(context);
					cardView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					cardView.setText("暂未绑定医疗卡");
					views2.add(cardView);
				}
			}

			cardInfosView.setItemViews(views2);
			cardInfosView.setTag("MC");
			cardInfosView.setOnClickListener(itemClickListener);

			if (!itemVisibility.containsKey("MC")
					|| itemVisibility.get("MC").intValue() == 1) {
				contentLayout.addView(cardInfosView, itemLayoutParams);
			}

			/********************* 主要疾病 *************************/
			MemberItemInfoView sickInfoView = new MemberItemInfoView(context);
			sickInfoView.setItemInfo(R.drawable.main_illness, "主要疾病");

			List<View> views3 = new ArrayList<View>();

			if (experienceFlag) {
				// Diseases follow the same ";" splitting as allergies in experience mode, one icon
				// row per entry.
				String[] diseaseStres = patient.getDiseaseStr().split(";");
				if (diseaseStres != null && diseaseStres.length > 0) {
					for (String dis : diseaseStres) {
						TextView sickView = new TextView(context);
						sickView.setCompoundDrawablePadding(4);
						sickView.setCompoundDrawables(tagIcon, null, null, null);
						sickView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
						sickView.setText(dis);
						views3.add(sickView);
					}
				} else {
					TextView sickView = new TextView(context);
					sickView.setCompoundDrawables(tagIcon, null, null, null);
					sickView.setText("尚未填写");
					sickView.setCompoundDrawablePadding(4);
					sickView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					views3.add(sickView);
				}
			} else {
				List<TagRelation> diagnosis = patient.getDiseases();
				// Outside experience mode, an empty or null disease list gets a single placeholder
				// row; otherwise at most the first three tags are shown.
				if (diagnosis == null || diagnosis.size() == 0) {
					TextView sickView = new TextView(context);
					sickView.setCompoundDrawablePadding(4);
					sickView.setCompoundDrawables(tagIcon, null, null, null);
					sickView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					sickView.setText("暂无主要疾病");
					views3.add(sickView);
				} else {
					for (int i = 0; i < diagnosis.size(); i++) {
						if (i < 3) {
							TextView sickView = new TextView(context);
							sickView.setSingleLine(true);
							sickView.setEllipsize(TextUtils.TruncateAt.END);
							sickView.setCompoundDrawablePadding(4);
							sickView.setCompoundDrawables(tagIcon, null, null,
									null);
							sickView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
							sickView.setText(diagnosis.get(i).getTagName());
							views3.add(sickView);
						}
					}
				}
			}

			sickInfoView.setItemViews(views3);
			sickInfoView.setTag("MD");
			sickInfoView.setOnClickListener(itemClickListener);

			if (!itemVisibility.containsKey("MD")
					|| itemVisibility.get("MD").intValue() == 1) {
				contentLayout.addView(sickInfoView, itemLayoutParams);
			}

			/********************* 最近就诊 *************************/
			MemberItemInfoView visitInfoView = new MemberItemInfoView(context);
			visitInfoView.setItemInfo(R.drawable.recent_visit, "最近就诊");

			List<View> views4 = new ArrayList<View>();

			ClinicVisitRecord visitRecord;

			if (experienceFlag) {
				// Both modes show only the first visit record, wrapped in a ClinicVisitRecrodView,
				// and getClinicVisits must be non-null here. In experience mode, a patient with no
				// visits gets a section with no rows.
				if (patient.getClinicVisits().size() > 0) {
					visitRecord = patient.getClinicVisits().get(0);
					views4.add(createVisitView(visitRecord));
				}
			} else {
				if (patient.getClinicVisits().size() > 0) {
					visitRecord = patient.getClinicVisits().get(0);
					views4.add(createVisitView(visitRecord));
					
					if (views4.size() == 0) {
						TextView visitView = new TextView(context);
						visitView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
						visitView.setText("尚未绑定医疗卡，无最近就诊信息");
						views4.add(visitView);
					}
				} else {

					TextView visitView = new TextView(context);
					visitView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					
					// The placeholder text depends on whether any card is bound: with cards it
					// simply says there is no recent visit; without cards it says that no card is
					// bound.
					if(patient.getCards()!=null && patient.getCards().size()!=0) {
						visitView.setText("暂无最近就诊信息");
					} else {
						visitView.setText("尚未绑定医疗卡，无最近就诊信息");
					}
					views4.add(visitView);
				}
			}

			
			visitInfoView.setItemViews(views4);
			visitInfoView.setTag("LV");
			visitInfoView.setOnClickListener(itemClickListener);

			if (!itemVisibility.containsKey("LV")
					|| itemVisibility.get("LV").intValue() == 1) {
				
				contentLayout.addView(visitInfoView, itemLayoutParams);
			}

			/********************* 最近用药 *************************/
			MemberItemInfoView yaoInfoView = new MemberItemInfoView(context);
			yaoInfoView.setItemInfo(R.drawable.recent_drug, "最近用药");

			List<View> views5 = new ArrayList<View>();

			if (experienceFlag) {
				// In experience mode the whole drug string goes on one ellipsized line, with no
				// splitting.
				TextView yaoView = new TextView(context);
				yaoView.setSingleLine(true);
				yaoView.setEllipsize(TextUtils.TruncateAt.END);
				yaoView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
				yaoView.setText(patient.getDrugStr());
				views5.add(yaoView);
			} else {
				// getLastDrug() must be non-null on this path. Only the first three drugs get
				// rows. A "..." row is added when index 3 exists, so 4 or more drugs show 3 names
				// plus "...".
				List<String> drugs = patient.getLastDrug() == null ? null : patient.getLastDrug().getDrugs();
				if (drugs != null && drugs.size() != 0) {
					String drugName = "";
					for (int i = 0; i < drugs.size(); i++) {
						if (i < 3) {
							drugName = drugs.get(i);
							TextView yaoView = new TextView(context);
							yaoView.setSingleLine(true);
							yaoView.setEllipsize(TextUtils.TruncateAt.END);
							yaoView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
							yaoView.setText(drugName);
							views5.add(yaoView);
						} else if (i == 3) {
							TextView yaoView = new TextView(context);
							yaoView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
							yaoView.setSingleLine(true);
							yaoView.setEllipsize(TextUtils.TruncateAt.END);
							yaoView.setText("...");
							views5.add(yaoView);
						}
					}
					if (views5 == null || views5.size() == 0) {
						TextView yaoView = new TextView(context);
						yaoView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
						yaoView.setText("暂无最近用药信息");
						views5.add(yaoView);
					}
				} else {				
					TextView yaoView = new TextView(context);
					yaoView.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
					
					// As with visits, the empty-state text depends on whether the patient has any
					// cards.
					if(patient.getCards()!=null && patient.getCards().size()!=0) {
						yaoView.setText("暂无最近用药信息");
					} else {
						yaoView.setText("尚未绑定医疗卡，无最近用药信息");
					}
					
					views5.add(yaoView);
					
				}
				 
			}

			yaoInfoView.setItemViews(views5);
			yaoInfoView.setTag("LD");
			yaoInfoView.setOnClickListener(itemClickListener);
			if (!itemVisibility.containsKey("LD")
					|| itemVisibility.get("LD").intValue() == 1) {
				contentLayout.addView(yaoInfoView, itemLayoutParams);
			}
		}
	}

	/**
	 * Requires attention to be non-null, and returns without a request when the user id or the pid
	 * is empty. The response data is parsed by fastjson into a new Patient, which replaces the
	 * field before the screen is redrawn.
	 */
	public void loadPatientInfo() {
		String userId = MainApplication.getCurrentUserId();
		// attention must have been set from the arguments or from saved state before this call.
		String pid = attention.getPid();

		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid)) {
			return;
		}

		String url = UrlBuilder.buildUrl("/app/patient/getInfos",
				new String[] { "userId", "pid" }, new String[] { userId, pid });

		ApiClient.request(url, new ResponseCallback() {

			@Override
			public void onSuccess(BaseEntry baseEntry) {
				String data = baseEntry.getData();
				// The whole patient is swapped, so any earlier edits made through copyPatientInfo
				// are replaced by the server copy.
				patient = JSON.parseObject(data, Patient.class);

				showInfoViews();

			}
		});
	}

	/**
	 * Appends each present field followed by a space, with unit suffixes on age, weight and
	 * height, and the blood-type suffix last. An age of null or 0 is left out. For example, name
	 * "X", sex "M", age 30, empty weight, height "175" and blood "A" give "X M 30岁 175CM A型血". A
	 * null patient yields "".
	 */
	private String formatBaseInfo(Patient patient) {
		String s = "";
		if (patient != null) {

			StringBuilder sBuilder = new StringBuilder();

			if (!TextUtils.isEmpty(patient.getName())) {
				sBuilder.append(patient.getName()).append(" ");

			}

			if (!TextUtils.isEmpty(patient.getSex())) {
				sBuilder.append(patient.getSex()).append(" ");

			}
			if (patient.getAge() != null && patient.getAge() != 0) {
				sBuilder.append(patient.getAge() + "岁").append(" ");

			}
			if (!TextUtils.isEmpty(patient.getWeight())) {
				sBuilder.append(patient.getWeight() + "KG").append(" ");

			}
			if (!TextUtils.isEmpty(patient.getHeight())) {
				sBuilder.append(patient.getHeight() + "CM").append(" ");

			}

			if (!TextUtils.isEmpty(patient.getAboBlood())) {

				sBuilder.append(patient.getAboBlood() + "型血");

			}

			s = sBuilder.toString();
			
			// Every field may be empty, leaving a blank builder, so the placeholder text is used
			// instead of an empty row.
			if("".equals(s.trim())){
				s = "暂无基本信息";
			}
		}

		return s;
	}

	

	/**
	 * Set in initData and shared by every tagged row that showInfoViews creates, so initData must
	 * run before any section is built.
	 */
	Drawable tagIcon;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;

			// The tag is one of the two-letter keys that showInfoViews sets; only those six
			// section views use this listener.
			String tag = v.getTag().toString();

			if (tag.equals("BI")) {
				intent = new Intent(context, BaseInfoActivity.class);
				intent.putExtra("patient", patient);
				intent.putExtra("experience_flag", experienceFlag);
				// Each section uses its own request code through memberFragment, so that fragment
				// receives the result and can tell which screen returned.
				memberFragment.startActivityForResult(intent, 4113);
				
			} else if (tag.equals("EH")) {
				intent = new Intent(context, AllergicHistoryActivity.class);
				intent.putExtra("patient", patient);
				intent.putExtra("isRequestServer", true);
				intent.putExtra("experience_flag", experienceFlag);
				memberFragment.startActivityForResult(intent, 4114);
			} else if (tag.equals("MC")) {
				// Experience mode always opens the card edit screen. Otherwise, a patient with at
				// least one card goes to edit and a patient with none goes to bind.
				if(experienceFlag) {
					intent = new Intent(context, BindCardEditActivity.class);
					intent.putExtra("patient", patient);
				} else {
					List<ResultCard> cards = patient.getCards();
					Logger.d("====cards : " + cards);
					
					if(cards!=null && cards.size()>0) {
						intent = new Intent(context, BindCardEditActivity.class);
						intent.putExtra("patient", patient);
					} else {
						intent = new Intent(context, BindCardActivity.class);
						intent.putExtra("patient", patient);
					}
				}

				intent.putExtra("experience_flag", experienceFlag);
				memberFragment.startActivityForResult(intent, 4115);

			} else if (tag.equals("MD")) {				
				if(experienceFlag) {
					ToastUtils.showToast(R.string.experience_str);
				} else {
				    intent = new Intent(context, MainSickActivity.class);
				    intent.putExtra("patient", patient);
					memberFragment.startActivityForResult(intent, 4116);
				}			

			} else if (tag.equals("LV")) {
				// With no visits, the listener shows a toast and returns. Otherwise it opens the
				// details of the first record, the same record the section displays, and expects
				// no result.
				ArrayList<ClinicVisitRecord> clinicVisits = patient
						.getClinicVisits();
				if (clinicVisits == null || clinicVisits.size() == 0) {
					ToastUtils.showToast("\u6682\u65e0\u6700\u8fd1\u5c31\u8bca\u8bb0\u5f55");
					return;
				}

				ClinicVisitRecord visitRecord = clinicVisits.get(0);
				intent = new Intent(context, ClinicRecordDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("visitRecord", visitRecord);
				bundle.putBoolean("experience_flag", experienceFlag);
				intent.putExtras(bundle);
				memberFragment.startActivity(intent);

			} else if (tag.equals("LD")) {
				// Any exception raised while building the recipe link is caught and printed, so a
				// tap that fails does nothing visible.
				try {
					if (patient.getLastDrug() == null|| (patient.getLastDrug().getDrugs().size() <= 0)) {
						ToastUtils.showToast("\u6682\u65e0\u6700\u8fd1\u7528\u836f\u4fe1\u606f");
						return;
					}

					// The recipe URL is built from the last drug's visit id, patient id and
					// hospital number. An empty result aborts without a message.
					String url = UrlBuilder.buildRecipeUrl(
							context,
							patient.getLastDrug().getVisitId(),
							patient.getLastDrug().getPatientId(),
							patient.getLastDrug().getHospitalNo());
					if (TextUtils.isEmpty(url)) {
						return;
					}

					intent = new Intent(context, HtmlActivity.class);
					intent.putExtra("urlType", UrlType.RECIPEDATA.getCode().intValue());
					intent.putExtra("url", url);
					// This uses the fragment's own startActivity, not memberFragment's, and no
					// result is expected.
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Each call creates a new view for the record; showInfoViews uses it for the first clinic
	 * visit.
	 */
	private View createVisitView(ClinicVisitRecord visitRecord) {
		ClinicVisitRecrodView clinicVisitRecrodView = new ClinicVisitRecrodView(
				context, visitRecord);

		return clinicVisitRecrodView;
	}

	public Patient getPatient() {
		return patient;
	}

	/**
	 * Only stores the patient; nothing is redrawn until showInfoViews runs.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	
	/**
	 * Copies the scalar profile fields into the existing patient object, which must be non-null.
	 * Cards, allergies, diseases, visits and drugs are left as they are. Nothing is redrawn;
	 * showInfoViews must run for the changes to appear.
	 */
	public void copyPatientInfo(Patient patient) {
		
		if(patient!=null) {
		
			this.patient.setPid(patient.getPid());
			this.patient.setNickName(patient.getNickName());
			
			this.patient.setName(patient.getName());
			this.patient.setSex(patient.getSex());
			this.patient.setBirthday(patient.getBirthday());
			this.patient.setAge(patient.getAge());
			this.patient.setAboBlood(patient.getAboBlood());
			this.patient.setRhBlood(patient.getRhBlood());
			this.patient.setWeight(patient.getWeight());
			this.patient.setHeight(patient.getHeight());
			this.patient.setIdNo(patient.getIdNo());
			this.patient.setMobile(patient.getMobile());
			this.patient.setHeadIcon(patient.getHeadIcon());
			this.patient.setMedicalInstruanceNo(patient.getMedicalInstruanceNo());
			this.patient.setIsAuthorize(patient.getIsAuthorize());
			this.patient.setCommon(patient.getCommon());
			
		}
		
	}
	
	public MedicalMemberFragment getMemberFragment() {
		return memberFragment;
	}

	/**
	 * Must be set before any section is tapped, because most taps start activities through this
	 * fragment.
	 */
	public void setMemberFragment(MedicalMemberFragment medicalMemberFragment) {
		this.memberFragment = medicalMemberFragment;
	}

}
