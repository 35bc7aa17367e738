package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** The app's language, which is the device's. */
public class ClassLocale {

    /** Applies the app's language to the activity's resources again. */
    static void initLanguage(Activity activity) {
        Resources res = activity.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(Locale.getDefault());
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
