package com.music.tulsikumarsongs;

/**
 * Posted when an asset can't be opened: shows the track info of the item alone.
 */
class ItemInfoRunnable implements Runnable
{
    private final Audio480854 activity;
    private final AudioItem item;

    ItemInfoRunnable(Audio480854 activity, AudioItem item)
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
