/*
 * Turns a list of ClassTwoIconsListItem into rows that each show two images, using the item's
 * icon1 and icon2 as drawable resource ids. Row views are inflated once and reused through a
 * ViewHolder kept in the view's tag.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ListAdapterTwoIcons extends BaseAdapter {

    private ArrayList<ClassTwoIconsListItem> listData;

    private LayoutInflater layoutInflater;

    public ListAdapterTwoIcons(Context context, ArrayList<ClassTwoIconsListItem> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is fetched before the recycling check, so a position outside the list throws
        // here from ArrayList.get.
        ClassTwoIconsListItem item=listData.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.list_row_two_icons, null);
            holder.IV_icon1 = (ImageView) convertView.findViewById(R.id.image1);
            holder.IV_icon2 = (ImageView) convertView.findViewById(R.id.image2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both images are set on each bind, so a recycled row does not keep icons from its
        // previous item.
        holder.IV_icon1.setImageResource(item.icon1);
        holder.IV_icon2.setImageResource(item.icon2);

        return convertView;
    }

    /**
     * Defers to BaseAdapter, which reports rows as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }




    /**
     * Caches the two ImageViews of a row.
     */
    static class ViewHolder {
        ImageView IV_icon1;
        ImageView IV_icon2;

    }


}
