package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

/**
 * Sizes for grids whose column count follows the available width (ColumnGridLayoutManager).
 */
public final class LayoutMetrics {

    static final String ADAPTIVE_GRID = "adaptive_grid";

    private LayoutMetrics() {}

    /**
     * True unless the user turned the adaptive grid off in the default shared preferences; then
     * grids keep their preferred column count.
     */
    public static boolean isAdaptiveGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_GRID, true);
    }

    /**
     * Width in pixels for which a grid's preferred column count is meant: the device's portrait
     * width (its smallest screen width). Wider views get more columns of about the same width.
     */
    public static int getReferenceWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return Math.round(config.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
