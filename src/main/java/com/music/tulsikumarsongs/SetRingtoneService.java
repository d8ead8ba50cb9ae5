package com.music.tulsikumarsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * copies it to the shared folder of that kind, registers it with the media store as that kind of
 * sound and makes it the default. Broadcasts RINGTONE_SET, or ERROR (ERROR_MESSAGE).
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
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);

        try
        {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            final File file = new File(dir, name);

            dir.mkdirs();

            try (InputStream in = item.isLocal()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                int n;

                while ( (n = in.read(buffer)) > 0 ) out.write(buffer, 0, n);
            }

            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

            if ( uri == null ) throw new IOException("The media store refused " + file);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            result.setAction(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
