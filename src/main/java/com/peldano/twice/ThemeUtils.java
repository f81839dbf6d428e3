package com.peldano.twice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it names none.
     */
    public static int resolveThemeRes(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context seen through the given theme style.
     */
    public static Context obtainThemeStyle(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(final Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getSecondaryColor(final Context context, final int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour a theme attribute holds, such as colorPrimary.
     */
    public static int getThemeColor(final Context context, final int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(final Context context, final int attr, final int fallback) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        final int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
