/*
 * Shows one doctor-info page per entry in a ViewPager. The entries are Attention records from
 * AttentionCache in normal mode, or stored patients from DbService in experience mode. A row of
 * hexagon avatars acts as the tab indicator for the pager. initData reads the saved page index and
 * creates the IndicatorBinder and adapter, then builds parallel lists of hexagons and pages from
 * the mode's source and replaces the pager's scroller. The listener in setListener writes each
 * newly shown page index back to AttentionCache, and onStart reads it again so the pager reopens
 * on that page. Page fragments are cached by pid so that rebuilt lists reuse them.
 */
package com.landatro.mobilemrb.friend.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.FixedSpeedScroller;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.friend.adapter.DoctorPagerAdapter;
import com.landatro.mobilemrb.ui.MainActivity;
import com.landatro.viewpagerindicator.indicator.ScrollIndicatorView;
import com.landatro.viewpagerindicator.indicator.TransitionIndicator;
import com.landatro.viewpagerindicator.indicator.IndicatorBinder;
import com.landatro.viewpagerindicator.indicator.slidebar.SlideScrollBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.landatro.mobilemrb.utils.DensityUtil;
/**
 * mainActivity must be set, by onAttach or the one-argument constructor, before initData, onStart
 * or the page listener run, because all of them call isExperience on it.
 */
public class MedicalFriendFragment extends BaseFragment {
    TitleBarView titleBar;// 标题布局
    ViewPager doctorVisitPager;
    // 就诊人头像导航栏
    ScrollIndicatorView tabIndicator;
    private DoctorPagerAdapter tabAdapter;
    /**
     * Source list in normal mode; in experience mode it stays unset and patients is used instead.
     */
    private ArrayList<Attention> attentions;
    /**
     * Source list in experience mode, read from the database in initData.
     */
    private List<Patient> patients;
    LinearLayout contentLayout;
    /**
     * 当前就诊人的位置标识
     */
    private int currentPos = 0;
    /**
     * Page fragments keyed by pid, so a rebuild reuses the instance already made for a pid.
     * Entries are never removed here.
     */
    private Map<String, Fragment> fragmentCache = new LinkedHashMap<>();
    /**
     * Pages in display order, index-aligned with hexagonViews; the two lists go together to
     * tabAdapter.setData.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Map<String, HexagonView> hexagonCache = new HashMap<>();
    private ArrayList<HexagonView> hexagonViews = new ArrayList<>();

    /**
     * Builds one hexagon and one page per attention, in the same order, and wires them into the
     * indicator; the hexagon at currentPos starts selected.
     */
    private void initHexagonsFromAttentions() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(DensityUtil.dip2px(55f),
                DensityUtil.dip2px(65f));
        // One LayoutParams object is shared by every hexagon; width and height are converted from
        // dip, but these margins are raw pixels.
        llp.setMargins(15, 5, 15, 5);
        // A new list is assigned to the field, so the selection listener below, which reads the
        // field, always restyles the current views.
        hexagonViews = new ArrayList<>();
        hexagonViews.clear();
        for (int i = 0; i < attentions.size(); i++) {
            HexagonView hexagonView = (HexagonView) layoutInflater.inflate(
                    R.layout.hexagon, null);
            hexagonView.setClickable(false);
            Attention attention = attentions.get(i);
            // The label prefers the nickname and falls back to the name.
            hexagonView.setmAutoText(TextUtils.isEmpty(attention.getNickName()) ? attention.getName() : attention.getNickName());
            // Only the entry marked as self with no nickname and no name gets the current user's
            // login name, and only if that is non-empty; otherwise the label stays as set above.
            if(attention.getIsSelf() == 1 && TextUtils.isEmpty(attention.getNickName()) && TextUtils.isEmpty(attention.getName())){
                User currentUser = MainApplication.getCurrentUser();
                if(currentUser != null){
                    String loginName = currentUser.getLoginName();
                    if(!TextUtils.isEmpty(loginName)){
                        hexagonView.setmAutoText(loginName);
                    }
                }
            }
            // A stored icon path under the key pid + "icon" takes precedence; an empty result
            // means none was saved, so the head icon is loaded through loadImage instead.
            String patientIcon = (String) SPUtils.get(context,attention.getPid() + "icon", "");
            if (TextUtils.isEmpty(patientIcon)) {
                loadImage(hexagonView, attention.getHeadIcon(), false, 1);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(patientIcon);
                hexagonView.setImageBitmap(bitmap);
            }
            // Example: with three attentions and currentPos 2, only the third hexagon starts in
            // the selected style.
            if (i == currentPos) {
                hexagonView.setDisplayStyle(HexagonView.STYLE_SELECTED);
            } else {
                hexagonView.setDisplayStyle(HexagonView.STYLE_NORMAL);
            }
            hexagonView.setLayoutParams(llp);
            hexagonViews.add(hexagonView);
        }
        fragments.clear();
        // If an attention with pid "a" was already shown, its earlier DoctorInfoViewFragment is
        // added again rather than a new one with fresh arguments.
        for (int i = 0; i < attentions.size(); i++) {
            if (fragmentCache.get(attentions.get(i).getPid()) != null) {
                fragments.add(fragmentCache.get(attentions.get(i).getPid()));
            } else {
                DoctorInfoViewFragment doctorInfoView = new DoctorInfoViewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("attention", attentions.get(i));
                doctorInfoView.setArguments(bundle);
                fragments.add(doctorInfoView);
                fragmentCache.put(attentions.get(i).getPid(), doctorInfoView);
            }
        }

