/*
 * When a broadcast arrives and the "notify_boot" flag in the "launcher" preferences is true, posts
 * a dismissible low-importance notification whose tap opens MainActivity.
 */
package com.obvarix.metis.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag defaults to false, so nothing is posted until something has stored true under
        // that key.
        if (!context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getBoolean("notify_boot", false))
            return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel has to exist before notify uses its id, and creating an existing channel
        // again does not duplicate it.
        manager.createNotificationChannel(new NotificationChannel("metis", "Métis local", NotificationManager.IMPORTANCE_LOW));
        try {
            // Id 43 differs from the service's foreground id 42, so the two notifications never
            // replace each other.
            manager.notify(43, new Notification.Builder(context, "metis")
                    .setSmallIcon(R.drawable.ic_metis)
                    .setContentTitle("Métis est prêt")
                    .setContentText("Ouvrir vos modèles locaux")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } catch (SecurityException ignored) {
        }
    }
}
