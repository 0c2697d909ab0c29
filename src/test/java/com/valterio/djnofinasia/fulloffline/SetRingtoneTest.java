/*
 * Tests the ringtone feature of the Audio627813 screen and of SetRingtoneService under
 * Robolectric. Each screen test calls open first, which stores the Host and the activity in fields
 * that choose and tearDown then use. choose passes a context-menu item to the activity and checks
 * the latest toast. The first test follows the whole grant path: the write-settings dialog, the
 * settings screen result and the storage permission answer, ending at the media store row behind
 * the new default ringtone. The other tests check the refusals on the screen and the error
 * broadcasts the service sends when it cannot set a track.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * App-op code passed to the AppOps shadow, so the screen's write-settings check sees whatever
     * mode the test sets.
     */
    static final int OP_WRITE_SETTINGS = 23;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio627813 activity;

    /** Opens the screen with its expanded playlist; returns the row count. */
    private int open() {
        host = new Host();
        // Storage is marked as mounted before the screen opens; the second test later removes it
        // to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.open(Audio627813.class);
        // The row count lets callers address rows by position, such as the last row and the
        // position one past the end.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @After
    public void tearDown() {
        // host is null when a test never calls open, as in the service test.
        if (host != null) {
            host.close();
        }
    }

    private void choose(int group, int position, String toast) {
        // The group picks the kind of sound and the item id is the row position; judged by the
        // toasts, group 1 is the ringtone, 2 the notification sound and 3 the alarm sound.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, ""));
        // Passing a null toast asserts that no toast has been shown yet.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void setsTrackAsRingtoneAfterWriteSettingsAndStoragePermission() throws Exception {
        open();
        // Write settings start out denied, so choosing the ringtone shows a dialog instead of a
        // toast.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 0, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive-button click run before the started activity is
        // read.
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Request code 50 marks the write-settings round trip; code 1 below marks the storage
        // permission request.
        assertEquals(50, settings.requestCode);
        // The mode is allowed before the result is delivered, so the activity's recheck passes and
        // it goes on to ask for storage permission.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE);
        // Grant result 0 is PERMISSION_GRANTED; the shadow grant above makes later permission
        // checks agree with it.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{0});
        // Runs the service the activity started, which is expected to copy the track and set it as
        // the default ringtone.
        host.run();

        // The default ringtone URI must lead to a media store row whose file is in the Ringtones
        // folder, matches the track01 asset byte for byte, carries the playlist title and is
        // flagged as a ringtone.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        assertArrayEquals(app.getAssets().open("audio/track01.wav").readAllBytes(), Files.readAllBytes(copy.toPath()));
        assertEquals("Opening Mix", row.getString(1));
        assertEquals(1, row.getInt(2));
    }

    @Test
    public void refusesLiveStreamMissingItemNoTelephonyAndNoStorage() {
        // rows - 1 is the live stream row at the end of the list, and rows is one position past
        // the end.
        int rows = open();
        shadowOf(app).grantPermissions(WRITE);
        choose(3, rows - 1, "A live stream cannot be set as the alarm sound");
        choose(2, rows, "Could not get the selected track");
        // "phone" is the value of Context.TELEPHONY_SERVICE, so this is the same service the
        // screen checks.
        shadowOf((TelephonyManager) activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0, "This device cannot make calls, so it has no ringtone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0, "Unable to set the notification sound: no external storage");
        // None of the refusals may start the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceAnswersErrorWhenTrackCannotBeSet() throws Exception {
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so an action ending in
                // .ERROR is recorded as ERROR, followed by the message extra.
                answers.add(intent.getAction().replaceAll(".*\\.", "") + ": "
                        + intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
            }
        }, filter);
        // The media store refuses the row: insert gives null.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The file exists but is empty, so the first request gets past the file and fails at the
        // media store.
        File file = new File(app.getCacheDir(), "chime.wav");
        assertTrue(file.createNewFile());
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        // The three requests are expected to fail in turn: on a file the refusing media store
        // cannot register, on a path with no file, and on no item at all.
        service.onHandleIntent(request(new AudioItem(file.getPath(), "Chime", null, "audio"), RingtoneManager.TYPE_ALARM));
        service.onHandleIntent(request(new AudioItem("gone.wav", "Gone", null, "audio"), RingtoneManager.TYPE_NOTIFICATION));
        service.onHandleIntent(request(null, RingtoneManager.TYPE_RINGTONE));
        // Local broadcasts are delivered through the main looper, so the answers appear only after
        // idling.
        Host.idle();
        assertEquals(Arrays.asList("ERROR: Unable to set Chime as the alarm sound",
                "ERROR: Unable to set Gone as the notification sound", "ERROR: No track to set as the ringtone"), answers);
        // The failed alarm request must leave the default alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Builds a service request in which the item may be null and the folder is always "audio".
     */
    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio").putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }
}
