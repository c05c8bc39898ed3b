package com.obvarix.metis.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users run it, with Robolectric as the host: `mvn -B test -Dtest=Start`.
 * It launches MainActivity, creates and starts the service that the activity asks for, runs the
 * main looper for a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(LauncherService.class, asked).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.get().getTitle());
        print(activity.get().getWindow().getDecorView());
    }

    static void print(View root) {
        for (TextView text : shown(root)) {
            System.out.println("[" + text.getClass().getSimpleName() + "] " + (text.length() > 0 ? text.getText() : text.getHint()));
        }
    }

    /** The visible texts under the view, in drawing order: labels, fields and buttons. */
    static List<TextView> shown(View view) {
        List<TextView> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) found.addAll(shown(((ViewGroup) view).getChildAt(index)));
        }
        return found;
    }
}
