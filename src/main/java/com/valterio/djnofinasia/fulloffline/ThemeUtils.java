package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values of the current theme and of theme overlays such as the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /**
     * The resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style themeRes applied over it.
     */
    public static Resources.Theme themeFor(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary (the default colour of a colour list), white when
     * unset.
     */
    public static int readPrimaryColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's android:textColorSecondary, or fallback when unset.
     */
    public static int readSecondaryColor(Resources.Theme theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour a theme attribute of the context's theme gives, 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
