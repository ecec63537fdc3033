/*
 * Supplies a tab indicator and pager with member pages and their hexagon tabs. setData or
 * setPatientData must run before the pager asks for counts, since they fill the tab names and set
 * the fragment list; names and fragments are expected to have the same length. setPosition marks
 * which tab is drawn selected and takes effect when tabs are next built. The add hexagon is made
 * by the caller and handed back as the last tab.
 */
package com.landatro.mobilemrb.member.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.viewpagerindicator.indicator.IndicatorBinder;

import java.util.ArrayList;

/**
 * The old Members tab's pages: page i is member i's summary, its tab the member's hexagon (name
 * shown, the selected one outlined). One tab more than pages: the trailing "add member" hexagon,
 * which takes its own taps.
 */
public class MemberPagerAdapter extends IndicatorBinder.IndicatorFragmentPagerAdapter {

    private final Context context;
    /**
     * Replaced, not copied, by setPages; starts empty so getCount is 0 before any data arrives.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final ArrayList<String> names = new ArrayList<String>();
    private HexagonView addView;
    /**
     * Index of the tab drawn as selected; 0 until setPosition is called.
     */
    private int position;

    public MemberPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setData(ArrayList<Fragment> fragments, ArrayList<Attention> attentions, HexagonView addView, boolean experience) {
        names.clear();
        for (Attention attention : attentions) {
            names.add(attention.getDisplayName());
        }
        setPages(fragments, addView);
    }

    public void setPatientData(ArrayList<Fragment> fragments, ArrayList<Patient> patients, HexagonView addView, boolean experience) {
        names.clear();
        for (Patient patient : patients) {
            // The nickname wins when present; a patient without one shows its name.
            names.add(patient.getNickName() != null ? patient.getNickName() : patient.getName());
        }
        setPages(fragments, addView);
    }

    private void setPages(ArrayList<Fragment> fragments, HexagonView addView) {
        this.fragments = fragments;
        this.addView = addView;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getTabCount() {
        // The extra tab sits at index getCount(): with 3 members, tabs 0 to 2 are members and tab
        // 3 is the add hexagon.
        return getCount() + 1;
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if (position == getCount()) {
            return addView;
        }
        // A recycled view is reused only if it is a member hexagon; the add view is never reshaped
        // into a member tab, so it stays the trailing one.
        HexagonView hexagon = convertView instanceof HexagonView && convertView != addView
                ? (HexagonView) convertView
                : (HexagonView) LayoutInflater.from(context).inflate(R.layout.hexagon, container, false);
        // Each tab is 55 by 65 dp, converted to pixels for this screen.
        hexagon.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 55.0F), DensityUtil.dip2px(context, 65.0F)));
        hexagon.setmAutoText(names.get(position));
        hexagon.setDisplayStyle(HexagonView.DISPLAY_STYLE_TEXT);
        hexagon.setDisplayStyle(position == this.position ? HexagonView.STYLE_SELECTED : HexagonView.STYLE_NORMAL);
        return hexagon;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        return fragments.get(position);
    }
}
