/*
 * Binds message rows, setting every field on each call so recycled rows carry nothing over. The
 * read state is worked out per row in getView, from a shared preference for the welcome item and
 * from each message's own flag for the rest, so a change to either shows only after the list is
 * redrawn.
 */
package com.landatro.mobilemrb.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.vo.MessageInfo;
import com.zhuxing.frame.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The old messages tab's rows: title, content and date, with a dot while unread. A server message is
 * read when isRead is 1; the local welcome item (msgType 0) when the preference "msgIsRead" is true.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * setData replaces this with the caller's list; null is allowed and counts as empty in
     * getCount.
     */
    private List<MessageInfo> messages = new ArrayList<>();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<MessageInfo> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        MessageInfo message = messages.get(position);
        // With the preference unset, the default false keeps the welcome item unread; for other
        // messages any isRead other than 1 means unread.
        boolean read = message.getMsgType() == 0 ? (boolean) SPUtils.get(context, "msgIsRead", false)
                : message.getIsRead() == 1;
        ((TextView) view.findViewById(R.id.tv_msg_title)).setText(message.getTitle());
        ((TextView) view.findViewById(R.id.tv_msg_content)).setText(message.getContent());
        ((TextView) view.findViewById(R.id.tv_msg_date)).setText(message.getDate());
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up alike.
        view.findViewById(R.id.iv_msg_unread).setVisibility(read ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
