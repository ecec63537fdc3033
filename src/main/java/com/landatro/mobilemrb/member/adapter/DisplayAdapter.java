/*
 * Backs the display settings list with two sections in one adapter: positions below the item count
 * are page items, the rest are members offset by that count. Each row's switch writes straight
 * into one of two maps, item code or member pid to 1 or 0, which the caller reads back through the
 * getters to save. A constructor fills the members and their map; setItems must then be called to
 * add the items from the saved config, and it refreshes the list.
 */
package com.landatro.mobilemrb.member.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.jhlibrary.view.SwitchButton;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.member.vo.DisplayItem;
import com.landatro.mobilemrb.utils.CacheUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The display settings: first the member page's items, then the members, each with a switch
 * (row id switch_btn). An item starts from the saved display config (absent = shown), a member
 * from its isShow; the members are the cached ones, or the demo patients in experience mode.
 */
public class DisplayAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<DisplayItem> items = new ArrayList<DisplayItem>();
    /**
     * Each entry is {pid, name}: index 0 is the key into memberConfigs, index 1 the text shown.
     */
    private final ArrayList<String[]> members = new ArrayList<String[]>();
    /**
     * LinkedHashMap keeps codes in the order setItems put them; a code that repeats keeps one
     * entry holding the last item's value.
     */
    private final Map<String, Integer> displayConfigs = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> memberConfigs = new LinkedHashMap<String, Integer>();

    public DisplayAdapter(Context context) {
        this.context = context;
        ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
        if (attentions != null) {
            for (Attention a : attentions) {
                members.add(new String[]{a.getPid(), a.getDisplayName()});
                // The cached isShow is stored as is; a pid seen twice adds two rows but one config
                // entry, so both rows' switches write the same key.
                memberConfigs.put(a.getPid(), a.getIsShow());
            }
        }
    }

    public DisplayAdapter(Context context, ArrayList<Patient> patients) {
        this.context = context;
        if (patients != null) {
            for (Patient p : patients) {
                members.add(new String[]{p.getPid(), p.getName()});
                // The patient's boolean becomes 1 or 0 so both constructors fill memberConfigs
                // with the same values.
                memberConfigs.put(p.getPid(), p.isShow() ? 1 : 0);
            }
        }
    }

    public void setItems(ArrayList<DisplayItem> displayItems) {
        items.clear();
        // The items are copied in, so later changes to the caller's list leave the rows alone;
        // displayConfigs is not cleared, so codes from an earlier call stay in it.
        items.addAll(displayItems);
        Map<String, Integer> saved = AttentionCache.getDisplayConfig(context);
        for (DisplayItem item : items) {
            // A code missing from the saved config counts as shown: with saved {EH: 0}, item EH
            // starts off and item MD starts on.
            item.setIsShow(saved.containsKey(item.getCode()) ? saved.get(item.getCode()) : 1);
            displayConfigs.put(item.getCode(), item.getIsShow());
        }
        notifyDataSetChanged();
    }

    /** Item code -> 1 shown / 0 hidden, as the switches stand. */
    public Map<String, Integer> getDisplayConfigs() {
        return displayConfigs;
    }

    /** Member pid -> 1 shown / 0 hidden, as the switches stand. */
    public Map<String, Integer> getMemberConfigs() {
        return memberConfigs;
    }

    @Override
    public int getCount() {
        return items.size() + members.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 4 items and 2 members, position 5 returns members.get(1), a String[]
        // rather than a DisplayItem, so callers must check the type.
        return position < items.size() ? items.get(position) : members.get(position - items.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_display_setting, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
        TextView name = (TextView) convertView.findViewById(R.id.item_text);
        SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.switch_btn);
        // configs and key pick the map and entry this row's switch edits, so the listener below
        // needs no section check.
        final Map<String, Integer> configs;
        final String key;
        if (position < items.size()) {
            DisplayItem item = items.get(position);
            icon.setImageResource(item.getIconRes());
            name.setText(item.getName());
            configs = displayConfigs;
            key = item.getCode();
        } else {
            String[] member = members.get(position - items.size());
            icon.setImageResource(R.drawable.defaul_m_icon);
            name.setText(member[1]);
            configs = memberConfigs;
            key = member[0];
        }
        // The old listener is dropped first so that setting the state below cannot reach the
        // listener of the row this recycled view showed before.
        switchButton.setOnToggleChanged(null);
        // A value of 1 turns the switch on; any other value, such as 0, turns it off.
        if (configs.get(key) == 1) {
            switchButton.setToggleOn(false);
        } else {
            switchButton.setToggleOff(false);
        }
        switchButton.setOnToggleChanged(new SwitchButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // Writes straight into the shared map, so getDisplayConfigs and getMemberConfigs
                // see each change at once, with no save step here.
                configs.put(key, on ? 1 : 0);
            }
        });
        return convertView;
    }
}
