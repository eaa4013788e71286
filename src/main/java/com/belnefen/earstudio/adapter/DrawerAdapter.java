/*
 * Fills the navigation drawer with one row per DrawerItem. Each row shows the item's title in bold
 * and its tinted icon. Rows are inflated once, given the app font, and reused through a holder
 * kept in the view's tag.
 */
package com.belnefen.earstudio.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.util.FontApplier;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.util.DrawerItem;

import java.util.ArrayList;

/**
 * Adapter for the drawer menu. Each row shows a DrawerItem's title and icon.
 */
public class DrawerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Static, so a newly built adapter replaces the items that every existing instance reads.
     */
    private static ArrayList<DrawerItem> items;
    private LayoutInflater inflater;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items){

        DrawerAdapter.items = items;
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

        DrawerViewHolder holder;

        if(convertView == null){

            convertView = inflater.inflate(R.layout.item_list_drawerview,null);

            // The font is applied to the whole row once, at inflation; the bold typeface set on
            // the title just after replaces that font for the title only.
            FontApplier fontApplier = new FontApplier(context.getAssets(), "fonts/SanFranciscoText-Regular.ttf");
            fontApplier.apply((ViewGroup) convertView);

            holder = new DrawerViewHolder();

            holder.container = convertView.findViewById(R.id.drawer_title_layout);
            holder.title = (TextView) convertView.findViewById(R.id.drawer_title_txt);
            holder.title.setTypeface(FontUtils.getTypeface(context), Typeface.BOLD);
            holder.icon = (ImageView) convertView.findViewById(R.id.drawer_title_image);
            convertView.setTag(holder);
        }else{
            holder = (DrawerViewHolder)convertView.getTag();
        }

        holder.title.setText(items.get(position).getTitle());

        // The filter is set on the DrawerItem's own drawable on every bind, before that drawable
        // becomes the row background.
        items.get(position).getIcon().setColorFilter(context.getResources().getColor(R.color.drawer_color), PorterDuff.Mode.SRC_ATOP);

        // The icon is set as the view's background rather than its image, so it is stretched to
        // the view's bounds.
        holder.icon.setBackgroundDrawable(items.get(position).getIcon());

        return convertView;
    }

    public static class DrawerViewHolder{
        public View container;
        public TextView title;
        public ImageView icon;
    }
}
