/*
 * Downloads one url to a file for each queued request, writing into a .part file beside the target
 * and renaming it only after the whole body has arrived, so the target path holds either nothing
 * new or a complete file. A cancel is recorded per url on the main thread in a concurrent set, and
 * the worker thread polls that set between reads. The url's entry is removed once its request
 * finishes, whatever the outcome.
 */
package com.music.tulsikumarsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * with the request's extras. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends AudioCacheWorker
{
    /**
     * Requests with this action carry only the url to stop; onStartCommand notes them and
     * onHandleIntent skips them when their turn comes.
     */
    private static final String ACTION_CANCEL = "com.music.tulsikumarsongs.FileDownloader.action.CANCEL";

    /**
     * A concurrent set, because onStartCommand adds to it on the main thread while onHandleIntent
     * reads and removes on the worker thread.
     */
    private final Set<String> cancelledKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Acted on here, on the main thread, while the worker may be busy with that download.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
        {
            // A cancel for a url that is still queued also counts: when that request runs, the
            // loop stops before the first read and the request ends as CANCELLED.
            cancelledKeys.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent == null || ACTION_CANCEL.equals(intent.getAction()) ) return;

        final String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final File to = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        final File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");

            if ( accept != null ) connection.setRequestProperty("Accept", accept);

            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + from);
            }

            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

            // Only the media type is compared, trimmed and lower-cased with its parameters
            // dropped, so "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if ( type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()) )
            {
                throw new IOException("Unacceptable type " + type + ": " + from);
            }

            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1 in every PROGRESS broadcast.
            final long total = connection.getContentLength();
            long done = 0;

            broadcast("DOWNLOADING", intent);
            to.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                final byte[] buffer = new byte[16384];
                int n;

                // Cancellation is tested before each read, so a cancel takes effect within one 16
                // KiB buffer; a read of 0 or -1 ends the loop.
                while ( !isCancelled(from) && (n = in.read(buffer)) > 0 )
                {
                    out.write(buffer, 0, n);
                    done += n;

                    final Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress);
                }
            }

            // Tested again after the streams close, because the loop may have ended on a cancel
            // rather than at the end of the stream.
            if ( isCancelled(from) )
            {
                part.delete();
                broadcast("CANCELLED", intent);
            }
            else if ( part.renameTo(to) )
            {
                broadcast("DOWNLOADED", intent);
            }
            else
            {
                throw new IOException("Unable to write " + to);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure inside the try, such as a malformed url (MalformedURLException is an
            // IOException), removes the partial file and reports ERROR with the exception's
            // message.
            part.delete();

            final Intent error = new Intent(intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", error);
        }
        finally
        {
            // Clears this url's cancel mark so that a later request for the same url is not
            // stopped by an earlier cancel.
            cancelledKeys.remove(from);

            if ( connection != null ) connection.disconnect();
        }
    }

    private boolean isCancelled(String key)
    {
        return cancelled || cancelledKeys.contains(key);
    }
}
