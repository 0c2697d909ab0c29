/*
 * Robolectric tests that drive the Audio627813 screen the way a user would and then check the
 * shared AudioService, the views and the saved preferences. setUp gives every media source a 90 s
 * duration, creates the Host and fetches the service once, so every test asserts on that same
 * instance. Each test opens screens through host.open and clicks rows, buttons, menu items and
 * context items. It then calls settle() so the queued intents and callbacks reach the service and
 * the views before it asserts. Preferences written before open() seed the repeat and shuffle
 * modes, and tearDown closes the Host after each test.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist screen as the app joins it: the launcher activity bound to a real AudioService,
 * its playlist manager handling the intents the screen sends (Host does the system's part), and
 * 90 s of media for every track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Audio627813Test {
    /**
     * Provides the application and the services, and must be closed after each test (see
     * tearDown).
     */
    private Host host;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(90000, 0) gives every track a 90000 ms duration with no preparation delay.
        // That is why the seek bar max is 90000, the total time reads "1:30", and idling 91 s ends
        // a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        host = new Host();
        app = host.app;
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Without this the asynchronous work triggered by a click has not yet reached the service or
     * the views, and assertions would see the old state.
     */
    private void settle() {
        host.run();
    }

    private Audio627813 open() {
        return host.open(Audio627813.class);
    }

    /**
     * The screen reads REPEAT_MODE and PLAYLIST_MODE from this preferences file, so tests seed it
     * before open() and read it back to check persistence.
     */
    private SharedPreferences modes() {
        return app.getSharedPreferences("com.exampledev.djnofinasia.fulloffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so without this
     * pass row() would get null.
     */
    private static RecyclerView list(Audio627813 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Fails with a NullPointerException if the position has no bound holder after the layout in
     * list().
     */
    private static View row(Audio627813 a, int position) {
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Audio627813 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id the drawable was created from, so a check is about which icon is
     * shown, not its pixels.
     */
    private static int icon(Audio627813 a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Audio627813 a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Consumes the next started activity, so each share action must be followed by exactly one
     * call here, or later calls read the wrong intent.
     */
    private static String lastShare(Audio627813 a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns the first item in the given group, or null, and a null makes the caller fail.
     */
    private static MenuItem contextItem(Audio627813 a, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The expanded playlist fills the list, the controls show no track, icons follow the saved modes. */
    @Test
    public void openShowsThePlaylistAndTheNoTrackControls() {
        // commit() writes synchronously, so the screen opened next reads ONE_TRACK at start.
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio627813 a = open();
        assertEquals(PlaylistStatus.SAVED, Audio627813_PlaylistManager.getStatus(a));
        // Bound at start, the cache service tried to merge the shared cache file, not saved yet.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_audio_cache.dat", false));
        assertEquals(5, list(a).getAdapter().getItemCount());
        View row = row(a, 2);
        assertEquals("Sunrise Loop", text(row, R.id.row_title));
        assertEquals("Live Set", text(row(a, 4), R.id.row_title));
        assertEquals("The live stream.", text(row(a, 4), R.id.row_description));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(a, R.id.indicator_shuffle));

        // A later start loads the saved playlist and keeps the list.
        Audio627813 again = open();
        assertEquals(PlaylistStatus.SAVED, Audio627813_PlaylistManager.getStatus(again));
        assertEquals(5, list(again).getAdapter().getItemCount());
        assertEquals("Last Call", text(row(again, 3), R.id.row_title));
    }

    /** A tapped row plays; status, seek bar, times and buttons follow; pause, play, next, prev, seek, track end, stop. */
    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio627813 a = open();
        row(a, 1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Night Drive", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(a, R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(90000, bar.getMax());
        assertEquals("1:30", text(a, R.id.time_total));
        assertTrue(row(a, 1).isActivated());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_state).getVisibility());

        // fromUser true makes the screen treat the change as a user seek. 30000 ms then shows as
        // "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        click(a, R.id.pause);
        settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        click(a, R.id.play);
        settle();
        assertTrue(service.isPlaying());
        // Resuming leaves the current time shown steadily.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(a, R.id.next);
        settle();
        assertEquals("Sunrise Loop", service.getCurrentItem().title);
        click(a, R.id.prev);
        settle();
        assertEquals("Night Drive", service.getCurrentItem().title);

        // The track ends: repeat off and sequential play go on to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        settle();
        assertEquals("Sunrise Loop", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(a).clickMenuItem(R.id.stop);
        settle();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown position to "0:00".
        assertEquals("0:00", text(a, R.id.time_current));
    }

    /** The buttons cycle the modes with toasts and icons; menu items set them and show checks; they persist and reach the service. */
    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        Audio627813 a = open();
        // With no saved mode, the clicks traced here go from OFF to ONE_TRACK, then to ALL_TRACKS,
        // then back to OFF. Each step shows a toast and an icon, and the mode reaches the service.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // Shuffle toggles on and off, and turning it off saves "SEQUENTIAL".
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        // A fresh menu is inflated and prepared so its check marks reflect the modes chosen
        // through the menu items just clicked.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertNotNull(menu.findItem(R.id.refresh));

        // A new screen starts with the saved modes.
        Audio627813 again = open();
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(again, R.id.indicator_repeat));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    /** A saved shuffle plays each track once in a shuffled order after the first expansion, a Refresh and a later load. */
    @Test
    public void savedShufflePlaysAShuffledOrder() throws Exception {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Replaces the static Random of Playlist with a seeded one, so the shuffled order is the
        // same on every run. The assertNotEquals in assertShuffled would fail for a seed that
        // happens to keep list order.
        Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(11));
        Audio627813 a = open();
        assertShuffled(a);
        shadowOf(a).clickMenuItem(R.id.refresh);
        settle();
        assertShuffled(a);
        assertShuffled(open());
    }

    /**
     * Starts at row 0 and records five titles, pressing next after each. The same set as the list
     * means each track played once, and a different sequence means the order was shuffled.
     */
    private void assertShuffled(Audio627813 a) {
        List<String> listOrder = Arrays.asList("Opening Mix", "Night Drive", "Sunrise Loop", "Last Call", "Live Set");
        row(a, 0).performClick();
        settle();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            played.add(service.getCurrentItem().title);
            click(a, R.id.next);
            settle();
        }
        assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        assertNotEquals(listOrder, played);
    }

    /** Back on the screen, the cache sync drops the downloaded mark of an item whose file is gone. */
    @Test
    public void cacheSyncClearsTheMarkOfAMissingFile() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setDownloaded("track01.wav", true);
        // Writes a cache file that marks track01.wav as downloaded.
        cache.write(app.getFileStreamPath("Audio627813_cache.dat"));
        AudioCacheService.putCacheMap("Audio627813_cache.dat", null);
        Audio627813 a = open();
        AudioCacheService cacheService = host.service(AudioCacheService.class);
        assertTrue(cacheService.getCacheItem("track01.wav").downloaded);
        // Returning to the screen runs the cache sync, which clears the mark of the missing file.
        host.leaveAndReturn(a);
        assertFalse(cacheService.getCacheItem("track01.wav").downloaded);
    }

    /** A stopped screen releases its bindings, also those whose service disconnected. */
    @Test
    public void stopReleasesTheBindingsAlsoAfterADisconnect() throws Exception {
        // Built directly rather than through the Host, so the test can drive pause and stop
        // itself.
        ActivityController<Audio627813> controller = Robolectric.buildActivity(Audio627813.class).setup();
        List<ServiceConnection> connections = new ArrayList<>();
        for (String name : new String[] {"audioServiceConnection", "cacheServiceConnection"}) {
            Field field = Audio627813.class.getDeclaredField(name);
            field.setAccessible(true);
            connections.add((ServiceConnection) field.get(controller.get()));
            connections.get(connections.size() - 1).onServiceDisconnected(null);
        }
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(connections));
        controller.destroy();
    }

    /** Refresh re-expands the playlist through its manager, spinner while it runs, then saves it. */
    @Test
    public void refreshReplacesTheListWithANewExpansionAndSavesIt() {
        Audio627813 a = open();
        // Kept to compare by identity after the refresh, which must put new item objects in the
        // adapter.
        Object firstRow = ((PlaylistAdapter) list(a).getAdapter()).getItem(0);
        shadowOf(a).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh runs, the refresh item's action view (the spinner) is expanded; it
        // collapses once settle() lets the expansion finish.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio627813_PlaylistManager.getStatus(a));
        Object newRow = ((PlaylistAdapter) list(a).getAdapter()).getItem(0);
        assertNotSame(firstRow, newRow);
        // The adapter must show the very objects of the manager's current playlist, not copies.
        assertSame(Audio627813_PlaylistManager.getCurrentPlaylist().itemAt(0), newRow);
    }

    /** Menu share names the current item or what plays, a row's context menu shares that track, go-to-current toasts. */
    @Test
    public void shareFromMenuAndRowAndGoToCurrentTrack() {
        Audio627813 a = open();
        shadowOf(a).clickMenuItem(R.id.share);
        // With nothing playing, the menu share text is "Listening to", then the title of the first
        // item, then its uri.
        assertEquals("Listening to Opening Mix track01.wav", lastShare(a));

        // Group 4 holds the share entry of the row context menu.
        MenuItem share = contextItem(a, 2, 4);
        assertEquals(a.getString(R.string.audio_context_menu_share), share.getTitle().toString());
        a.onContextItemSelected(share);
        assertEquals("Listening to Sunrise Loop track03.wav", lastShare(a));

        row(a, 0).performClick();
        settle();
        shadowOf(a).clickMenuItem(R.id.share);
        // Once a track plays, the share text is built from the service's now-playing text followed
        // by the uri.
        assertEquals(a.getString(R.string.listening_to, service.getNowPlayingText()) + " track01.wav", lastShare(a));

        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Share text rule: artist, album and year go in parentheses after the title, comma-separated. */
    @Test
    public void sharedTrackTextListsItsTags() {
        Audio627813 a = open();
        AudioItem item = ((PlaylistAdapter) list(a).getAdapter()).getItem(1);
        // The test edits the adapter's item directly; the share text joins the tags that are set.
        // Artist "X" and year "1999" give "(X, 1999)", and adding album "Live" gives "(X, Live,
        // 1999)".
        item.artist = "X";
        item.year = "1999";
        a.onContextItemSelected(contextItem(a, 1, 4));
        assertEquals("Listening to Night Drive (X, 1999) track02.wav", lastShare(a));
        item.album = "Live";
        a.onContextItemSelected(contextItem(a, 1, 4));
        assertEquals("Listening to Night Drive (X, Live, 1999) track02.wav", lastShare(a));
    }

    /** The context menu offers track info, the sounds and share for the row it was opened on. */
    @Test
    public void rowContextMenuNamesItsTrack() {
        Audio627813 a = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 3).createContextMenu(menu);
        assertEquals("Last Call", menu.getHeaderTitle().toString());
        // Five entries, and each one's id is the adapter position of the row, 3 here, which tells
        // onContextItemSelected which track was chosen.
        assertEquals(5, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(3, menu.getItem(i).getItemId());
        }
    }
}
