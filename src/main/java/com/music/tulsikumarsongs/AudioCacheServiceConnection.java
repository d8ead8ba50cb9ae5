package com.music.tulsikumarsongs;

import android.content.ServiceConnection;

/**
 * The type of a connection to AudioCacheService.
 */
public interface AudioCacheServiceConnection extends ServiceConnection
{
}
