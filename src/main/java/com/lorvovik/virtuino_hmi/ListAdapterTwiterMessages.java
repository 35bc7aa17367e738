/*
 * Shows sent Twitter message records as list rows and lets the user delete one. getView binds a
 * ClassTwitterInfo to a recycled row, filling in the message text, the formatted date and time, a
 * display name, and a success or failure status with its colour and icon. The delete icon's click
 * handler calls deleteMessage, which asks for confirmation. On OK it removes the record through
 * ActivityMain.controllerTwitter, drops the entry from the in-memory list and refreshes the rows.
 * The list belongs to the caller, so anyone else holding it sees the removal.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterTwiterMessages extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context mcontext;
    ClassDatabase  controller=null;
    Resources res;
    /**
     * Every element must be a ClassTwitterInfo, because the constructor accepts a raw ArrayList
     * and getView reads each entry as one.
     */
    private ArrayList<ClassTwitterInfo> listData;
    public ListAdapterTwiterMessages(Context context, ArrayList listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        mcontext=context;
        controller = new ClassDatabase(mcontext);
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
        // The row id is the position, so ids shift after a deletion removes an earlier entry.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups run only when no recycled row is passed in; after
        // that the cached holder is read back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_row_layout_twitter_message, null);
            holder = new ViewHolder();
            holder.TV_message= (TextView) convertView.findViewById(R.id.TV_smsText);
            holder.TV_date= (TextView) convertView.findViewById(R.id.TV_date);
            holder.TV_status= (TextView) convertView.findViewById(R.id.TV_status);
            holder.TV_user= (TextView) convertView.findViewById(R.id.TV_user);
            holder.TV_status2= (TextView) convertView.findViewById(R.id.TV_status2);
            holder.IV_del= (ImageView) convertView.findViewById(R.id.IV_del);
            holder.IV_email= (ImageView) convertView.findViewById(R.id.IV_email);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ClassTwitterInfo info =listData.get(position);
        holder.TV_message.setText(info.message);

        // Date and time both come from info.date, formatted with the shared ActivityMain formats
        // and joined by one space.
        holder.TV_date.setText(ActivityMain.TheDateFormat.format(info.date)+" "+ActivityMain.TheTimeFormat.format(info.date));
        // An empty friendly name falls back to the Twitter account name, and a non-empty one takes
        // its place.
        if(info.friendlyName.length()==0){
            holder.TV_user.setText(info.twitterName);
        }
        else{
            holder.TV_user.setText(info.friendlyName);
        }

        // Status 0 is shown as success with green text and icon. Any other value, for example 1 or
        // -2, shows the failure string in red, with statusText on the second status line.
        if(info.status==0) {
            holder.TV_status.setText( res.getString(R.string.email_send_successfully));
            holder.TV_status.setTextColor(Color.parseColor("#0B610B"));
            holder.IV_email.setImageResource(R.drawable.twitter_green);
            // The second status line is cleared explicitly so a recycled row that last showed a
            // failure does not keep its old error text.
            holder.TV_status2.setText("");
        }
        else{
            holder.TV_status.setText( res.getString(R.string.email_send_failure));
            holder.TV_status.setTextColor(Color.RED);
            holder.IV_email.setImageResource(R.drawable.twitter_red);
            holder.TV_status2.setText(info.statusText);
        }

        //************** Delete button
        holder.IV_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                deleteMessage(position);


            }
        });

        return convertView;
    }

    private void deleteMessage(final int position){
        // The entry is read before the dialog opens, so the ID deleted is the one of the tapped
        // row at that moment.
        final ClassTwitterInfo info=listData.get(position);
        new ClassSelectorYesNo(mcontext,mcontext.getResources().getString(R.string.fragment_sms_delete_intro), new ClassSelectorYesNo.YesNoSelectorCallbackInterface() {
            @Override
            public void onSelect(int id) {
                // Only ID_OK acts, and any other choice leaves the database and the list
                // unchanged. The database delete comes first, then the list removal, then
                // notifyDataSetChanged so the ListView reads getCount again and rebinds its rows.
                if(id== ClassSelectorYesNo.ID_OK) {
                    ActivityMain.controllerTwitter.deleteTwitterMessage(info.ID);
                    listData.remove(position);
                    notifyDataSetChanged();
                }
            }



        });
    }

    /**
     * Holds the row's cached child views between binds.
     */
    static class ViewHolder {
        TextView TV_message;
        TextView TV_date;
        TextView TV_status;
        TextView TV_user;
        TextView TV_status2;
        ImageView IV_del;
        ImageView IV_email;
    }


}
