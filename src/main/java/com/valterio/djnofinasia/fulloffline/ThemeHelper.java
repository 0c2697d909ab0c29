package com.valterio.djnofinasia.fulloffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme a screen runs with: its own theme from the manifest, else the application's.
 */
public final class ThemeHelper {

    private ThemeHelper() {}

    public static int getThemeRes(Context context) {
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The theme's resource name, e.g. "AppTheme"; empty for no theme (0 or -1).
     */
    public static String getThemeName(Context context, int themeRes) {
        if (themeRes == 0 || themeRes == -1) {
            return "";
        }
        return context.getResources().getResourceEntryName(themeRes);
    }
}
