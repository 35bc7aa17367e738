/*
 * Shows ClassMqttTopic entries as rows with two topic strings and a memory index label. The
 * listData field is public, so the adapter shows whatever list that field holds when getCount and
 * getView run. Rows are reused through a ViewHolder stored in the view tag.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterVariable extends BaseAdapter {

    public ArrayList<ClassMqttTopic> listData;

    private LayoutInflater layoutInflater;

    Resources res;
    public ListAdapterVariable(Context context, ArrayList<ClassMqttTopic> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        res=context.getResources();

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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ClassMqttTopic item=listData.get(position);
        final ViewHolder holder;
        // A layout is inflated and its views are looked up only when no recycled row is supplied.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.list_row_variable, null);
            holder.TV_label = (TextView) convertView.findViewById(R.id.TV_label);
            holder.TV_id = (TextView) convertView.findViewById(R.id.TV_id);
            holder.TV_pin = (TextView) convertView.findViewById(R.id.TV_pin);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips binding, so a recycled row keeps the texts it last showed.
        if(item!=null){

            holder.TV_label.setText(item.topic);
            holder.TV_id.setText(item.topic2);
            // The label is the mqtt_memory_index string, one space, then pin; a pin of 5 gives
            // that string followed by " 5".
            holder.TV_pin.setText(res.getString(R.string.mqtt_memory_index)+" "+item.pin);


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




    static class ViewHolder {
        TextView TV_label;
        TextView TV_id;
        TextView TV_pin;
    }


}
