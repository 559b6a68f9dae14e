package com.healthcare.metallica.ringtones;

import android.content.Context;

/** The app's accent colour and the name it goes by. */
public final class AccentColors {
    private AccentColors() {
    }

    /** The theme's accent colour. */
    public static int getAccent(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /** The name shown for the app in the given accent colour: the app's name. */
    public static String getAccentName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
