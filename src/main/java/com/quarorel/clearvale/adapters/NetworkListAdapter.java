/*
 * Adapts a list of Network objects to a list widget, building each row from one of two layouts
 * chosen by a mode flag fixed at construction. In the default mode a row shows only the network
 * name. In edit mode the row also carries a delete button whose tag holds that network's id, so a
 * click handler can tell which network the row stands for. getCount, getItem and getItemId
 * tolerate a null list or an out-of-range index and return 0 or null. getView instead reads the
 * list directly at the given position.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.Network;

import java.util.ArrayList;

public class NetworkListAdapter extends BaseAdapter {
    private ArrayList<Network> networks;
    private LayoutInflater mInflater;
    /**
     * When true, rows use the edit layout with a delete button; only the three-argument
     * constructor can set it.
     */
    private boolean show = false;
    private Context mContext;

    public NetworkListAdapter(Context context, ArrayList<Network> data) {
        networks = data;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public NetworkListAdapter(Context context, ArrayList<Network> data, boolean show) {
        networks = data;
        mContext = context;
        this.show = show;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows.
        return (networks!=null) ? networks.size() : 0;
    }

    @Override
    public Object getItem(final int index) {
        // Returns null for a null or empty list or any index outside 0..size-1; for example, with
        // 3 networks index 3 gives null.
        return (networks!=null && networks.size() > 0 && index >= 0 && index < networks.size()) ?
                networks.get(index) : null;
    }

    @Override
    public long getItemId(final int index) {
        // Uses the network's own id rather than its position, so the id stays tied to the item; a
        // miss falls back to 0.
        return (networks!=null && networks.size() > 0 && index >= 0 && index < networks.size()) ? networks.get(index).getId() : 0;
    }

    public ArrayList<Network> getNetworks() { return networks; }

    /**
     * Only the reference is replaced; the widget redraws only after notifyDataSetChanged is called
     * on this adapter.
     */
    public void setNetworks(ArrayList<Network> networks) { this.networks = networks; }

    @Override
    public View getView(final int position, View networkItemView, ViewGroup parent) {
        View useView;

        // A fresh row is inflated on every call and the recycled networkItemView is ignored, so
        // nothing from another row carries over.
        if(show){
            useView = mInflater.inflate(R.layout.network_edit, null);
            TextView networkNameText = (TextView) useView.findViewById(R.id.networkName);
            networkNameText.setText(networks.get(position).getName());
            Button deleteButton = (Button) useView.findViewById(R.id.buttonNetworkDelete);
            // The delete handler can read this tag to learn which network to remove.
            deleteButton.setTag(networks.get(position).getId());
        } else{
            useView = mInflater.inflate(R.layout.network_item, null);
            TextView networkNameText = (TextView) useView.findViewById(R.id.networkNameText);
            networkNameText.setText(networks.get(position).getName());
        }

        useView.setBackgroundResource(R.drawable.list_selector);

        return useView;
    }
}
