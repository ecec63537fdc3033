/*
 * A generic single-choice list popup inflated from popup_member_list. add fills items and the
 * names adapter together, so a row's position indexes its item. getView reads selected to style
 * each row; a tap or setSelectedPosition changes it and redraws the list. Subclasses provide a
 * typed add and wrap their typed listener in OnSelectListener.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

import java.util.ArrayList;
import java.util.List;

/** The one list popup behind AttentionPopup and PatientPopup: names in rows, the selected one marked. */
class MemberListPopup<T> extends PopupWindow {

    interface OnSelectListener<T> {
        void onSelected(T item, int position);
    }

    /**
     * Parallel to names: the same position holds the same member.
     */
    private final List<T> items = new ArrayList<>();
    private final ArrayAdapter<String> names;
    /**
     * -1 leaves every row unmarked.
     */
    private int selected = -1;
    private OnSelectListener<T> listener;

    MemberListPopup(Context context, int width, int height) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_member_list, null), width, height, true);
        // Half-transparent black fills the popup outside the list; the background also lets an
        // outside touch close it.
        setBackgroundDrawable(new ColorDrawable(0x80000000));
        setOutsideTouchable(true);
        // R.id.tv_member_name is the text view in each row layout that receives the name.
        names = new ArrayAdapter<String>(context, R.layout.item_popup_member, R.id.tv_member_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Set on every bind, so a recycled row that was marked is reset.
                view.setSelected(position == selected);
                ((TextView) view).setTextColor(context.getResources().getColor(
                        position == selected ? R.color.them_color : R.color.textcolor_dark));
                return view;
            }
        };
        ListView list = (ListView) getContentView().findViewById(R.id.lv_member);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mark moves before the listener runs, and the popup stays open.
                selected = position;
                names.notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelected(items.get(position), position);
                }
            }
        });
        // A click on the content view itself, rather than on a list row, closes the popup.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    void add(T item, String name) {
        items.add(item);
        names.add(name);
    }

    void setOnSelectListener(OnSelectListener<T> listener) {
        this.listener = listener;
    }

    /**
     * No range check; a position outside the list marks no row.
     */
    public void setSelectedPosition(int position) {
        selected = position;
        names.notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // Same as setSelectedPosition.
        setSelectedPosition(index);
    }

    /** Shows the list right under the anchor (the title bar). */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    /**
     * Same as show.
     */
    public void showAt(View anchor) {
        show(anchor);
    }
}
