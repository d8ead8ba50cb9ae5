package com.music.tulsikumarsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year, given as the fields of an AudioItem.
 */
public class RemoteMetadataLoader extends TrackInfoLoader<String, AudioItem>
{
    /**
     * Points a retriever at the file to read.
     */
    interface Source
    {
        void open(MediaMetadataRetriever retriever);
    }

    public RemoteMetadataLoader(Listener<AudioItem> listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(final String... urls)
    {
        return read(new Source()
        {
            @Override
            public void open(MediaMetadataRetriever retriever)
            {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    /**
     * The metadata of the source's file, or null when it can't be read.
     */
    static AudioItem read(Source source)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            source.open(retriever);

            final AudioItem metadata = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    null, AudioItem.Source.LOCAL);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            return metadata;
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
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
}
