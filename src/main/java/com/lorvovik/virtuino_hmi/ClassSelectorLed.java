package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks an LED image set (or another two-state set: [1] off, [2] on) and shows itself: a built-in
 * set, or custom images from files kept in the database.
 */
public class ClassSelectorLed {
    public static final int CUSTOM_LED = ClassSelectorButtons.CUSTOM_BUTTON;

    public ClassSelectorLed(Context context, Integer[][] sets, boolean allowCustom, ClassSelectorButtons.SelectorCallbackInterface callback) {
        ArrayList<ClassTwoIconsListItem> items = new ArrayList<>();
        for (Integer[] set : sets) items.add(new ClassTwoIconsListItem(set[1], set[2]));
        ListView list = new ListView(context);
        list.setAdapter(new ListAdapterTwoIcons(context, items));
        ClassSelectorButtons.show(context, list, sets, allowCustom, callback);
    }
}
