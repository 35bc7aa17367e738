/*
 * Feeds a list view with one row per item in listData, inflating the row layout only when no
 * recycled view is passed and filling its three text views from the item and from the database's
 * server record. The userMode flag decides both whether rows take taps and what the third line
 * shows. listData keeps the same list object that was passed in, so later changes to that list
 * appear on the next getView.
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

/**
 * Rows of a ThingSpeak uploader's fields: the field, its description and the pin it uploads. In
 * user mode (the widget's info list) a row is read-only and shows the last uploaded value;
 * otherwise (the settings dialog) it shows the upload rules and can be tapped to edit the field.
 */
public class ListAdapterThingspeakField extends BaseAdapter {
    public ArrayList<ClassComponentThingspeakUploaderItem> listData;
    public boolean userMode = false;
    private final LayoutInflater layoutInflater;
    /**
     * Used only to look up the server name shown on each row.
     */
    private final ClassDatabase controller;
    private final Resources res;

    public ListAdapterThingspeakField(Context context, ClassDatabase controller, ArrayList<ClassComponentThingspeakUploaderItem> listData) {
        this.listData = listData;
        this.controller = controller;
        layoutInflater = LayoutInflater.from(context);
        res = context.getResources();
    }

    /** The settings form's constructor: the app's database. */
    public ListAdapterThingspeakField(Context context, ArrayList<ClassComponentThingspeakUploaderItem> listData) {
        this(context, ActivityMain.controller, listData);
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
        // The position doubles as the id, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling every row in user mode stops item clicks in that list.
        return !userMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; each of its text views is set again below, so nothing
        // from an earlier item remains.
        if (convertView == null) convertView = layoutInflater.inflate(R.layout.list_row_thingspeak_field, parent, false);
        ClassComponentThingspeakUploaderItem item = listData.get(position);
        ((TextView) convertView.findViewById(R.id.TV_field)).setText(res.getString(R.string.thingspeak_field) + " " + item.fieldID + "  " + item.description);
        ClassServer server = controller.getOneServer(item.serverID);
        // Memory pins show a fixed label instead of a server; otherwise the server's name, or an
        // error label when getOneServer finds nothing for serverID.
        String source = ActivityMain.isMemoryPin(item.pinMode) ? res.getString(R.string.thingspeak_memory) : server != null ? server.name : res.getString(R.string.public_server_error);
        ((TextView) convertView.findViewById(R.id.TV_pin)).setText(res.getString(R.string.thingspeak_pin) + " " + item.pin + " (" + source + ")");
        String value;
        // The noNumerialValue sentinel shows as a dash; any other value is formatted with the
        // item's decimals, e.g. 21.456 with 1 decimal gives 21.5.
        if (userMode)
            value = res.getString(R.string.thingspeak_last_value) + " " + (item.lastValue == ActivityMain.noNumerialValue ? "-" : PublicVoids.getNumberFormat(item.lastValue, item.decimal));
        else {
            value = res.getString(R.string.thingspeak_decimals) + " " + item.decimal;
            if (item.uploadIfChanged == 1) value += ", " + res.getString(R.string.thingspeak_only_changed);
            // A range of 0 .. 0 is left out as unset; any other pair is shown, even when one side
            // is zero.
            if (item.minValue != 0 || item.maxValue != 0)
                value += ", " + res.getString(R.string.thingspeak_range) + " " + ActivityMain.doubleToString(item.minValue) + " .. " + ActivityMain.doubleToString(item.maxValue);
        }
        ((TextView) convertView.findViewById(R.id.TV_value)).setText(value);
        return convertView;
    }
}
