package com.music.tulsikumarsongs;

/**
 * Takes the metadata of an asset or a remote file for the screen's track info and shows it in
 * dialog 2; what the file lacks comes from the item itself.
 */
class FileInfoListener implements TrackInfoLoader.Listener<AudioItem>
{
    private final Audio480854 activity;
    private final AudioItem item;

    FileInfoListener(Audio480854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(AudioItem metadata)
    {
        if ( metadata == null )
        {
            activity.showTrackInfo(item, StreamMetadata.empty());
            return;
        }

        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
        activity.trackInfoArtist = metadata.artist != null ? metadata.artist : "";
        activity.trackInfoAlbum = metadata.album != null ? metadata.album : "";
        activity.trackInfoYear = metadata.year != null ? metadata.year : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
