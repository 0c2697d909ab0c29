/*
 * Unit tests for Playlist, its expander and loader, and AudioItem. tracks(n) builds n audio tracks
 * named "t0.ogg" upward, and PlaylistManagerTest uses it too. The tests cover building from
 * resource arrays, moving through tracks under each repeat and shuffle mode, index bounds,
 * playlist comparison, a save and load round trip, and the loader's failures.
 */
package com.valterio.djnofinasia.fulloffline;

import static com.valterio.djnofinasia.fulloffline.Playlist.AdvanceReason.MANUAL;
import static com.valterio.djnofinasia.fulloffline.Playlist.AdvanceReason.TRACK_END;
import static org.junit.Assert.*;

import android.content.Context;

import com.valterio.djnofinasia.fulloffline.Playlist.RepeatMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static Playlist tracks(int n) {
        // The name is used as the uri, title and description alike, and every track has the type
        // "audio".
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "audio";
        }
        return new Playlist.PlaylistExpander("p", "n").expand(files, files, files, types).build();
    }

    @Test
    public void openBuildsPlaylistFromTrackArraysExpandingM3u() {
        int files = R.array.Audio627813_track_files, types = R.array.Audio627813_track_types;
        assertTrue(Playlist.isExpandable(ctx, types, files));
        Playlist p = new Playlist.PlaylistExpander(ctx).addTracks(ctx, files, R.array.Audio627813_track_titles,
                R.array.Audio627813_track_descriptions, types).build();
        // The resource arrays, once expanded, are expected to give 5 tracks.
        assertEquals(5, p.size());
        assertEquals("Sunrise Loop", p.itemAt(2).title);
        assertEquals("track04.wav", p.uriAt(3));
        // Index 3 is a local asset and index 4 has a live source.
        assertTrue(p.itemAt(3).isLocalAsset() && p.itemAt(4).source.isLive());
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void missingM3uFailsExpansionAndCancelStopsIt() {
        String[] one = {"none.m3u"};
        // A "playlist" entry whose file does not exist makes build() return null.
        assertNull(new Playlist.PlaylistExpander(ctx).expand(one, one, one, new String[]{"playlist"}).build());
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p", "n");
        // Cancelling before expand() also makes build() return null and leaves the expander
        // cancelled and not running.
        e.cancel();
        assertNull(e.expand(one, one, one, new String[]{"audio"}).build());
        assertTrue(e.isCancelled() && !e.isRunning());
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist p = tracks(3);
        // From index 0, MANUAL goes to 1 and TRACK_END to 2; at the last track with no repeat,
        // advance returns false and the index stays at 2.
        assertTrue(p.advance(MANUAL) && p.advance(TRACK_END));
        assertFalse(p.advance(TRACK_END));
        assertEquals(2, p.currentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track at TRACK_END, but a MANUAL advance past the last
        // track still fails.
        assertTrue(p.advance(TRACK_END));
        assertEquals(2, p.currentIndex());
        assertFalse(p.advance(MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void previousStopsAtFirstUnlessRepeatingAll() {
        Playlist p = tracks(3);
        // previous() fails at index 0 unless ALL_TRACKS is set, which wraps 0 to 2 and then steps
        // to 1.
        assertFalse(p.previous());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.currentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingFromCurrent() {
        Playlist p = tracks(8);
        // Index 5 is chosen before shuffling, and the shuffled order is expected to start from it.
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.currentIndex());
        while (p.advance(TRACK_END)) {
            // add() returns false for a repeat, so this fails if any track plays twice before
            // advance stops.
            assertTrue(played.add(p.currentIndex()));
        }
        assertEquals(8, played.size());
        // Shuffling changes the play order only; the stored items keep their positions.
        assertEquals("t0.ogg", p.uriAt(0));
    }

    @Test
    public void indexRules() {
        Playlist p = tracks(2);
        // With 2 tracks, index 2 is out of range and leaves 0, while -1 means no current item and
        // a MANUAL advance then goes to 0.
        p.setCurrentIndex(2);
        assertEquals(0, p.currentIndex());
        p.setCurrentIndex(-1);
        assertNull(p.currentItem());
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.currentIndex());
        assertNull(p.itemAt(2));
        assertEquals(1, p.indexOf("t1.ogg"));
        // A new item with the same uri is not found, while the stored instance is.
        assertEquals(-1, p.indexOf(new AudioItem("t1.ogg", "", "", "audio")));
        assertEquals(1, p.indexOf(p.itemAt(1)));
        p.itemAt(1).uri = "";
        // An empty uri makes a track unselectable, and so does an index past the end.
        assertFalse(p.isSelectable(1) || p.isSelectable(2));
    }

    @Test
    public void sameAsMatchesContains() {
        Playlist a = tracks(3), b = tracks(2);
        // sameAs accepts 3 against 2 tracks and contains holds only one way, while matches needs
        // the same tracks.
        assertTrue(a.sameAs(b) && !a.matches(b) && a.contains(b) && !b.contains(a) && !a.sameAs(null));
        b = tracks(3);
        assertTrue(a.matches(b));
        // matches also compares the current index, so one advance makes them differ.
        b.advance(MANUAL);
        assertFalse(a.matches(b));
    }

    @Test
    public void audioItemSourceFromTypeAndUri() {
        // The type "live" gives LIVE, an https audio URL is cacheable, an absolute path is FILE
        // and a bare name is a local asset.
        assertEquals(AudioItem.Source.LIVE, new AudioItem("http://h/s", "", "", "live").source);
        AudioItem url = new AudioItem("https://h/a.ogg", "", "", "audio");
        assertTrue(url.isCacheable() && !url.source.isLive());
        assertEquals(AudioItem.Source.FILE, new AudioItem("/sdcard/a.ogg", "", "", "audio").source);
        assertTrue(new AudioItem("a.ogg", "", "", "audio").isLocalAsset());
        assertFalse(AudioItem.none().hasUri() || AudioItem.isSame(url, null));
        assertTrue(AudioItem.isSame(null, null));
    }

    @Test
    public void savedPlaylistKeepsModesOrderAndCurrentTrack() throws Exception {
        Playlist p = tracks(6);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.advance(MANUAL);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(ctx, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "t.json");
        Playlist q = loader.getPlaylist(ctx);
        // The loader is expected to read back the timestamp the saver wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(q.matches(p));
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        // Six matching advances show that the shuffle order and the current track survived the
        // round trip.
        for (int i = 0; i < 6; i++) {
            p.advance(MANUAL);
            q.advance(MANUAL);
            assertEquals(p.currentIndex(), q.currentIndex());
        }
    }

    @Test
    public void loaderErrors() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(ctx, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A lone "{" is not a full document: load() does not throw, but the loader reports
        // failure.
        ctx.openFileOutput("bad.json", 0).write("{".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "bad.json");
        assertTrue(loader.hasFailed());
        loader = new Playlist.PlaylistLoader(tracks(1));
        // A loader forced into CANCELLED is expected to refuse to save with an IOException.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        try {
            loader.save(ctx, "t.json");
            fail();
        } catch (IOException expected) {
        }
    }
}
