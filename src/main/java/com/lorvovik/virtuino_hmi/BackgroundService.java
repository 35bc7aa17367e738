/*
 * Foreground service that posts a notification built from the APP_NAME and INFO intent extras, and
 * counts ticks through a static method. onCreate resets tick and stores the service in the static
 * serviceContext. onStartCommand creates the notification channel, builds a notification that
 * opens ActivityMain and calls startForeground with id 1. It returns START_NOT_STICKY, so the
 * system does not recreate the service after killing it. showVirtuinoMessage uses serviceContext,
 * so it depends on onCreate having run first.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class BackgroundService extends Service {
    /**
     * The channel id used both when the channel is created and when the notification is built, so
     * the two must stay equal.
     */
    public static final String CHANNEL_ID = "Virtuino_MQTT_Service";
    public static Context serviceContext;

    static public int tick ;

    @Override
    public IBinder onBind(Intent intent) {
        PublicVoids.showToast(BackgroundService.this,"onBind");
        Log.e("svclog","========================onBind");
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tick=0;
        // Static reference so that showVirtuinoMessage, which is static, has a context for its
        // toast.
        serviceContext=this;


    }

    @Override
    public void onDestroy() {
        PublicVoids.showToast(BackgroundService.this,"onDestroy");
        Log.e("svclog","========================onDestroy");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("svclog","========================onStart");

        //build notification
        String appName = intent.getStringExtra("APP_NAME");
        String info = intent.getStringExtra("INFO");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, ActivityMain.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(appName+" "+info)
                .setSmallIcon(R.drawable.virtuino_iot_icon)
                .setContentIntent(pendingIntent)
                .build();
        // Puts the service in the foreground with notification id 1, and the notification stays
        // shown while the service runs.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26). On older versions this
        // creation step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    public static void showVirtuinoMessage(){
        // Counts calls since the last onCreate, so the first call after a start shows tick=1.
        tick++;
        PublicVoids.showToast(serviceContext,"tick="+tick);
    }

}
