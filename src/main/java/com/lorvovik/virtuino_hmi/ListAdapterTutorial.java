/*
 * Feeds a ListView with tutorial entries, where each row shows a ClassTutorial's name and comment
 * and an icon chosen from its type. The adapter keeps the caller's list by reference and does not
 * copy it, so changes the caller makes to that list appear after the next notifyDataSetChanged.
 * Rows are recycled through the ViewHolder tag, so getView sets every shown field on each call,
 * not only when a row is first inflated.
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

public class ListAdapterTutorial extends BaseAdapter {

    /**
     * The caller's list, held by reference; its size and order define the rows.
     */
    private ArrayList<ClassTutorial> listData;

    private LayoutInflater layoutInflater;
    private Context mcontext;
    ClassDatabase  controller=null;
    Resources res;
    public ListAdapterTutorial(Context context, ArrayList<ClassTutorial> listData) {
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
        // The row id is simply the position, so an id does not stay with an item if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_row_layout_tutorial, null);
            holder = new ViewHolder();
            holder.TV_tutorialName= (TextView) convertView.findViewById(R.id.TV_tutorialName);
            holder.TV_tutorialComment= (TextView) convertView.findViewById(R.id.TV_tutorialComment);
            holder.IV_icon= (ImageView) convertView.findViewById(R.id.IV_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ClassTutorial  classTutorial=listData.get(position);
        holder.TV_tutorialName.setText(classTutorial.name);
        holder.TV_tutorialComment.setText(classTutorial.comment);
        // Type 0 shows the web page icon, and any other value, such as 1 or -1, falls through to
        // the video icon.
        if(classTutorial.type==0){
            holder.IV_icon.setImageResource(R.drawable.icon_html_page);
        }
        else{
            holder.IV_icon.setImageResource(R.drawable.icon_youtube);
        }
        return convertView;
    }


    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView TV_tutorialName;
        TextView TV_tutorialComment;

        ImageView IV_icon;

    }




}
