/*
 * Displays ClassValueConvertedItem entries as rows holding a direction arrow, a text value and its
 * number value, with a delete icon on each row. The listData field is public, so outside code can
 * read or replace the list the adapter shows. A delete asks for confirmation, then removes the
 * entry only from that list and refreshes the rows. Nothing else is written here.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterValueConverter extends BaseAdapter {

    /**
     * Public and held by reference, so edits made through this field and the delete handler act on
     * the same list.
     */
    public ArrayList<ClassValueConvertedItem> listData;

    private LayoutInflater layoutInflater;

    Context context;
    public ListAdapterValueConverter(Context context, ArrayList<ClassValueConvertedItem> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        this.context=context;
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
        ClassValueConvertedItem item=listData.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.list_row_value_converted_item, null);
            holder.IV_converType = (ImageView) convertView.findViewById(R.id.IV_converType);
            holder.TV_textvalue = (TextView) convertView.findViewById(R.id.TV_textvalue);
            holder.TV_numberValue = (TextView) convertView.findViewById(R.id.TV_numberValue);
            holder.IV_del = (ImageView) convertView.findViewById(R.id.IV_del);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips binding, so the arrow and texts keep whatever the recycled row last
        // showed, and only the delete handlers are reattached.
        if(item!=null){
            // Type 1 picks the left arrow and type 2 the two-way arrow. Any other value, including
            // 0, picks the right arrow.
            switch(item.type){
                case 1:
                    holder.IV_converType.setImageResource(R.drawable.arrow_left);   // <--/
                    break;
                case 2:
                    holder.IV_converType.setImageResource(R.drawable.arrow_left_right);   //  -->/ <--
                    break;
                default:
                    holder.IV_converType.setImageResource(R.drawable.arrow_right);  // -->/
                    break;
            }
            holder.TV_textvalue.setText(item.textValue);
            // The number is turned into text by ActivityMain.doubleToString.
            holder.TV_numberValue.setText(ActivityMain.doubleToString(item.numberValue));
        }

        // The shared touch listener from PublicVoids is attached next to the click listener below.
        holder.IV_del.setOnTouchListener(PublicVoids.imageViewTouchListener);
        holder.IV_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built when the icon is clicked and uses the adapter's context. On
                // ID_OK the entry at the captured position is removed and notifyDataSetChanged
                // rebinds the rows.
                new ClassSelectorYesNo(context, context.getResources().getString(R.string.delete_question), new ClassSelectorYesNo.YesNoSelectorCallbackInterface() {
                    @Override
                    public void onSelect(int id) {
                        if (id == ClassSelectorYesNo.ID_OK){
                            listData.remove(position);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });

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
        TextView TV_textvalue;
        TextView TV_numberValue;
        ImageView IV_converType;
        ImageView IV_del;
    }


}
