/*
 * Fetches the 7.html page that sits beside a stream's url on a background thread, reads it whole
 * as UTF-8 and hands the text to StreamMetadata.parse; any exception gives the listener null.
 */
package com.music.tulsikumarsongs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's status page, 7.html beside the stream's url.
 */
public class MetadataLoader extends TrackInfoLoader<String, StreamMetadata>
{
    public MetadataLoader(Listener<StreamMetadata> listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        try
        {
            final URLConnection connection = new URL(new URL(urls[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            final ByteArrayOutputStream page = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream())
            {
                final byte[] buffer = new byte[4096];
                int n;

                while ( !isCancelled() && (n = in.read(buffer)) > 0 ) page.write(buffer, 0, n);
            }

            return StreamMetadata.parse(page.toString("UTF-8"));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
