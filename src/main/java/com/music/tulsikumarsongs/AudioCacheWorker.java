package com.music.tulsikumarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the cache's file services: one request at a time on a worker thread, each result a
 * local broadcast "com.music.tulsikumarsongs.NAME.broadcast.RESULT" that carries the request's
 * extras. A service started in the foreground shows the cache's notification while it works.
 */
abstract class AudioCacheWorker extends IntentService
{
    static final String EXTRA_PREFIX = "com.music.tulsikumarsongs.extra.";

    /**
     * Set when the service is destroyed; a request still running then ends as CANCELLED.
     */
    volatile boolean cancelled;
    private final String name;
    private final boolean foreground;

    AudioCacheWorker(String name, boolean foreground)
    {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if ( foreground )
        {
            startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_downloading))
                    .build());
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;

        if ( foreground ) stopForeground(true);

        super.onDestroy();
    }

    void broadcast(String result, Intent request)
    {
        final Intent intent = new Intent("com.music.tulsikumarsongs." + name + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if ( request.getExtras() != null ) intent.putExtras(request.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
