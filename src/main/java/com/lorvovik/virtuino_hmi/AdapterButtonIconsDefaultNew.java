/*
 * Adapter that turns a list of integers into list rows of four icons, where each integer selects a
 * row of the ClassImages.buttons table. getView inflates a row layout only when no recycled view
 * is given. It keeps the row's image views in a ViewHolder stored as the view's tag, so recycled
 * rows skip the findViewById lookups. The four icons take table columns 1, 2, 1 and 0, and the
 * delete icon is always hidden.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class AdapterButtonIconsDefaultNew extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Integer> listData;
    private Context context;
    public AdapterButtonIconsDefaultNew(Context context, ArrayList<Integer> listData) {
        this.listData = listData;
        this.context=context;
        layoutInflater = LayoutInflater.from(this.context);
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
        // Uses the position as the item id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The stored value indexes ClassImages.buttons, so it must be a valid row, and that row
        // needs at least columns 0 to 2.
        int row=listData.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent. The holder is attached as the tag so a recycled view can
            // find its image views again.
            convertView = layoutInflater.inflate(R.layout.list_row_four_icons, null);

            holder.IV_icon1= (ImageView)convertView.findViewById(R.id.image1);
            holder.IV_icon2= (ImageView)convertView.findViewById(R.id.image2);
            holder.IV_icon3= (ImageView)convertView.findViewById(R.id.image3);
            holder.IV_icon4= (ImageView)convertView.findViewById(R.id.image4);
            holder.IV_delete= (ImageView)convertView.findViewById(R.id.IV_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Example: a value of 3 shows buttons[3][1], buttons[3][2], buttons[3][1] and then
        // buttons[3][0].
        holder.IV_icon1.setImageResource(ClassImages.buttons[row][1]);
        holder.IV_icon2.setImageResource(ClassImages.buttons[row][2]);
        holder.IV_icon3.setImageResource(ClassImages.buttons[row][1]);
        holder.IV_icon4.setImageResource(ClassImages.buttons[row][0]);
        // INVISIBLE keeps the delete icon's space in the row, so the layout stays the same.
        holder.IV_delete.setVisibility(View.INVISIBLE);
        return convertView;
    }
    static class ViewHolder {
        ImageView IV_icon1,IV_icon2,IV_icon3,IV_icon4,IV_delete;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }
}
