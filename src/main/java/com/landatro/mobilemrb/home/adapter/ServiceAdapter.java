/*
 * Shows one row per service. setData swaps in the list, with null becoming empty, and getView
 * inflates item_home_service only when no recycled view exists, then sets just the name text.
 */
package com.landatro.mobilemrb.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.home.vo.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the home page's hospital services: the service's name.
 */
public class ServiceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ServiceInfo> serviceInfoList = new ArrayList<>();

    public ServiceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<ServiceInfo> serviceInfoList) {
        // The list is held by reference, not copied, and is read at each draw; a null list shows
        // no rows.
        this.serviceInfoList = serviceInfoList == null ? new ArrayList<ServiceInfo>() : serviceInfoList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return serviceInfoList.size();
    }

    @Override
    public ServiceInfo getItem(int position) {
        return serviceInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false so that the list widget, not this call, attaches
            // the row to the parent.
            convertView = inflater.inflate(R.layout.item_home_service, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_serviceName)).setText(getItem(position).getServiceName());
        return convertView;
    }
}
