/*
 * Lists ClassStatUnit records as rows of a timestamp and a value. The public decimals field
 * decides how the value is formatted at bind time: -1 uses ActivityMain.doubleToString, and any
 * other number is passed to PublicVoids.getNumberFormat as the decimal count. A change to decimals
 * reaches visible rows only when they are bound again.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterValueViewer extends BaseAdapter {

    private ArrayList<ClassStatUnit> listData;

    private LayoutInflater layoutInflater;
    /**
     * -1 selects the default formatting path in getView.
     */
    public int decimals=-1;

    public ListAdapterValueViewer(Context context, ArrayList<ClassStatUnit> listData) {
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
        ClassStatUnit item=listData.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.list_row_value_viewer, null);
            holder.TV_value1 = (TextView) convertView.findViewById(R.id.TV_value1);
            holder.TV_value2 = (TextView) convertView.findViewById(R.id.TV_value2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(item!=null){

            // Date and time both come from item.date and are joined by two spaces, with the time
            // using the seconds-bearing format.
            holder.TV_value1.setText(ActivityMain.TheDateFormat.format(item.date)+"  "+ ActivityMain.timeWithSecsFormat.format(item.date));
            // With decimals left at -1 the value goes through doubleToString. With decimals set to
            // 2, for example, 2 is passed to getNumberFormat instead.
            if(decimals==-1)  holder.TV_value2.setText(ActivityMain.doubleToString(item.value));
            else holder.TV_value2.setText(PublicVoids.getNumberFormat(item.value,decimals));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }




    /**
     * Caches the timestamp and value TextViews of a row.
     */
    static class ViewHolder {
        TextView TV_value1;
        TextView TV_value2;
    }


}
