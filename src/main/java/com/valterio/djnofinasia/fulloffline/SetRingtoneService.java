/*
 * Turns one request into a default system sound. The request names a local track (a bundled asset
 * or a device file) and a sound type, and it is answered with a local broadcast. onHandleIntent
 * checks the item and picks a label, then setSound opens the source stream and copies it with
 * copy(). From Android 10 the copy goes into a file the media store creates; before that it goes
 * into a public directory, and the file is then registered. The returned media store uri becomes
 * the system default for the type, and answer() reports the outcome. IntentService handles intents
 * one after another on a worker thread, and no state is shared between them.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled asset or a device file into the shared folder for its kind of sound, adds it
 * to the media store and makes it the default ringtone, notification or alarm sound. Answers with
 * the RINGTONE_SET or the ERROR broadcast, both carrying a message for the user.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Also names the IntentService worker thread, through super(TAG).
     */
    private static final String TAG = "SetRingtoneService";
    /**
     * Every extra and action below is this prefix plus a suffix, so senders and receivers must use
     * these constants rather than the bare suffixes.
     */
    private static final String PREFIX = "com.exampledev.djnofinasia.fulloffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Carries the user-facing text in both the success broadcast and the error broadcast.
     */
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * The system creates the service through this no-argument constructor.
     */
    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type means ringtone. Any value other than TYPE_ALARM or TYPE_NOTIFICATION also
        // gets the ringtone label, as the nested conditional falls through to it.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        if (item == null || !item.hasUri()) {
            answer(BROADCAST_ERROR, getString(R.string.ringtone_no_track, label));
            return;
        }
        String title = TextUtils.isEmpty(item.title) ? Uri.parse(item.uri).getLastPathSegment() : item.title;
        try {
            // The folder extra may be absent; setSound then opens the asset by item.uri alone.
            Uri uri = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), title, type);
            // Writing the system default can throw, e.g. a SecurityException without the
            // settings-write permission. The catch turns that into the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer(BROADCAST_RINGTONE_SET, getString(R.string.ringtone_set, title, label));
        } catch (Exception e) {
            // The media store refuses bad rows with runtime exceptions; every failure is answered.
            Log.w(TAG, "Could not set " + item.uri, e);
            answer(BROADCAST_ERROR, getString(R.string.ringtone_not_set, title, label));
        }
    }

    /**
     * Copies the track into the shared folder for its type and registers the copy; returns its
     * media store uri. From Android 10 the media store places the file (given a relative path) and
     * the track is written through it; before, the file is written and its path registered.
     */
    private Uri setSound(AudioItem item, String folder, String title, int type) throws IOException {
        InputStream in;
        // For an asset with folder "sounds" and uri "a.mp3", the path opened is "sounds/a.mp3".
        if (item.source == AudioItem.Source.ASSET) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        } else {
            // Any other source, such as a stream, ends in the catch of onHandleIntent, so the user
            // gets the ringtone_not_set message.
            throw new IOException("Not a local track: " + item.uri);
        }
        try {
            // The last segment becomes the display name and file name, so two tracks with the same
            // file name map to the same target name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three RingtoneManager types exactly one of these flags is true, and
            // IS_MUSIC false marks the copy as not music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // Under scoped storage an app cannot write shared-storage paths directly. The media
            // store therefore creates the file under RELATIVE_PATH and hands out a stream to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A directory that is missing and cannot be created aborts before any bytes are
                // written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // FileOutputStream truncates, so an existing file of the same name in that
                // directory is overwritten.
                copy(in, new FileOutputStream(file));
                // Before Android 10 the row is tied to the file through its absolute path in the
                // DATA column.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            return uri;
        } finally {
            // The input is closed here on every path after it was opened; copy() closes only the
            // output.
            in.close();
        }
    }

    /**
     * Reads 8 KiB chunks until read returns -1 and always closes out, even when a read or write
     * fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private void answer(String action, String message) {
        Intent broadcast = new Intent(action);
        // IntentFilter matching requires each category of the intent to be in the filter, so
        // receivers must register their filter with CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
