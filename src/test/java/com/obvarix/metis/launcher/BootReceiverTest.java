/*
 * Checks that a boot broadcast posts notification 43 only when notify_boot is true in the
 * "launcher" preferences. The broadcast is limited to the app's package and the main looper is
 * idled so the receiver runs before the notification manager is inspected.
 */
package com.obvarix.metis.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootPostsTheNoticeOnlyWhenAsked() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        // No preference stored yet, so the default keeps the boot notice off.
        assertNull(shadowOf(manager).getNotification(43));

        app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("notify_boot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        Notification notice = shadowOf(manager).getNotification(43);
        assertEquals("Métis est prêt", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_metis, notice.getSmallIcon().getResId());
        // The notice's content intent must open MainActivity.
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
