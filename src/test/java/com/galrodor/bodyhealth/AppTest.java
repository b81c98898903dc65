package com.galrodor.bodyhealth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Robolectric hosts it, and finds and taps its views by text. */
abstract class AppTest {
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();

    MainActivity activity() { return controller.get(); }

    /** The first view of the current screen whose text or description is value, or null. */
    static View find(View view, String value) {
        if (view instanceof TextView && value.equals(((TextView) view).getText().toString())
                || value.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    View view(String value) {
        View found = find(activity().getWindow().getDecorView(), value);
        assertNotNull("no view \"" + value + "\"", found);
        return found;
    }

    boolean shows(String value) {
        return find(activity().getWindow().getDecorView(), value) != null;
    }

    void tap(String value) {
        View found = view(value);
        assertTrue(value + " is disabled", found.isEnabled());
        found.performClick();
    }

    void start(String mode, String age) {
        tap(mode);
        ((EditText) view("Age in years")).setText(age);
        tap("Start scan");
    }

    /** Waits for the app's background thread of that name, then runs what it posted. */
    static void awaitThread(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) thread.join(120_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
