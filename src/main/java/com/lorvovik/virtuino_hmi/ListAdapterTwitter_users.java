/*
 * Lists Twitter users with their name, friendly name and two flags, and offers a delete action on
 * each row. getView binds a ClassTwitterUser into a recycled row and hides the receive and send
 * labels when those fields are 0. deleteUser asks for confirmation through ClassSelectorYesNo. It
 * then deletes the user through the ClassDatabase made in the constructor, removes the user from
 * the caller's list and refreshes the rows. When ActivityMain.appContext is an ActivityMain, it
 * also asks that activity to reload its Twitter users.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterTwitter_users extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context mcontext;
    ClassDatabase  controller=null;
    Resources res;
    private ArrayList<ClassTwitterUser > listData;
    public ListAdapterTwitter_users(Context context, ArrayList<ClassTwitterUser > listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        mcontext=context;
        // One database helper is built per adapter, and deleteUser uses it.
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_row_layout_twitter_user, null);
            holder = new ViewHolder();
            holder.TV_name= (TextView) convertView.findViewById(R.id.TV_name);
            holder.TV_usersEmail= (TextView) convertView.findViewById(R.id.TV_usersEmail);
            holder.TV_receive_info= (TextView) convertView.findViewById(R.id.TV_receive_info);
            holder.TV_send_info= (TextView) convertView.findViewById(R.id.TV_send_info);
            holder.IV_del= (ImageView) convertView.findViewById(R.id.IV_del);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ClassTwitterUser user=listData.get(position);
        holder.TV_name.setText(  user.twitterName);
        // The friendly name goes into the view with the id TV_usersEmail.
        holder.TV_usersEmail.setText( user.friendlyName);

        // GONE is used rather than INVISIBLE, so a hidden label takes no space. The else branch
        // makes the label visible again on a recycled row that was hidden before.
        if(user.receive==0) holder.TV_receive_info.setVisibility(View.GONE);
        else  holder.TV_receive_info.setVisibility(View.VISIBLE);

        if(user.send==0) holder.TV_send_info.setVisibility(View.GONE);
        else  holder.TV_send_info.setVisibility(View.VISIBLE);

        //****** Delete button
        // The listener is replaced on every bind so the position it captures matches this row.
        holder.IV_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                deleteUser(position);
            }
        });

        return convertView;
    }

    private void deleteUser(final int position){
        // Read before the dialog opens, so the ID deleted belongs to the tapped row.
        final ClassTwitterUser user=listData.get(position);
        Resources res=mcontext.getResources();
        new ClassSelectorYesNo(mcontext,res.getString(R.string.question_delete_user), new ClassSelectorYesNo.YesNoSelectorCallbackInterface() {
            @Override
            public void onSelect(int id) {
                if(id== ClassSelectorYesNo.ID_OK) {
                    controller.deleteTwitterUser( user.ID);
                    listData.remove(position);
                    notifyDataSetChanged();
                    // The instanceof check guards the cast. If appContext holds some other
                    // Context, the reload is skipped and only this list is updated.
                    if(ActivityMain.appContext instanceof ActivityMain){
                        ActivityMain activityMain =((ActivityMain) ActivityMain.appContext);
                        activityMain.reloadUsersTwitter();
                    }
                }
            }



        });
    }

    /**
     * Holds the row's cached child views between binds.
     */
    static class ViewHolder {
        TextView TV_name;
        TextView TV_usersEmail;
        TextView TV_receive_info;
        TextView TV_send_info;
        ImageView IV_del;

    }


}
