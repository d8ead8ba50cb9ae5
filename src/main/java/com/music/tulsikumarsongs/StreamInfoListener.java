package com.music.tulsikumarsongs;

/**
 * Takes a live stream's status for the screen's track info. A page that could not be read is
 * remembered in lastBadHtml, so the next request for that stream skips the fetch.
 */
class StreamInfoListener implements TrackInfoLoader.Listener<StreamMetadata>
{
    private final Audio480854 activity;
    private final AudioItem item;

    StreamInfoListener(Audio480854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(StreamMetadata metadata)
    {
        if ( metadata == null )
        {
            activity.lastBadHtml = item.url;
            metadata = StreamMetadata.empty();
        }

        activity.showTrackInfo(item, metadata);
    }
}
