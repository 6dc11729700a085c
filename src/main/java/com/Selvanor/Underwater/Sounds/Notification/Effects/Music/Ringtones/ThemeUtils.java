/*
 * Small helpers over Android themes: resolve an attribute to a resource id, build a standalone
 * theme from a style so its attributes can be read, and read colours with fixed defaults.
 * getContrastColor keeps a colour's RGB and replaces its alpha with the theme's disabled alpha.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Returns the resource id that the attribute names in the context's theme, or 0 for none.
     */
    static int resolveThemeResource(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, giving 0; true
        // follows references to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns the style as a theme of its own, to read its attributes.
     */
    static Resources.Theme getThemeValue(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Force true lets the style's values override any already in the theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * Returns the colour of the attribute in the context's theme, or 0 when it has none.
     */
    static int getThemeColor(Context context, int attr)
    {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // The default 0 is fully transparent black.
        int color = values.getColor(0, 0);
        // The array must be recycled, and only after the colour is read from it.
        values.recycle();
        return color;
    }

    /**
     * Returns the theme's primary text colour.
     */
    static int getForegroundColor(Resources.Theme theme)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Without the attribute the colour is opaque white.
        int color = values.getColor(0, 0xFFFFFFFF);
        values.recycle();
        return color;
    }

    /**
     * Returns the colour dimmed by the theme's disabled alpha, to set controls that are off apart
     * from those that are on.
     */
    static int getContrastColor(Resources.Theme theme, int color)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Alpha 0.5 gives 127 in the top byte, so red 0xFFFF0000 becomes 0x7FFF0000; any alpha the
        // colour had is replaced.
        return ((int)(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
