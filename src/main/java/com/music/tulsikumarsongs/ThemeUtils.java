package com.music.tulsikumarsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colour look-ups in the current theme.
 */
public final class ThemeUtils
{
    /**
     * The resource id that a reference attribute of the theme points at, or 0.
     */
    public static int resolveThemeRes(Context context, int attr)
    {
        final TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The background colour of a theme style.
     */
    public static int getThemeStyle(Context context, int themeRes)
    {
        final TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground});
        final int color = array.getColor(0, Color.WHITE);

        array.recycle();

        return color;
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getContrastColor(int color)
    {
        final double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);

        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour halfway between the two.
     */
    public static int blendColors(int a, int b)
    {
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }

    public static int resolveColor(Context context, int attr)
    {
        final TypedValue value = new TypedValue();

        if ( !context.getTheme().resolveAttribute(attr, value, true) ) return Color.BLACK;

        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
