package com.mivorio.dev842139.app1061805;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Theme and name of the app, for what the screens called MivorioTemplate, ThemeResolver and AppInfo. */
public final class MivorioTemplate {
    private MivorioTemplate() {
    }

    /** The activity's manifest theme (the application's when it has none), else the application theme; 0 if none, never -1. */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: fall back on the application theme.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The application label (R.string.app_name); themeId does not change the result. */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
