package com.music.tulsikumarsongs;

/**
 * Posted when an asset can't be opened: shows the track info of the item alone.
 */
class Audio480854$18 implements Runnable
{
    private final Audio480854 activity;
    private final AudioItem item;

    Audio480854$18(Audio480854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.showTrackInfo(item, StreamMetadata.empty());
    }
}
