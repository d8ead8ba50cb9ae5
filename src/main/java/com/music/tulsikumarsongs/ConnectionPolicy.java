package com.music.tulsikumarsongs;

/**
 * When the cache may use the network. This app sets no limits: downloads, and the automatic
 * restart of queued ones, are allowed on any connection.
 */
public final class ConnectionPolicy
{
    public static boolean isAllowed()
    {
        return true;
    }

    public static boolean isAutoDownloadAllowed()
    {
        return true;
    }
}
