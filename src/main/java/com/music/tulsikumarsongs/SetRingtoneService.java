/*
 * Reads the item, asset folder and sound type from the intent, picks the shared folder and
 * media-store flags for that type, registers a new audio row, copies the track's bytes into it and
 * then sets that row as the default for the type. Every IOException or RuntimeException inside the
 * try, including a null item or a refused insert, ends as the ERROR broadcast instead of escaping,
 * and exactly one broadcast is sent per intent.
 */
package com.music.tulsikumarsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm (4):
 * registers it with the media store as that kind of sound, copies it to the shared folder of
 * that kind and makes it the default. Broadcasts RINGTONE_SET, or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.music.tulsikumarsongs.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the sound becomes the ringtone; a type other than 1, 2 or 4 still
        // lands in the ringtones folder, but with none of the three IS_ flags set to true.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);

        try
        {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 the media store places the file in the shared folder itself; before
            // that the file is written there and its path registered.
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            final Uri uri;

            if ( Build.VERSION.SDK_INT >= 29 )
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                // The folder is made before the path is registered so that the FileOutputStream
                // below can create the file in it; the result of mkdirs is not checked.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            // A null row becomes an IOException so that it reaches the ERROR broadcast the same
            // way a failed copy does.
            if ( uri == null ) throw new IOException("The media store refused " + name);

            // A local item is read from the app's assets, under the folder when one is given
            // (folder "songs" and url "a.mp3" open "songs/a.mp3"); any other item is fetched from
            // its URL. From Android 10 the bytes go into the new row's own stream, before that
            // into the file whose path was registered.
            try (InputStream in = item.isLocal()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri)
                         : new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                int n;

                while ( (n = in.read(buffer)) > 0 ) out.write(buffer, 0, n);
            }
            catch (IOException e)
            {
                // An IOException while opening or copying removes the row just inserted, so no
                // half-written sound stays registered, and is then rethrown for the ERROR
                // broadcast.
                getContentResolver().delete(uri, null, null);
                throw e;
            }

            // Reached only after the copy loop has finished without an exception, so the default
            // is only ever pointed at a fully written row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        // Sent on both paths; listeners tell the outcome apart by the action alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
