package com.talbenia;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts views in an activity with the example's theme, as an app would. Background tasks run
 * where they are started; idle() then delivers what they posted to the main thread.
 */
public class Hosts {

    /**
     * The theme is set before setup(), so views inflated during onCreate already see its
     * attributes. The executor override makes later tasks run inline.
     */
    public static Activity activity() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.ExampleTheme);
        return controller.setup().get();
    }

    /**
     * This drains only tasks that are already due; delayed posts need idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
