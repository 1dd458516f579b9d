/*
 * Reads the accent index from an integer resource and turns an index into a name from a
 * string-array resource; both are looked up again on every call.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;

/**
 * The app's accent colour: its index in R.array.accent_names, set by R.integer.accent_index.
 */
public final class AccentColors {
    private AccentColors() {
    }

    public static int getIndex(Context context) {
        return context.getResources().getInteger(R.integer.accent_index);
    }

    /** The accent's name, or "" for an index outside the list. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.accent_names);
        return (index >= 0 && index < names.length) ? names[index] : "";
    }
}
