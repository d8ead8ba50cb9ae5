package com.music.tulsikumarsongs;

import android.content.Context;

/**
 * Titles of the activities named in activity_000_classes, by index. Each entry's title is the
 * string resource "<entry>_activity_title"; an unknown index gives the app's name.
 */
public final class ActivityTitles
{
    public static String getTitle(Context context, int index)
    {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if ( index >= 0 && index < classes.length )
        {
            final int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());

            if ( id != 0 ) return context.getString(id);
        }

        return context.getString(R.string.app_name);
    }
}
