/*
 * Binds a list of Item entries to rows inflated from the layout id given at construction, each
 * showing an icon and a caption. The icon is the drawable id when positive, otherwise an image
 * loaded from the item's URL. The caption is des, falling back to serviceName when empty. Taps and
 * long presses go to onItemClickListener with the holder's current position.
 */
package com.landatro.mobilemrb.others.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.launcher.vo.Item;
import com.zhuxing.frame.utils.ImageLoaderUtils;

import java.util.List;

/**
 * Recycler适配器
 */
public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {

    private List<Item> dataList;
    private Context context;
    private int resource;
    private LayoutInflater inflater;

    public MyRecyclerAdapter(Context context, int resource, List<Item> dataList) {
        this.context = context;
        this.resource = resource;
        // Stores the caller's list directly; it must not be null, since getItemCount calls size on
        // it, and changes to it show only after the adapter is notified.
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent for layout parameters but false, so RecyclerView attaches the row
        // itself.
        View view = inflater.inflate(resource, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        int icon = dataList.get(position).getIcon();
        // An icon of 0 or below means no local drawable, so the URL is used instead.
        if (icon > 0) {
            holder.iv_icon.setImageResource(icon);
        } else {
            String iconUrl = dataList.get(position).getIconUrl();
            ImageLoaderUtils.glide(context, iconUrl, holder.iv_icon);
        }
        String des = dataList.get(position).getDes();
        if (!TextUtils.isEmpty(des)) {
            holder.tv_des.setText(des);
        } else {
            String serviceName = dataList.get(position).getServiceName();
            holder.tv_des.setText(serviceName);
        }

        // Handlers are attached only if a listener is already set when the row is bound, so set it
        // before the list is shown.
        if (onItemClickListener != null) {

            holder.item_rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reports where the row is now, not where it was bound, and
                    // can be RecyclerView.NO_POSITION while the row has no current position.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            });

            holder.item_rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemClickListener.onItemLongClick(holder.getAdapterPosition());
                    // Returning true consumes the long press so the click handler does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        View item_rootView;
        ImageView iv_icon;
        TextView tv_des;

        MyViewHolder(View itemView) {
            super(itemView);
            item_rootView = itemView.findViewById(R.id.item_rootView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_des = (TextView) itemView.findViewById(R.id.tv_des);
        }
    }

    //item点击的回调接口
    public interface onItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    private onItemClickListener onItemClickListener;

    public void setOnItemClickListener(MyRecyclerAdapter.onItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
