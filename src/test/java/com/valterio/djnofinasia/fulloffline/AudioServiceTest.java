/*
 * Checks that AudioService start intents (PLAY, PAUSE, STOP, NEXT, PREV) move playback through the
 * playlist and emit the expected state, text, track, position and error broadcasts. Playlists
 * handed over through the static onPlaylistLoaded and onPlaylistExpanded calls are adopted or
 * ignored. Time passes only when a test advances the main looper, so positions and track ends fall
 * on exact multiples of its clock. The last two tests check TimeFormatter and Blinker on their
 * own.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService on Robolectric's MediaPlayer shadow: each bundled track is registered as 3 s of
 * media (the host's part), the intents are the ones Audio627813 sends, and a receiver with the
 * screen's filter records the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {
    /**
     * Prefix of every action, broadcast and extra name used here.
     */
    private static final String P = "com.exampledev.djnofinasia.fulloffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast the receiver matched, in arrival order; sent() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"track01.wav", "track02.wav", "track03.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
            // Each asset gets 3000 ms of duration and no preparation delay, so prepare completes
            // as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The stream URL gets media info as well; the missing-file path gets none, and the error
        // test depends on that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/live"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built after the receiver is registered, so broadcasts sent during create are recorded
        // too.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Titles come out as T1, T2, ... in file order, and every type is "audio"; the id is passed to
     * the expander twice.
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + (i + 1);
            types[i] = "audio";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, null, types).build();
    }

    private static Playlist threeTracks() {
        return playlist("list", "track01.wav", "track02.wav", "track03.wav");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A negative index sends no TRACK_INDEX extra. Idling afterwards lets posted work and
     * broadcasts finish before the call returns.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * With no extra name, each matching broadcast adds "", so the list size counts broadcasts.
     * Otherwise the extra passes through String.valueOf, so an int 1000 gives "1000" and a missing
     * extra gives "null".
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playingATrackReachesPlayingAndBroadcastsIt() {
        Playlist list = threeTracks();
        service.setPlaylist(list);
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals("T2", service.getCurrentItem().title);
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("0", "0"), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(List.of("T2"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        // Positions start at 0 and step by 1000 ms, so two seconds give three broadcasts: 0, 1000,
        // 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        List<String> positions = sent("POSITION_CHANGED", "SEEK_POSITION");
        assertEquals(List.of("0", "1000", "2000"), positions);
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void pauseResumesWithPlayAndStopEndsTheTrack() {
        service.setPlaylist(threeTracks());
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // PLAY for the paused track resumes at 1000 rather than restarting, and it sends no second
        // TRACK_CHANGED.
        assertEquals(1000, service.getPosition());
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // With no current track, the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void prevAndNextMoveThroughThePlaylist() {
        Playlist list = threeTracks();
        service.setPlaylist(list);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("T2", service.getCurrentItem().title);
        assertEquals(1, list.currentIndex());
        assertTrue(service.isPlaying());
        send("PREV", -1);
        // The second PREV stays on T1 and sends no new text, so the text list has three entries.
        send("PREV", -1);
        // Repeat off: nothing before the first track.
        assertEquals("T1", service.getCurrentItem().title);
        assertEquals(List.of("T1", "T2", "T1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        Playlist list = threeTracks();
        service.setPlaylist(list);
        send("PLAY", 1);
        // 3000 ms is exactly the track length, so T2 ends and play moves on to T3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("T3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, list.currentIndex());
        // Repeating the one track counts as a change: T2, then T3, then T3 again make three.
        assertEquals(3, sent("TRACK_CHANGED", null).size());

        service.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());

        service.applyRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        // With repeat OFF, the end of the last track stops playback and leaves the index at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isStopped());
        assertEquals(2, list.currentIndex());
    }

    @Test
    public void playByPlaylistIdStartsTheLoadIntentAndPlaysTheLoadedPlaylist() {
        // Cleared, so the next started service is the one caused by this PLAY.
        shadowOf(app).clearStartedServices();
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "list");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio627813_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "T3");
        Intent load = Audio627813_PlaylistManager.createLoadIntent(app, "Audio627813_playlist.json");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle();
        // The playlist is not loaded yet, so PLAY sends the load PendingIntent and no playlist is
        // set.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // A playlist with another id is ignored; only "list" is adopted, and it plays TRACK_INDEX
        // 2, which is T3.
        AudioService.onPlaylistLoaded(playlist("other", "track01.wav"));
        Playlist loaded = threeTracks();
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("T3", service.getCurrentItem().title);
    }

    @Test
    public void aPlaylistTheManagerCannotLoadIsReportedAndNotPlayedLater() {
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.PLAYLIST_ID", "list");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "x.");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio627813_PlaylistManager.createLoadIntent(app, "absent.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Sent under the manager prefix "x." given in the PLAY intent, which is how the service
        // matches the failure to the request.
        Intent notLoaded = new Intent("x.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        idle();
        assertEquals(List.of("Unable to load the playlist"), sent("ERROR", "ERROR_MESSAGE"));
        // Once the failure is reported, a later load of "list" is not adopted.
        AudioService.onPlaylistLoaded(threeTracks());
        idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        service.setPlaylist(playlist("list", "/sdcard/missing.mp3", "http://127.0.0.1/live"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The open fails before preparing, so "Stopped" is the only state sent.
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Unable to play T1"), sent("ERROR", "ERROR_MESSAGE"));
        // NEXT still works after the error and moves to the live URL, which plays as a stream.
        send("NEXT", -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void anExpandedPlaylistKeepsThePlayingTrackCurrent() {
        service.setPlaylist(threeTracks());
        send("PLAY", 1);
        Playlist expanded = playlist("list", "track03.wav", "track01.wav", "track02.wav");
        AudioService.onPlaylistExpanded(expanded);
        idle();
        assertSame(expanded, service.getPlaylist());
        // In the reordered list the playing track02 is at index 2, so the current index follows
        // the track, and the playing state moves to the new playlist.
        assertEquals(2, expanded.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playerState);
    }

    @Test
    public void timesAreFormattedAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative times clamp to 0:00.
        assertEquals("0:00", TimeFormatter.format(-5));
        // Partial seconds are dropped: 59999 ms gives 0:59.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("12:00", TimeFormatter.format(720000));
        // An hour field appears once there is at least an hour: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void theBlinkerTicksUntilStopped() {
        final int[] ticks = new int[1];
        Blinker blinker = new Blinker(() -> ticks[0]++);
        blinker.start();
        // A second start adds no second cycle; the tick count stays as if it were started once.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After stop, another second of looper time adds no ticks.
        assertEquals(3, ticks[0]);
    }
}
