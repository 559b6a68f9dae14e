package com.healthcare.metallica.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt: no ad is loaded and the ad layout stays
 * empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the layout; leaves it empty. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch a new ad; there is none. */
    public static void refresh() {
    }
}
