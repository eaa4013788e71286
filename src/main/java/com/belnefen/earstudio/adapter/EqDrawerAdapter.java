/*
 * Draws the EQ preset list. Each title is coloured from CommandManager's connection, call and EQ
 * state and from which preset is active. Titles at positions 22 to 25 are replaced with custom
 * names read from DeviceUtils. Rows are inflated once with the app font and a bold title, then
 * reused through a holder in the view's tag.
 */
package com.belnefen.earstudio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.util.FontApplier;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.util.DrawerItem;

import java.util.ArrayList;

/**
 * Adapter for the EQ preset drawer. The row at eqPresetIndex is drawn as the current preset, so
 * list order must match the device's preset indices.
 */
public class EqDrawerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Static, so the last adapter constructed decides the items that every instance shows.
     */
    private static ArrayList<DrawerItem> items;
    private LayoutInflater inflater;

    public EqDrawerAdapter(Context context, ArrayList<DrawerItem> items){

        EqDrawerAdapter.items = items;
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        EqDrawerViewHolder holder;

        if(convertView == null){

            convertView = inflater.inflate(R.layout.item_list_drawer_eq_view,null);

            FontApplier fontApplier = new FontApplier(context.getAssets(), "fonts/SanFranciscoText-Regular.ttf");
            fontApplier.apply((ViewGroup) convertView);

            holder = new EqDrawerViewHolder();

            holder.container = convertView.findViewById(R.id.drawer_title_layout);
            holder.title = (TextView) convertView.findViewById(R.id.drawer_title_txt);
            holder.title.setTypeface(FontUtils.getTypeface(context), Typeface.BOLD);
            convertView.setTag(holder);
        }else{
            holder = (EqDrawerViewHolder)convertView.getTag();
        }

        holder.title.setText(items.get(position).getTitle());

        // Only activeCallState == 1 and eqEnabled == 1 count as set; any other value takes the
        // other branch. For example, when connected with activeCallState 0, eqEnabled 1 and
        // eqPresetIndex 3, row 3 gets mainPointColor and row 4 gets text_enable_color.
        if (CommandManager.getInstance(context).connected ) {
            // In this call-state branch, even the active preset uses the translucent point colour,
            // and every other row is disabled.
            if (CommandManager.getInstance(context).activeCallState == 1) {
                if (CommandManager.getInstance(context).eqEnabled == 1) {
                    if (CommandManager.getInstance(context).eqPresetIndex == position) {
                        holder.title.setTextColor(context.getResources().getColor(R.color.mainPointColor_trans));
                    }else {
                        holder.title.setTextColor(context.getResources().getColor(R.color.text_disable_color));
                    }
                }else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.text_disable_color));
                }
            }else {
                if (CommandManager.getInstance(context).eqEnabled == 1) {
                    if (CommandManager.getInstance(context).eqPresetIndex == position) {
                        holder.title.setTextColor(context.getResources().getColor(R.color.mainPointColor));
                    }else {
                        holder.title.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                    }
                }else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.text_disable_color));
                }
            }
        }else {
            // When not connected, the enabled colours apply only if the saved last address is
            // exactly the empty string; a null or non-empty address disables every row.
            if (DeviceUtils.getLastDeviceAddress(context) != null && DeviceUtils.getLastDeviceAddress(context).equals("")) {
                if (CommandManager.getInstance(context).eqPresetIndex == position) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.mainPointColor));
                }else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.text_enable_color));
                }
            }else {
                holder.title.setTextColor(context.getResources().getColor(R.color.text_disable_color));
            }
        }

        // The last four entries are user presets whose names are stored separately
        switch (position){
            // These names overwrite the title set above, after the colouring, so the rows keep the
            // colour rule but show the stored name.
            case 22 :
                holder.title.setText(DeviceUtils.getCustomPresetName1(context));
                break;
            case 23 :
                holder.title.setText(DeviceUtils.getCustomPresetName2(context));
                break;
            case 24 :
                holder.title.setText(DeviceUtils.getCustomPresetName3(context));
                break;
            case 25 :
                holder.title.setText(DeviceUtils.getCustomPresetName4(context));
                break;
            default:
                break;
        }

        return convertView;
    }

    public static class EqDrawerViewHolder{
        public View container;
        public TextView title;
    }
}
