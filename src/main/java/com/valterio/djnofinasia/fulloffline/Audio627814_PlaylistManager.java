/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The static loadedPlaylist is the shared state: a
 * load or setLoadedPlaylist must fill it before an expand or save, which read it, and the loaded
 * and expanded broadcasts replace it. Each step records a status both in a field and in
 * SharedPreferences, so other components can query progress through the static helpers without a
 * service instance. Cancel requests are handled at once on the main thread in onStartCommand,
 * which flags the live loader and expander while a queued job is running.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manage (load/expand/save) playlists
 */

public class Audio627814_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String ACTION_PREFIX = "com.example.audioplayer.fulloffline.Audio627814.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, distinct from the action prefix, so senders and receivers must
     * use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.example.audioplayer.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.audioplayer.fulloffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFERENCES_NAME = "com.example.audioplayer.fulloffline.Audio627814.PlaylistManager";
    /**
     * Applies only when a load intent carries no max-age extra: a file older than one day then
     * counts as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it outlives each service instance, since an IntentService stops itself once its
     * queue drains while later expand and save requests still need this playlist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread; the worker checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Lets other classes supply the playlist that expand and save act on without loading a file.
     */
    static void setLoadedPlaylist(Playlist playlist) { Audio627814_PlaylistManager.loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return Audio627814_PlaylistManager.loadedPlaylist; }

    public Audio627814_PlaylistManager() {
        super("Audio627814_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Prepare to stop current loads.

        // If busy saving, the loader is left to complete
        if (status != PlaylistStatus.SAVING) {
            // Only a loader with work still outstanding is marked cancelled; a finished one keeps
            // its state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
        // see a cancel only after the current job ends, so cancelling here can interrupt work in
        // progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, cancel included, is still queued here for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0, which turns off the age check in loadPlaylist; a
                // missing extra falls back to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING in an error
                // broadcast.
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, so a cancel wins even when a playlist was
                    // read; it is reported as an error broadcast carrying CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // This broadcast also stores the playlist in loadedPlaylist for later
                        // expand and save requests.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached with the status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, which the broadcast carries in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the in-memory playlist, not a file, so a load or
                // setLoadedPlaylist must have run first.
                final Playlist playlistToExpand = Audio627814_PlaylistManager.loadedPlaylist;
                String playlistID = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistID = playlistToExpand.id;

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set to true and a filename that is
                    // not empty.
                    final boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before expansion began ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToExpand, intent);
                    }

                    // A cancel during expansion outranks any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; receivers get it through
                        // loadedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Also makes the expanded playlist the loadedPlaylist, so a later save
                        // writes the expanded version.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // savePlaylist sends its own saved or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or empty filename ends in
                // ERROR_SAVING.
                final Playlist playlist = Audio627814_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before the load, so the time spent reading the file does not add to the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);
            if (! loader.isCancelled() && ! loader.hasFailed()) {
                // Example: with the default max age of 86,400,000 ms, an age of 90,000,000 ms
                // gives STALE and playlist stays null, leading to a not-loaded broadcast; a
                // negative age, a timestamp ahead of now, is also stale; a max age of 0 skips the
                // check.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) { // Need to re-create the file.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before any broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                // A file that is not a playlist fails without throwing.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // The playlist stays null, so onHandleIntent sends a not-loaded broadcast carrying
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
            // Broadcasting of playlist not found happens in outer method if playlist still null.
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlistToExpand, Intent intent) {
        // All four extras must hold string-array resource IDs; a missing one yields 0, for which
        // getStringArray throws Resources.NotFoundException.
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        return expandPlaylist(playlistToExpand, filesResID, titlesResID, descriptionsResID, trackTypesResID);
    }

    private Playlist expandPlaylist(Playlist playlistToExpand, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
        final Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Stored in the field before expanding so a cancel from onStartCommand or onDestroy can
        // reach it while expand runs.
        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
        if (expander == null) {
            return null;
        }
        String[] files = resources.getStringArray(filesResID);
        String[] titles = resources.getStringArray(titlesResID);
        String[] descriptions = resources.getStringArray(descriptionsResID);
        String[] trackTypes = resources.getStringArray(trackTypesResID);

        // Copies the source's metadata so the expanded playlist keeps its type and descriptions;
        // id and title go through the constructor.
        expander.type = playlistToExpand.type;
        expander.elementType = playlistToExpand.elementType;
        expander.description = playlistToExpand.description;
        expander.elementDescription = playlistToExpand.elementDescription;

        return expander.expand(files, titles, descriptions, trackTypes).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, so onDestroy leaves this loader to
            // finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error tail; every other path ends in ERROR_SAVING and
                // an error broadcast with the filename.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Kept in memory for broadcasts and persisted so getStoredStatus can read it from outside
        // the service.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus loadStatus = defaultStatus;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
        }
        return loadStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        // EXPANDING counts as busy loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        // EXPANDING also counts as busy saving, as an expand request can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so the file loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio627814_PlaylistManager.ACTION_LOAD, null, context, Audio627814_PlaylistManager.class);
        loadIntent.putExtra(Audio627814_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio627814_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers calling getLoadedPlaylist see this playlist.
            Audio627814_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio627814_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever loadPlaylist last set.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always added; filename and playlist ID only when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components match the action and broadcast names built from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
