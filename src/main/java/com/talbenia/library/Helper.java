package com.talbenia.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers shared by the layouts: text checks, units, view ids, the keyboard and the
 * application's own name, icon and version from the package manager.
 */
public class Helper {

    /**
     * Null counts as empty. Text made only of spaces does not.
     */
    public static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 2.0, 16 dp is 32 px; at 1.5, 5 dp is 7.5 and
        // rounds to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void assignId(View view) {
        // generateViewId needs API 17 and returns an id that does not clash with aapt-generated
        // ids.
        view.setId(View.generateViewId());
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first so the soft keyboard opens for this view. SHOW_IMPLICIT lets the input
        // method decline when a hardware keyboard is present.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Drawable getApplicationIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Null when the package manager does not know this package.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 fetch only the basic package info, which is enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
