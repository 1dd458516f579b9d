/*
 * Stand-in for the ad service, which is not part of this app. It shows no ad: the ad container
 * stays hidden, and a reset has nothing to forget.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Only hides a non-null container; reset does nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
