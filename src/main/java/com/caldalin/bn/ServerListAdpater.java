/*
 * Backs the server list screen: each row is inflated from one layout and filled with a
 * ServerModel's name and address, taken by position from a list the adapter holds.
 */
package com.caldalin.bn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldalin.bn.DataModel.ServerModel;

import java.util.List;

/**
 * One row per found server, showing its name and address.
 */
public class ServerListAdpater extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list itself, so rows show whatever it holds when the list view asks.
     */
    private List<ServerModel> mServerList;

    public ServerListAdpater(Context context, List<ServerModel> serverList) {
        mContext = context;
        mServerList = serverList;
    }

    @Override
    public int getCount() {
        return mServerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mServerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a click's id equals its row number.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused and only its texts replaced; attachToRoot is false because
            // the list view adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_server_list_item, parent, false);
        }
        ServerModel model = mServerList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_server_name)).setText(model.getServerName());
        ((TextView) convertView.findViewById(R.id.tv_server_address)).setText(model.getServerAddress());
        return convertView;
    }
}
