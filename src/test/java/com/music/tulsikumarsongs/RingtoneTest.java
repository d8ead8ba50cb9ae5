/*
 * Tests setting a track as a default sound from a row's context menu. launch mounts writable
 * storage, allows the write-settings app-op and grants storage permission. It also records the
 * SetRingtoneService-prefixed broadcasts by their suffix. Tests then withdraw one grant at a time
 * to follow the dialog, settings screen and permission request that lead to the set, or the toast
 * that refuses it. Outcomes are read back through RingtoneManager and the content resolver.
 */
package com.music.tulsikumarsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.music.tulsikumarsongs.ScreenTest.contextItem;
import static com.music.tulsikumarsongs.ScreenTest.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String PREFIX = "com.music.tulsikumarsongs.SetRingtoneService.";

    private Host host;
    private Audio480854 activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // canWriteSettings needs host.app, so it runs after the host exists and before launch.
        canWriteSettings(true);
        activity = host.launch().get();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void canWriteSettings(boolean allowed)
    {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertDefault(int type, String folder) throws IOException
    {
        // The default sound's URI has to resolve to a row filed under the expected standard
        // folder, and its content has to hold the expected byte count.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);

        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
             InputStream in = host.app.getContentResolver().openInputStream(uri))
        {
            assertTrue(row.moveToFirst());
            assertEquals(folder, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(4044, in.available());
        }
    }

    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws IOException
    {
        final int ringtones = contextMenu(activity, 0).size();
        assertEquals(5, ringtones);

        // Groups 1, 2 and 3 on row 0 set the ringtone, notification and alarm sound in turn.
        contextItem(activity, 1, 0);
        host.settle();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        contextItem(activity, 2, 0);
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        contextItem(activity, 3, 0);
        host.settle();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);

        // The third broadcast, the alarm's, is a success.
        assertEquals("RINGTONE_SET", results.get(2));
    }

    @Test
    public void thePermissionStepsHandOverToEachOther()
    {
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(activity, 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog opens the system write-settings screen for a result.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        canWriteSettings(true);
        // Coming back with write access allowed goes straight on to the storage permission
        // request, with request code 2.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, so reporting it lets the set finish.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.settle();
        assertEquals("RINGTONE_SET", results.get(0));

        canWriteSettings(false);
        contextItem(activity, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        canWriteSettings(true);
        // Declining the dialog and then delivering this result adds no broadcast, so only the
        // first success stays recorded.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, results.size());
    }

    @Test
    public void refusalsShowTheirToasts()
    {
        // Row 3 is refused with the live-stream toast.
        contextItem(activity, 1, 3);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());

        // Without a phone the ringtone entry leaves the menu, and picking it anyway only shows a
        // toast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(4, contextMenu(activity, 0).size());
        contextItem(activity, 1, 0);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        contextItem(activity, 3, 0);
        assertEquals("Unable to set the alarm sound: no writable storage", ShadowToast.getTextOfLatestToast());
        // None of the refusals started a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aTrackThatCantBeCopiedEndsInAnError()
    {
        // A file that doesn't exist makes the set fail with an ERROR broadcast and leaves no
        // default notification sound.
        ScreenTest.playlist(activity).itemAt(0).url = "missing.wav";

        contextItem(activity, 2, 0);
        host.settle();

        assertEquals("ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