        // This indicator setup is repeated unchanged in initHexagonsFromPatients.
        tabIndicator.setSplitAuto(false);
        tabIndicator.setScrollBar(new SlideScrollBar(context, 0, 1));
        tabIndicator.setOnTransitionListener(
                new TransitionIndicator.OnTransitionListener() {

                    @Override
                    public void onTransition(View from, int which,
                                             float progress) {

                    }

                    @Override
                    public void onTransitionSelected(int position) {
                        for (int i = 0; i < hexagonViews.size(); i++) {
                            HexagonView preView = hexagonViews.get(i);
                            if (i == position) {
                                preView.setDisplayStyle(HexagonView.STYLE_SELECTED);
                            } else {
                                preView.setDisplayStyle(HexagonView.STYLE_NORMAL);
                            }
                        }
                    }
                });
        // Both lists were built from attentions, so they have the same length and matching
        // indexes.
        tabAdapter.setData(fragments, hexagonViews);
        // Giving the adapter to the binder ties the hexagon row and the pager together.
        indicatorHelper.setAdapter(tabAdapter);
    }

    private IndicatorBinder indicatorHelper;

    /**
     * Last page index reported by onItemChanged, -1 until the first report; it is kept across
     * saved state, so a restored fragment does not save the same index again.
     */
    private int lastShownPos = -1;

    /**
     * No-argument constructor used when the system recreates the fragment; mainActivity then comes
     * from onAttach.
     */
    public MedicalFriendFragment() {
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Saved under "currentShowPos", the key that onRestoreState reads.
        outState.putInt("currentShowPos", lastShownPos);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 if the key is absent.
            lastShownPos = savedInstanceState.getInt("currentShowPos");
        }
    }

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friend, null);
        downArrow = getResources().getDrawable(R.drawable.down_arrow);
        upArrow = getResources().getDrawable(R.drawable.nav_arrow_up);
        return rootView;
    }

    Drawable downArrow = null;
    Drawable upArrow = null;

    @Override
    public void initWidget(View view) {
        titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
        doctorVisitPager = (ViewPager) view.findViewById(R.id.doctor_visit_pager);
        tabIndicator = (ScrollIndicatorView) view.findViewById(R.id.pager_tab_stip);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Each mode has its own stored position, so experience mode and normal mode each remember
        // their own page.
        currentPos = mainActivity.isExperience() ? AttentionCache.getExperiencePosition() : AttentionCache.getCurrentPosition();
        titleBar.setTitleText("医生");
        // The binder has to exist before either init method runs, because both call
        // indicatorHelper.setAdapter.
        indicatorHelper = new IndicatorBinder(tabIndicator, doctorVisitPager);
        // The pages are nested fragments, so they are managed by the child fragment manager.
        tabAdapter = new DoctorPagerAdapter(getChildFragmentManager());
        if (mainActivity.isExperience()) {
            this.patients = DbService.getInstance(context).getAllShowPatients();
            initHexagonsFromPatients();
        } else {
            attentions = AttentionCache.getNeedShowAttentions(context);
            initHexagonsFromAttentions();
        }
        // Runs after doctorVisitPager was found in initWidget, since it replaces that pager's
        // scroller.
        replaceViewPagerScroller();
    }

    @Override
    public void setListener() {
        indicatorHelper.setOnIndicatorListener(new IndicatorBinder.OnIndicatorListener() {
            @Override
            public void onItemSelected(View view, int position) {

            }

            @Override
            public void onItemChanged(int previousPos, int currentPos) {
                if (lastShownPos != currentPos) {
                    lastShownPos = currentPos;
                    MedicalFriendFragment.this.currentPos = currentPos;
                    if(mainActivity.isExperience()) {
                        AttentionCache.saveExperiencePosition(context, MedicalFriendFragment.this.currentPos);
                    } else {
                        AttentionCache.saveCurrentPosition(context, MedicalFriendFragment.this.currentPos);
                    }
                }
            }
        });
    }

    /**
     * Same flow as initHexagonsFromAttentions, except pages receive the patient plus
     * experience_flag true, and pages are built before hexagons. Each avatar uses a fixed default
     * image and zero border, and its label is the nickname with no fallback.
     */
    private void initHexagonsFromPatients(){
        fragments.clear();
        for (int i = 0; i < patients.size(); i++) {
            if (fragmentCache.get(patients.get(i).getPid()) != null) {
                fragments.add(fragmentCache.get(patients.get(i).getPid()));
            } else {
                DoctorInfoViewFragment doctorInfoView = new DoctorInfoViewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("patient", patients.get(i));
                bundle.putBoolean("experience_flag", true);
                doctorInfoView.setArguments(bundle);
                fragments.add(doctorInfoView);
                fragmentCache.put(patients.get(i).getPid(), doctorInfoView);
            }
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(DensityUtil.dip2px(55f),
                DensityUtil.dip2px(65f));
        // Vertical margins here are 10 pixels, against 5 in the attention version.
        llp.setMargins(15, 10, 15, 10);
        hexagonViews = new ArrayList<>();
        hexagonViews.clear();
        for (int i = 0; i < patients.size(); i++) {
            HexagonView hexagonView = (HexagonView) layoutInflater.inflate(
                    R.layout.hexagon, null);
            Patient patient = patients.get(i);
            hexagonView.setImageResource(R.drawable.defaul_m_icon);
            hexagonView.setmBorderWidth(DensityUtil.dip2px(0f));
            hexagonView.setmAutoText(patient.getNickName());

            if (i == currentPos) {
                hexagonView.setDisplayStyle(HexagonView.STYLE_SELECTED);
            } else {
                hexagonView.setDisplayStyle(HexagonView.STYLE_NORMAL);
            }
            hexagonView.setLayoutParams(llp);
            hexagonViews.add(hexagonView);
        }
        tabIndicator.setSplitAuto(false);
        tabIndicator.setScrollBar(new SlideScrollBar(context, 0, 1));
        tabIndicator.setOnTransitionListener(
                new TransitionIndicator.OnTransitionListener() {

                    @Override
                    public void onTransition(View from, int which,
                                             float progress) {

                    }

                    @Override
                    public void onTransitionSelected(int position) {
                        for (int i = 0; i < hexagonViews.size(); i++) {
                            HexagonView preView = hexagonViews.get(i);
                            if (i == position) {
                                preView.setDisplayStyle(HexagonView.STYLE_SELECTED);
                            } else {
                                preView.setDisplayStyle(HexagonView.STYLE_NORMAL);
                            }
                        }
                    }
                });
        tabAdapter.setData(fragments, hexagonViews);
        indicatorHelper.setAdapter(tabAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The position is read again on every start, so the pager opens on the index last stored
        // for the current mode.
        currentPos = mainActivity.isExperience() ? AttentionCache.getExperiencePosition() : AttentionCache.getCurrentPosition();
        // Passing false asks for a jump to the page rather than an animated scroll; refresh and
        // invalidate then redraw indicator and pager.
        indicatorHelper.setCurrentItem(currentPos, false);
        indicatorHelper.refresh();
        doctorVisitPager.invalidate();
    }

    // Swaps the ViewPager's internal scroller via reflection to control page scroll speed
    private void replaceViewPagerScroller() {
        Field mField;
        try {
            // Reads ViewPager's private mScroller field by reflection. If the field is absent,
            // NoSuchFieldException is swallowed and the default scroller stays in place.
            mField = ViewPager.class.getDeclaredField("mScroller");

            mField.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(
                    doctorVisitPager.getContext());
            // Replaces the pager's scroller with a FixedSpeedScroller built on the pager's own
            // context.
            mField.set(doctorVisitPager, mScroller);
        } catch (NoSuchFieldException e) {

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a caller supply the activity before attach; the lint check is suppressed because the
     * system recreates fragments through the no-argument constructor instead.
     */
    @SuppressLint("ValidFragment")
    public MedicalFriendFragment(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that is not a MainActivity fails here at attach time with a
            // ClassCastException carrying the activity's description.
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    private MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
