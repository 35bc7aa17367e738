package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks a button image set and shows itself: a built-in set, or (where the widget keeps custom
 * images) a custom set taken from image files and kept in the database.
 */
public class ClassSelectorButtons {
    public static final int CUSTOM_BUTTON = 999;

    public interface SelectorCallbackInterface {
        /** setID: the built-in set's ID, or CUSTOM_BUTTON with the stored set's imagesID. */
        void onSelect(int setID, int imagesID);
    }

    public ClassSelectorButtons(Context context, boolean allowCustom, SelectorCallbackInterface callback) {
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < ClassImages.buttons.length; i++) rows.add(i);
        ListView list = new ListView(context);
        list.setAdapter(new AdapterButtonIconsDefaultNew(context, rows));
        show(context, list, ClassImages.buttons, allowCustom, callback);
    }

    /** Shows the list of sets; a tap answers the set's ID. */
    static void show(Context context, ListView list, Integer[][] sets, boolean allowCustom, SelectorCallbackInterface callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(list).setNegativeButton(android.R.string.cancel, null);
        if (allowCustom) builder.setNeutralButton(R.string.custom_images, (d, w) -> selectCustomImages(context, callback));
        AlertDialog dialog = builder.show();
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            callback.onSelect(sets[position][0], 0);
        });
    }

    /** Asks for the normal and the pushed image files and stores them as a new custom set. */
    static void selectCustomImages(Context context, SelectorCallbackInterface callback) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText normal = new EditText(context), pushed = new EditText(context);
        normal.setHint(R.string.custom_image_normal);
        pushed.setHint(R.string.custom_image_pushed);
        form.addView(normal);
        form.addView(pushed);
        new AlertDialog.Builder(context).setTitle(R.string.custom_images).setView(form)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    ArrayList<Bitmap> images = new ArrayList<>();
                    for (EditText file : new EditText[]{normal, pushed}) {
                        Bitmap bmp = BitmapFactory.decodeFile(file.getText().toString().trim());
                        if (bmp == null) {
                            PublicVoids.showToast(context, context.getString(R.string.custom_image_error) + " " + file.getText());
                            return;
                        }
                        images.add(bmp);
                    }
                    callback.onSelect(CUSTOM_BUTTON, ActivityMain.controller.insertImageSet(images));
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
