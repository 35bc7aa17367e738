package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: stores a widget of each kind in the project, launches the app through its launcher
 * intent and prints what the panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClassDatabase db = new ClassDatabase(context);
        for (Object[] type : ActivityMain.widgetTypes) {
            Object io = ((Class<?>) type[3]).getConstructor().newInstance();
            io.getClass().getField("panelID").setInt(io, ActivityMain.PANEL_ID);
            int count = db.getWidgetRows(ActivityMain.PANEL_ID).size();
            db.updateWidgetPosition((int) db.insertWidget((int) type[0], ActivityMain.PANEL_ID, io), 0, 110 * count);
        }
        db.close();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(main, launch).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        System.out.println("Panel of " + main.getSimpleName() + ":");
        for (WidgetInterface w : ActivityMain.getWidgets()) {
            Object io = w.getClass().getField("io").get(w);
            System.out.println("  " + w.getClass().getSimpleName() + " (type " + w.getType() + ")"
                    + (((View) w).getVisibility() == View.VISIBLE ? "" : " hidden") + " " + new Gson().toJson(io));
        }
        assertTrue(ActivityMain.getWidgets().size() > 0);
    }
}
