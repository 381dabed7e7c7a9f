package com.lorsalix.coopnovels;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives screens the way the app joins them: lets the main looper run while the worker threads
 * talk to the server, and follows the activities that a screen starts.
 */
public final class Screens {
    private Screens() {
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static boolean until(Condition condition) {
        return until(condition, 15000);
    }

    /** Runs the main looper until the condition holds, at most the given time. */
    public static boolean until(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts the activity an intent names, through create, start, resume and its first layout. */
    public static <T extends Activity> T start(Intent intent) {
        return Screens.<T>build(intent).get();
    }

    /** Builds the activity an intent names and takes it through create, start, resume and its first layout. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> build(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent of the next activity the activity starts, waited for at most the given time; null if none. */
    public static Intent nextStarted(final Activity from, long millis) {
        final Intent[] next = new Intent[1];
        until(new Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    /** Waits (at most 3 s) for the activity to start another one, and starts that one. */
    public static Activity follow(Activity from) {
        Intent next = nextStarted(from, 3000);
        return next == null ? null : start(next);
    }

    /** The manifest's launcher intent. */
    public static Intent launcher(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the app from the manifest's launcher intent as a person does: taps "go" when the
     * guide pages show, and follows the app to the screen it settles on.
     */
    public static Activity launch(Application app) {
        Activity screen = start(launcher(app));
        View go = screen.findViewById(R.id.guide_go);
        if (go != null && go.hasOnClickListeners()) {
            go.performClick();
        }
        for (Activity next = follow(screen); next != null; next = follow(screen)) {
            screen = next;
        }
        return screen;
    }

    /** The texts a person sees on the screen, one a line. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in the view and the views under it, one a line. */
    public static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
