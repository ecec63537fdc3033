/*
 * Lists Attention members. Depending on isEdit, each row shows either a bound layout with the name
 * and a masked id number or an unbound layout with just the name. In delete mode each row gets a
 * checkbox; checked members are kept in attentionState, which survives setData and setDelete, and
 * every check or uncheck is reported to the onDeleteChooseListener. Rows whose showFlag is 1 keep
 * their checkbox hidden so they cannot be chosen.
 */
package com.landatro.mobilemrb.others.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.home.vo.Attention;

import java.util.ArrayList;
import java.util.List;

public class MemberManageAdapter extends BaseAdapter {

    private boolean isDelete=false;
    private Context context;

    private ArrayList<Attention> attentionList;//会员管理显示的数据
    /**
     * Membership is tested with contains and remove, so it relies on Attention's equals; nothing
     * here ever clears it, even when the data or mode changes.
     */
    private List<Attention> attentionState;//存放已勾选待删除的成员信息
    private final LayoutInflater inflater;

    public MemberManageAdapter(Context context ) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        attentionState = new ArrayList<>();
    }

    /**
     * Replaces the list and mode together and redraws, keeping earlier checked selections.
     */
    public void setData(ArrayList<Attention> attentions,boolean isDelete) {
        this.isDelete = isDelete;
        attentionList = attentions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return attentionList == null ? 0 : attentionList.size();
    }

    @Override
    public Object getItem(int i) {
        return attentionList != null ? attentionList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_member_manage, null);
            viewHolder.ll_bind = (RelativeLayout) convertView.findViewById(R.id.rl_bind);
            viewHolder.ll_unbind = (RelativeLayout) convertView.findViewById(R.id.rl_unbind);
            viewHolder.cb_delete = (CheckBox) convertView.findViewById(R.id.cb_delete);
            viewHolder.tv_bindName = (TextView) convertView.findViewById(R.id.tv_bindName);
            viewHolder.tv_idNo = (TextView) convertView.findViewById(R.id.tv_idNo);
            viewHolder.tv_unbindName = (TextView) convertView.findViewById(R.id.tv_unbindName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (attentionList!=null){
            final Attention attention=attentionList.get(i);
            String idNo=attention.getIdNo();
            String idNoHide="";
            // Masks only ids longer than ten characters: the first four and last four stay, digits
            // between become *, and other characters stay. For example, 12345678901X becomes
            // 1234****901X, while shorter or empty ids leave idNoHide empty.
            if (!TextUtils.isEmpty(idNo)&&idNo.length()>10){
                String start = idNo.substring(0,4);
                String end = idNo.substring(4,idNo.length()-4).replaceAll("\\d", "*");
                String no = idNo.substring(idNo.length()-4, idNo.length());
                idNoHide = start+end+no;
            }
            String name=attention.getName();
            attention.getPid();
            int showFlag = attention.getShowFlag();
            // Sets the check from attentionState on every bind, since a recycled row would
            // otherwise keep another member's check mark.
            viewHolder.cb_delete.setChecked(attentionState.contains(attention));
            if (isDelete){
                viewHolder.cb_delete.setVisibility(View.VISIBLE);
                // INVISIBLE, unlike the GONE used outside delete mode, keeps the checkbox's space
                // while making this member unselectable.
                if (showFlag==1){
                    viewHolder.cb_delete.setVisibility(View.INVISIBLE);
                }
            }else {
                viewHolder.cb_delete.setVisibility(View.GONE);
            }
            boolean isEdit = attention.isEdit();
            // Only the bound layout shows the masked id; the hidden layout uses INVISIBLE so both
            // keep their space.
            if (isEdit){
                viewHolder.ll_unbind.setVisibility(View.INVISIBLE);
                viewHolder.ll_bind.setVisibility(View.VISIBLE);
                viewHolder.tv_bindName.setText(name);
                viewHolder.tv_idNo.setText(idNoHide);
            }else {
                viewHolder.ll_bind.setVisibility(View.INVISIBLE);
                viewHolder.ll_unbind.setVisibility(View.VISIBLE);
                viewHolder.tv_unbindName.setText(name);
            }
            final ViewHolder holder = viewHolder;
            viewHolder.cb_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click arrives after the checkbox has toggled itself, so isChecked is the
                    // new state. The listener is called without a null check, so it must be set
                    // before delete mode is used.
                    if (holder.cb_delete.isChecked()) {
                        attentionState.add(attention);
                        onDeleteChooseListener.deleteChoosed(attention);
                    } else {
                        attentionState.remove(attention);
                        onDeleteChooseListener.deleteCancel(attention);
                    }
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        private RelativeLayout ll_bind;
        private RelativeLayout ll_unbind;
        private CheckBox cb_delete;
        private TextView tv_bindName;
        private TextView tv_idNo;
        private TextView tv_unbindName;
    }

    public interface onDeleteChooseListener{
        void deleteChoosed(Attention attention);

        void deleteCancel(Attention attention);
    }

    private onDeleteChooseListener onDeleteChooseListener;

    public void setOnDeleteChooseListener(MemberManageAdapter.onDeleteChooseListener onDeleteChooseListener) {
        this.onDeleteChooseListener = onDeleteChooseListener;
    }

    public boolean isDelete() {
        return isDelete;
    }

    /**
     * Unlike setData, this only changes the mode; selections in attentionState stay.
     */
    public void setDelete(boolean delete) {
        isDelete = delete;
        notifyDataSetChanged();
    }
}
