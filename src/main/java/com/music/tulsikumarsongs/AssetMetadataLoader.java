package com.music.tulsikumarsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
    protected AudioItem doInBackground(AssetFileDescriptor... files)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());

            return RemoteMetadataLoader.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            RemoteMetadataLoader.close(retriever);

            try
            {
                files[0].close();
            }
            catch (java.io.IOException ignored)
            {
            }
        }
    }
}
