package com.valterio.djnofinasia.fulloffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: bundled assets under the playlist's folder,
 * files, and URLs or live streams. Bound by the playlist screen and started by its intents (START,
 * PLAY, PAUSE, STOP, PREV, NEXT). Each change goes out as a local broadcast; while playing, the
 * position is broadcast every POSITION_INTERVAL_MS. All work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.exampledev.djnofinasia.fulloffline.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final long POSITION_INTERVAL_MS = 1000L;

    /** The running service, for the managers' static calls; set in onCreate, cleared in onDestroy. */
    private static AudioService instance;
    private static Handler mainHandler;

    /**
     * The track index a pending PLAY by playlist id starts once its playlist is delivered. Clients
     * that hand over a playlist reset it to 0 along with setStartPlaying(false).
     */
    public int currentQueueIndex;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private int playerType;
    private boolean startPlaying;
    /** Id and title of the playlist a PLAY intent asked for and its manager has yet to load. */
    private String pendingPlaylistId;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    /** Set while an expanded playlist replaces the one held here: it keeps the playing track. */
    private boolean playlistExpanded;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        }
        // START only records the player type.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold waits for it: the load intent asks its
     * manager to load it, and onPlaylistLoaded then plays the track. Without a load intent, or
     * when the manager reports it could not load the playlist, an ERROR goes out.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            currentQueueIndex = index;
            startPlaying = true;
            registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                if (loadIntent == null) {
                    throw new PendingIntent.CanceledException("no load intent");
                }
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                dropPendingPlaylist();
                sendError(getString(R.string.audio_service_playlist_not_loaded));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        play(index >= 0 ? index : Math.max(playlist.currentIndex(), 0));
    }

    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        if (TextUtils.isEmpty(managerPrefix)) {
            return;
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPlaylistId != null) {
                    dropPendingPlaylist();
                    sendError(getString(R.string.audio_service_playlist_not_loaded));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void dropPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTitle = null;
        startPlaying = false;
        unregisterManagerReceiver();
    }

    /**
     * Takes the playlist a pending PLAY asked for. It is played only while the start flag is still
     * set; a client that handed over its own playlist in the meantime cleared it.
     */
    private void deliverPlaylist(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        boolean start = startPlaying;
        String title = pendingTitle;
        dropPendingPlaylist();
        if (!start) {
            return;
        }
        setPlaylist(loaded);
        int index = currentQueueIndex;
        // The title wins over a stale index when the list changed since the request was made.
        AudioItem item = loaded.itemAt(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.itemAt(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        currentQueueIndex = 0;
        play(index >= 0 ? index : Math.max(loaded.currentIndex(), 0));
    }

    /** Called by the playlist managers on their worker thread once a playlist has been loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.deliverPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the expanded playlist. When the service holds the
     * playlist it was expanded from, the expanded one replaces it and keeps the playing track
     * current.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (instance != null && instance.playlist != null && instance.playlist.sameAs(expanded)) {
                    instance.playlistExpanded = true;
                    instance.setPlaylist(expanded);
                }
            }
        });
    }

    private static synchronized void postToMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /**
     * Resumes the current track when it is the one asked for and paused; a track already playing or
     * preparing goes on. Any other track starts from the beginning.
     */
    private void play(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item != null && player != null && item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void startTrack(int index) {
        if (playlist == null || !playlist.isSelectable(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        try {
            setDataSource(item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        switch (item.source) {
            case ASSET:
                String folder = playlist.folder != null ? playlist.folder : Playlist.FOLDER;
                AssetFileDescriptor afd = getAssets().openFd(folder + "/" + item.uri);
                try {
                    player.setDataSource(afd);
                } finally {
                    afd.close();
                }
                break;
            case FILE:
                player.setDataSource(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
                break;
            default:
                player.setDataSource(item.uri);
                break;
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track stays prepared and waits for play.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Stops the track and reports it; the current item stays for getCurrentItem. */
    private void fail() {
        String name = currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title
                : currentItem != null ? currentItem.uri : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_service_unable_to_play, name));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** A finished track is followed by the playlist's next one (Playlist.advance) or a stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /** The receivers' filters add CATEGORY_DEFAULT, so every broadcast carries it. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play from; a track already playing goes on. A playlist that
     * replaces another one (not sameAs) leaves that one stopped; one sameAs the current one takes
     * over its player state, and after an expansion also its playing track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            if (newPlaylist != null && newPlaylist.sameAs(playlist)) {
                newPlaylist.playerState = state;
                if (playlistExpanded && currentItem != null) {
                    int index = newPlaylist.indexOf(currentItem.uri);
                    if (index != -1) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
            } else {
                playlist.playerState = PlaybackState.Stopped;
            }
        }
        playlistExpanded = false;
        playlist = newPlaylist;
    }

    /** Whether a playlist delivered for a pending PLAY starts playing at currentQueueIndex. */
    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing or paused a URL or live stream. */
    public boolean isStreaming() {
        return hasCurrentTrack() && currentItem.isCacheable();
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return player != null && currentItem != null;
    }

    /** The last track started, also after a stop; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri without one; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** Milliseconds into the track, or -1 when no prepared track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no prepared track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public void applyRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
