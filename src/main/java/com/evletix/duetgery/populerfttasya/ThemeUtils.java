/*
 * Static helpers that look up theme attributes on a given context: resolveAttributeResource
 * follows the attribute through the theme to a resource id, while the colour helpers read it
 * through obtainStyledAttributes. getThemedContext wraps a context in another theme so that the
 * same helpers can read that theme.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme has none. */
    public static int resolveAttributeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme sets none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array to the system even if getColor throws.
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // An unset attribute gives 0, fully transparent black, which cannot be told apart from
            // a theme that really sets that colour.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
