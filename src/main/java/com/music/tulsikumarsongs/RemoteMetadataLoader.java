package com.music.tulsikumarsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year, given as the fields of an AudioItem.
 */
public class RemoteMetadataLoader extends TrackInfoLoader<String, AudioItem>
{
    public RemoteMetadataLoader(Listener<AudioItem> listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());

            return read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            close(retriever);
        }
    }

    static AudioItem read(MediaMetadataRetriever retriever)
    {
        final AudioItem metadata = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                null, AudioItem.Source.LOCAL);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        return metadata;
    }

    static void close(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception ignored)
        {
        }
    }
}
