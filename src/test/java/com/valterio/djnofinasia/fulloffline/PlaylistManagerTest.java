/*
 * Runs each playlist job, such as SAVE, LOAD or EXPAND, on three manager services that offer the
 * same behaviour under different static method names. The parallel arrays, indexed by m, give each
 * manager's status, setter and getter names, which are reached by reflection. run builds the
 * action intent from the manager's own prefix, registers a receiver for just that call, creates
 * the service and calls onHandleIntent directly. It then idles the main looper and returns the
 * broadcasts as "ACTION" or "ACTION:STATUS". Status and the current playlist are kept in static
 * state, so within one loop pass a save can be loaded or expanded by a later run.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each job runs against all three playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Index m selects one class here and the matching entry in each name array below.
     */
    static final Class<?>[] MANAGERS = {Audio627813_PlaylistManager.class, Audio627814_PlaylistManager.class,
            Audioplayer_1584532054_c3a5c172aa_PlaylistManager.class};
    /**
     * The static status getter for each manager; each takes a ContextWrapper.
     */
    static final String[] STATUS = {"getStatus", "getStoredStatus", "readStatus"};
    static final String[] SET = {"setCurrentPlaylist", "setLoadedPlaylist", "setCurrentPlaylist"};
    static final String[] GET = {"getCurrentPlaylist", "getLoadedPlaylist", "getCurrentPlaylist"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();
    /**
     * Set by run() for the current manager and read by the receiver when it formats broadcasts.
     */
    private String prefix, extra;

    /**
     * Handles one intent on manager m ("CANCEL LOAD": a cancel reaches it while it handles the
     * LOAD); returns its broadcasts as ACTION[:STATUS].
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> run(int m, String action, Object... extras) throws Exception {
        Class c = MANAGERS[m];
        // A static method, so it is invoked with a null target.
        prefix = (String) c.getMethod("getActionPrefix").invoke(null);
        // Keeps everything up to the dot before ".Audio" and appends "PlaylistManager.extra."; for
        // a prefix "p.q.AudioZ." this gives "p.q.PlaylistManager.extra.".
        extra = prefix.substring(0, prefix.indexOf(".Audio") + 1) + "PlaylistManager.extra.";
        String[] actions = action.split(" ");
        // In "CANCEL LOAD" only the last word becomes the intent's action; a longer string only
        // adds a cancel first.
        Intent intent = new Intent(prefix + "action." + actions[actions.length - 1]);
        // Extras come as name/value pairs. The value's type picks the putExtra overload, so a
        // Long, Integer or Boolean arrives with its own type, and anything else is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            String k = extra + extras[i];
            if (v instanceof Long) intent.putExtra(k, (Long) v);
            else if (v instanceof Integer) intent.putExtra(k, (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else intent.putExtra(k, (String) v);
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String status = i.getStringExtra(extra + "STATUS");
                // Adding 10 skips "broadcast." after the prefix, so an ERROR broadcast whose
                // STATUS is "X" is recorded as "ERROR:X".
                received.add(i.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(receiver, filter);
        // Cleared after registering, so only this call's broadcasts are returned.
        received.clear();
        IntentService service = (IntentService) Robolectric.buildService(c, intent).create().get();
        if (actions.length > 1) {
            // The cancel arrives through onStartCommand before onHandleIntent runs, so the job
            // starts already cancelled.
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Delivers the queued local broadcasts before the receiver is removed.
        ShadowLooper.idleMainLooper();
        // Unregistered so the receivers of earlier runs do not add entries to later results.
        lbm.unregisterReceiver(receiver);
        // A copy, because the next run clears received.
        return new ArrayList<String>(received);
    }

    private PlaylistStatus status(int m) throws Exception {
        // The application is passed as the ContextWrapper these getters take.
        return (PlaylistStatus) MANAGERS[m].getDeclaredMethod(STATUS[m], android.content.ContextWrapper.class).invoke(null, app);
    }

    private void setPlaylist(int m, Playlist p) throws Exception {
        MANAGERS[m].getDeclaredMethod(SET[m], Playlist.class).invoke(null, p);
    }

    private Playlist playlist(int m) throws Exception {
        return (Playlist) MANAGERS[m].getDeclaredMethod(GET[m]).invoke(null);
    }

    private void saveFile(int m) throws Exception {
        // Sets a three-track playlist and saves it to p.json; the other tests build on this file.
        setPlaylist(m, PlaylistTest.tracks(3));
        assertEquals("[PLAYLIST_SAVED]", run(m, "SAVE", "FILENAME", "p.json").toString());
        assertEquals(PlaylistStatus.SAVED, status(m));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        for (int m = 0; m < 3; m++) {
            saveFile(m);
            assertTrue(app.getFileStreamPath("p.json").length() > 0);
            setPlaylist(m, null);
            // With no current playlist, the save is expected to fail with ERROR_SAVING.
            assertEquals("[ERROR:ERROR_SAVING]", run(m, "SAVE", "FILENAME", "p.json").toString());
        }
    }

    @Test
    public void loadFresh() throws Exception {
        for (int m = 0; m < 3; m++) {
            saveFile(m);
            // The playlist is cleared, so a match after loading can only come from the file.
            setPlaylist(m, null);
            assertEquals("[PLAYLIST_LOADED]", run(m, "LOAD", "FILENAME", "p.json").toString());
            assertEquals(PlaylistStatus.FRESH, status(m));
            assertTrue(playlist(m).matches(PlaylistTest.tracks(3)));
        }
    }

    @Test
    public void loadStale() throws Exception {
        for (int m = 0; m < 3; m++) {
            saveFile(m);
            // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, which is passed
            // as a Long so it arrives as a long extra.
            Thread.sleep(5);
            assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(m, "LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 1L).toString());
        }
    }

    @Test
    public void loadNotFoundOrNotAPlaylist() throws Exception {
        // A file that exists but is not a playlist gives ERROR_LOADING, while a missing name gives
        // NOT_FOUND.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (int m = 0; m < 3; m++) {
            assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(m, "LOAD", "FILENAME", "nope.json").toString());
            assertEquals(PlaylistStatus.NOT_FOUND, status(m));
            assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(m, "LOAD", "FILENAME", "bad.json").toString());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    @Test
    public void loadEmptyName() throws Exception {
        for (int m = 0; m < 3; m++) {
            // An empty name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
            assertEquals("[ERROR:ERROR_LOADING]", run(m, "LOAD", "FILENAME", "").toString());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    @Test
    public void expandFromTrackArraysThenSave() throws Exception {
        // A player is created so the test can check that it receives the expanded playlist.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (int m = 0; m < 3; m++) {
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
            // Only the id is set; the assert after the expansion expects it to be kept.
            base.playlistId = "Audio627813/playlist_0";
            Playlist old = base.build();
            setPlaylist(m, old);
            player.setPlaylist(old);
            // With SAVE_AFTER_EXPANDING set, the expansion is followed by a save to x.json, and
            // the two broadcasts come in that order.
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(m, "EXPAND",
                    "FILES_RES_ID", R.array.Audio627813_track_files, "TITLES_RES_ID", R.array.Audio627813_track_titles,
                    "DESCRIPTIONS_RES_ID", R.array.Audio627813_track_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.Audio627813_track_types,
                    "FILENAME", "x.json", "SAVE_AFTER_EXPANDING", true).toString());
            assertEquals(PlaylistStatus.SAVED, status(m));
            Playlist expanded = playlist(m);
            assertEquals("Audio627813/playlist_0", expanded.id);
            assertTrue(expanded.size() > 0);
            // The same instance is expected, not a copy.
            assertSame("the player takes the expanded playlist", expanded, player.getPlaylist());
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "x.json");
            assertTrue(loader.getPlaylist(app).matches(expanded));
            setPlaylist(m, null);
            // With no extras and no current playlist, the expansion fails with ERROR_EXPANDING.
            assertEquals("[ERROR:ERROR_EXPANDING]", run(m, "EXPAND").toString());
        }
        player.onDestroy();
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        for (int m = 0; m < 3; m++) {
            saveFile(m);
            // The cancel reaches the manager before it handles the LOAD, so the load ends with
            // CANCELLED_LOADING.
            assertEquals("[ERROR:CANCELLED_LOADING]", run(m, "CANCEL LOAD", "FILENAME", "p.json").toString());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
            assertEquals("[ERROR:CANCELLED_EXPANDING]", run(m, "CANCEL EXPAND").toString());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
        }
    }
}
