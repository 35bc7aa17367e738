package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.graphics.Typeface;

/** The fonts a widget can draw with: the platform typefaces by ID. */
public class ClassSelectorFont {
    static final Typeface[] fonts = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE};

    public static Typeface getFontByID(Context context, int fontID, int style) {
        return Typeface.create(fonts[fontID >= 0 && fontID < fonts.length ? fontID : 0], style);
    }
}
