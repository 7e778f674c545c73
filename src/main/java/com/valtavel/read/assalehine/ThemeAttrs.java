package com.valtavel.read.assalehine;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * @return the resource id the attribute points at, or 0 when the theme does not set it
     */
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    static Context getThemeContext(final Context context, final int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the colour with its alpha scaled by the theme's disabled alpha
     */
    static int getDimmedColor(final Context context, final int color) {
        final TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
