package com.peldano.twice;

import android.content.Context;

/**
 * The app's own name and colour.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getDefaultColor(final Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, as the launcher shows it.
     */
    public static String getName(final Context context, final int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
