package com.music.tulsikumarsongs;

import android.content.Context;

/**
 * The player preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        final String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());

        return PlayerType.valueOf(name);
    }
}
