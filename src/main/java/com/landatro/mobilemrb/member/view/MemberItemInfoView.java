/*
 * Builds one info row from an inflated layout holding an icon, a title and a detail container, and
 * adds it as the only child of this LinearLayout, filling it. setItemInfo fills the icon and the
 * title. setItemViews replaces the detail container's children. getItemDetail exposes that
 * container to callers.
 */
package com.landatro.mobilemrb.member.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

import java.util.List;

public class MemberItemInfoView extends LinearLayout {

    private Context context;
    private ImageView icon;//头像标识
    private TextView title;//标题
    private LinearLayout detail;//详细内容

    /**
     * One params instance is passed to every addView call in setItemViews: wrap-content size, 5 px
     * margins on each side, left gravity.
     */
    private LayoutParams itemParams;

    public MemberItemInfoView(Context context) {
        this(context, null);
    }

    public MemberItemInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with a null root drops the layout root's own params, so the MATCH_PARENT
        // params given to addView below decide its size.
        View view = View.inflate(context, R.layout.view_member_item_info, null);
        icon = (ImageView) view.findViewById(R.id.item_icon);
        title = (TextView) view.findViewById(R.id.item_title);
        detail = (LinearLayout) view.findViewById(R.id.item_detail);

        //实例化布局参数
        itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(5, 5, 5, 5);
        itemParams.gravity = Gravity.LEFT;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes a drawable resource id for the icon and plain text for the title.
     */
    public void setItemInfo(int resourceId, String title) {
        icon.setImageResource(resourceId);
        this.title.setText(title);
        this.invalidate();
    }

    /**
     * 添加子View
     */
    public void setItemViews(List<View> itemViews) {
        // A null list leaves the current detail children in place. A non-null list, even an empty
        // one, clears them first, so an empty list empties the row. requestLayout runs in both
        // cases.
        if (itemViews != null) {
            detail.removeAllViews();
            int subViewWidth = 0;
            for (int i = 0; i < itemViews.size(); i++) {
                detail.measure(0, 0);
                // Each view must not already have a parent, or addView rejects it; views are
                // appended in list order.
                detail.addView(itemViews.get(i), itemParams);
                subViewWidth += itemViews.get(i).getWidth();
            }
        }
        MemberItemInfoView.this.requestLayout();
    }

    /**
     * Children added or removed through this container bypass setItemViews' clearing step.
     */
    public LinearLayout getItemDetail() {
        return detail;
    }
}
