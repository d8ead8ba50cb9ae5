package com.music.tulsikumarsongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", for example 75000 as "1:15".
 */
public final class TimeFormatter
{
    public static String format(int millis)
    {
        final int seconds = Math.max(millis, 0) / 1000;

        return (seconds / 60) + ":" + String.format(Locale.US, "%02d", seconds % 60);
    }
}
