package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colour helpers for the player controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Resource id that theme attribute attr (e.g. R.attr.toolbar_theme) points to in context's theme; 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Colour value of theme attribute attr (e.g. R.attr.colorPrimary) in context's theme; 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** Background colour of the style themeResId (its colorPrimary, else android:colorBackground); 0 when neither is set. */
    public static int getThemeColor(Context context, int themeResId) {
        // Framework attribute ids sort before the app's, and the array is kept sorted.
        TypedArray colors = context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.colorBackground, R.attr.colorPrimary});
        try {
            return colors.hasValue(1) ? colors.getColor(1, 0) : colors.getColor(0, 0);
        } finally {
            colors.recycle();
        }
    }

    /** Readable foreground on backgroundColor: 0xDEFFFFFF on dark (or transparent) backgrounds, 0xDE000000 on light ones. */
    public static int getForegroundColor(int backgroundColor) {
        boolean dark = Color.alpha(backgroundColor) == 0 || ColorUtils.calculateLuminance(backgroundColor) < 0.5;
        return dark ? 0xDEFFFFFF : 0xDE000000;
    }

    /** The inactive-icon tint: opaque blend, per RGB channel 0.54 * foreground + 0.46 * background. */
    public static int getSecondaryColor(int backgroundColor, int foregroundColor) {
        return ColorUtils.blendARGB(backgroundColor, foregroundColor, 0.54f) | 0xFF000000;
    }
}
