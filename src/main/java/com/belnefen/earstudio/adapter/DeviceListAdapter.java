/*
 * Binds DeviceInfo entries to list rows and highlights the row whose address matches the device
 * DeviceState reports as connected. Rows are recycled through a view holder stored in each view's
 * tag. While binding, the adapter records the highlighted row in selectedPosition, which the
 * search screen reads for its long-press check. It also keeps the last bound view and the last
 * created holder, which clearHighlight uses to undo a highlight.
 */
package com.belnefen.earstudio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceInfo;
import com.belnefen.earstudio.util.FontApplier;
import com.belnefen.gaia.command.DeviceState;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * The field is static, so every instance shares it, and each new adapter replaces the list
     * that any existing adapter reads.
     */
    private static ArrayList<DeviceInfo> devices;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Stays 0 until a connected row is drawn; clearHighlight does not reset it.
     */
    private int selectedPosition;
    /**
     * Set on every getView call, while lastViewHolder is set only when a row is inflated, so once
     * rows are recycled the two can belong to different rows.
     */
    private View lastView;
    DeviceViewHolder lastViewHolder;



    public static class DeviceViewHolder {
        public TextView deviceName;
        public TextView deviceAddress;
        public TextView connectState;
    }

    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> devices) {
        DeviceListAdapter.devices = devices;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
        DeviceViewHolder holder;
        if (convertView == null ){
            convertView = inflater.inflate(R.layout.item_list_device,null);

            // The font is applied only when a row is inflated. Recycled rows keep it, so this
            // step need not repeat on reuse; the name and address colours are set on every bind.
            FontApplier fontApplier = new FontApplier(context.getAssets(), "fonts/SanFranciscoText-Regular.ttf");
            fontApplier.apply((ViewGroup) convertView);

            holder = new DeviceViewHolder();

            lastViewHolder = holder;

            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceName.setTextColor(context.getResources().getColor(R.color.text_enable_color));

            holder.deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
            holder.deviceAddress.setTextColor(context.getResources().getColor(R.color.text_enable_color));
            holder.connectState = (TextView) convertView.findViewById(R.id.device_con_state);
            holder.connectState.setTextColor(context.getResources().getColor(R.color.text_enable_color));
            convertView.setTag(holder);
        }else{
            holder = (DeviceViewHolder)convertView.getTag();
        }
        // The highlight check reads its address from CommandManager's deviceList, while the row
        // text uses devices; the two are the same list when the search screen builds the adapter.
        if (CommandManager.getInstance(context).connected) {
            if (DeviceState.getInstance().getConnectedDevice() != null) {
                // The list entry's address is compared with the connected device's address as a
                // string. On a match, the row gets the point-colour background and the connected
                // label, and its position is recorded.
                if (CommandManager.getInstance(context).deviceList.get(position).getAddress().equals(DeviceState.getInstance().getConnectedDevice().getAddress().toString())) {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.mainPointColor));
                    holder.connectState.setText(context.getString(R.string.connected));
                    holder.deviceName.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                    holder.deviceAddress.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                    setSelectedPosition(position);
                }else {
                    // Every branch without a match resets the background and the label, so a
                    // recycled row never keeps an earlier highlight.
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    holder.connectState.setText("");
                    holder.deviceName.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                    holder.deviceAddress.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                }
            }else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.connectState.setText("");
                holder.deviceName.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                holder.deviceAddress.setTextColor(context.getResources().getColor(R.color.text_enable_color));
            }
            notifyDataSetChanged();
        }else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.connectState.setText("");
            holder.deviceName.setTextColor(context.getResources().getColor(R.color.text_enable_color));
            holder.deviceAddress.setTextColor(context.getResources().getColor(R.color.text_enable_color));
        }


        holder.deviceName.setText(devices.get(position).getName());
        // Shown as the localized mac_address label, then " : ", then the raw address.
        holder.deviceAddress.setText(context.getString(R.string.mac_address)+" : "+devices.get(position).getAddress());
        lastView = convertView;
        return convertView;
    }

    /**
     * Only the last bound view and the last created holder are cleared, then all rows are redrawn;
     * that redraw repaints each row from the current connection state.
     */
    public void clearHighlight() {
        if (lastView != null && lastViewHolder != null) {
            lastView.setBackgroundColor(Color.TRANSPARENT);
            lastViewHolder.connectState.setText("");
            notifyDataSetChanged();
        }
    }

    private void setSelectedPosition(int position){
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
