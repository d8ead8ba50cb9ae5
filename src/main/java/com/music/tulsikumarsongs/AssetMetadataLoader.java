/*
 * Reads tag metadata from an app asset on the loader's background thread: the asset's byte range
 * is handed to RemoteMetadataLoader.read through a Source, and its AudioItem is returned.
 */
package com.music.tulsikumarsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, artist, album and year, given as the fields of an AudioItem.
 */
public class AssetMetadataLoader extends TrackInfoLoader<AssetFileDescriptor, AudioItem>
{
    public AssetMetadataLoader(Listener<AudioItem> listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(final AssetFileDescriptor... files)
    {
        // Only the first descriptor is read, and try-with-resources closes it once the read
        // returns; an IOException, such as one from closing, gives null.
        try (AssetFileDescriptor file = files[0])
        {
            return RemoteMetadataLoader.read(new RemoteMetadataLoader.Source()
            {
                @Override
                public void open(MediaMetadataRetriever retriever)
                {
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
