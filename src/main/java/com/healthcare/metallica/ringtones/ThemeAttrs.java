package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours of the app theme and of the toolbar theme it names. */
public final class ThemeAttrs {
    /** Alpha of the active tint, as in the default tint 0xDFFFFFFF */
    private static final int ACTIVE_ALPHA = 0xDF000000;

    /** Alpha of the inactive tint */
    private static final int INACTIVE_ALPHA = 0x80000000;

    private ThemeAttrs() {
    }

    /** The colour an attribute of the context's theme holds, 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        // The TypedArray is recycled right after the one value is read; it must not be used after
        // that.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // A theme colour that is really 0, transparent black, cannot be told apart from a missing
        // one.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource an attribute of the context's theme refers to, 0 when it refers to none. */
    public static int resolveThemeRef(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The primary text colour of the given theme laid over the context's theme. */
    public static int getThemeValue(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), android.R.attr.textColorPrimary);
    }

    /** The active tint for a theme's text colour. */
    public static int getThemeColor(int themeTextColor) {
        // & binds tighter than |, so the text colour's RGB is kept under the new alpha: 0xFF212121
        // gives 0xDF212121.
        return themeTextColor & 0x00FFFFFF | ACTIVE_ALPHA;
    }

    /** The inactive tint for a theme's text colour, or the given colour when the theme has none. */
    public static int getSwatchColor(int themeTextColor, int color) {
        // For example 0xFFFFFFFF gives 0x80FFFFFF, white at about half alpha; a theme colour of 0
        // returns color unchanged.
        return themeTextColor != 0 ? themeTextColor & 0x00FFFFFF | INACTIVE_ALPHA : color;
    }
}
