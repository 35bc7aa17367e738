/*
 * Renders ClassValueTableItem entries as numbered rows of two numbers, each formatted with
 * ActivityMain.doubleToString. Rows are reused through a ViewHolder kept in the view tag. The list
 * passed to the constructor is read directly for the count and the items.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterValueTable extends BaseAdapter {

    private ArrayList<ClassValueTableItem> listData;

    private LayoutInflater layoutInflater;

    public ListAdapterValueTable(Context context, ArrayList<ClassValueTableItem> listData) {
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
        ClassValueTableItem item=listData.get(position);
        final ViewHolder holder;
        // A layout is inflated only when no recycled row is supplied; otherwise the cached holder
        // is reused.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.list_row_value_table_item, null);
            holder.TV_value1 = (TextView) convertView.findViewById(R.id.TV_value1);
            holder.TV_value2 = (TextView) convertView.findViewById(R.id.TV_value2);
            holder.TV_index = (TextView) convertView.findViewById(R.id.TV_index);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(item!=null){

            // The shown index starts at one: position 0 shows "1" and position 4 shows "5".
            // Concatenating with "" turns the int into a String for setText.
            holder.TV_index.setText(""+(position+1));
            holder.TV_value1.setText(ActivityMain.doubleToString(item.value1));
            holder.TV_value2.setText(ActivityMain.doubleToString(item.value2));

        }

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
     * Caches the index and two value TextViews of a row.
     */
    static class ViewHolder {
        TextView TV_value1;
        TextView TV_value2;
        TextView TV_index;
    }


}
