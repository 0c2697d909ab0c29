/*
 * Tests the track-info lookups of both playlist screens and the parsing of stream status pages
 * under Robolectric. setUp makes every asset read through a file descriptor report one fixed set
 * of tags. serve starts a local HTTP server that answers the status page and counts hits in a
 * shared counter. The screen tests open a row's info through its context menu or a click, check
 * that a progress dialog comes first, idle the main looper, then read the info dialog's fields,
 * with a hidden field reading as null. The last two tests call StreamInfo and UrlInfoLoader
 * directly.
 */
package com.valterio.djnofinasia.fulloffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by serve and stopped in tearDown; a test that stops it itself sets it to null.
     */
    private HttpServer server;
    private Host host;
    /**
     * Counts hits on the status page across every server a test starts, because each serve call
     * shares it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        // Host runs lookups at once on the calling thread; their results still arrive through the looper.
        host = new Host();
        // Every asset the screens open has these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every descriptor to the key "asset", so the tags added here answer
        // for any asset opened that way.
        tag(DataSource.toDataSource("asset"), "Tagged Title", "Tag Artist", "Tag Album", "2019");
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** Serves a status page at /7.html with the given code; returns the server's base URL. */
    private String serve(int code, String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the address to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Sending the body's byte count gives the response a fixed length rather than chunked
            // transfer.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is how lookup results reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Audio627813 bound to its service and lets its playlist manager build the playlist. */
    private Audio627813 openPlaylistScreen() {
        return host.open(Audio627813.class);
    }

    private static PlaylistAdapter adapter(Audio627813 activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** Long-press menu of a row, then its "Track info" entry. */
    private static void selectTrackInfo(Audio627813 activity, int position) {
        // Builds the row's menu as a long press would and picks the entry by its string, so the
        // test does not depend on item ids or order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        String title = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test if the screen offers no track info entry for the row.
        throw new AssertionError("no track info entry");
    }

    private static int indexOf(PlaylistAdapter adapter, AudioItem.Source source) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Comparing references is enough for enum constants; the first matching row wins.
            if (adapter.getItem(i).source == source) {
                return i;
            }
        }
        throw new AssertionError("no " + source + " track");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void playlistScreenShowsTagsOfAnAssetTrack() {
        Audio627813 activity = openPlaylistScreen();
        int index = indexOf(adapter(activity), AudioItem.Source.ASSET);
        AudioItem item = adapter(activity).getItem(index);
        selectTrackInfo(activity, index);
        // The progress dialog shows first; the info dialog becomes the latest one only after the
        // looper runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The file's own title wins over the playlist's; the description is the item's.
        assertEquals("Tagged Title", text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        assertEquals("Tag Album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // An asset has no stream status, so that field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void playlistScreenShowsStreamStatusAndRemembersAnUnreadablePage() throws Exception {
        // The first six comma fields are current listeners 3, online 1, peak 9, max 100, unique 5
        // and bitrate 128; the rest is the description.
        String base = serve(200, "<html><body>3,1,9,100,5,128,Tonight's Set</body></html>");
        Audio627813 activity = openPlaylistScreen();
        int index = indexOf(adapter(activity), AudioItem.Source.LIVE);
        AudioItem live = adapter(activity).getItem(index);
        // Points the live row at the local server, whose status page is served at /7.html.
        live.uri = base + "/live";
        selectTrackInfo(activity, index);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is the playlist title, then a blank line, then the stream's description.
        assertEquals(live.title + System.lineSeparator() + System.lineSeparator() + "Tonight's Set",
                text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        // The listeners line reads 3 of 5, taken from the first and fifth fields, and the bitrate
        // 128 comes from the sixth.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertNull(text(dialog, R.id.artist_text));
        // One lookup made exactly one request.
        assertEquals(1, requests.get());

        // A page that cannot be read: empty info, and the URL is not asked again.
        server.stop(0);
        // A new server on another port that answers 404, so this URL differs from the first one.
        live.uri = serve(404, "gone") + "/live";
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a managed dialog only when it creates it; Android every time.
            activity.removeDialog(2);
            selectTrackInfo(activity, index);
            idle();
            dialog = ShadowDialog.getLatestDialog();
            assertEquals(live.title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        }
        // Two lookups raise the count from 1 to 2 only: the first reads the bad page and remembers
        // its URL, and the second skips the request.
        assertEquals(2, requests.get());
        assertEquals(live.uri, activity.lastBadHtmlUrl);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        Audio627813 activity = openPlaylistScreen();
        // The lookup is still running when the user cancels.
        List<Runnable> running = new ArrayList<>();
        // Queues the background work instead of running it, so it can be run after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        selectTrackInfo(activity, indexOf(adapter(activity), AudioItem.Source.ASSET));
        // The loader is kept before cancelling, because the cancel clears the activity's field.
        TrackInfoLoader<?, ?> loader = activity.trackInfoLoader;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling runs the dialog's cancel listener, which is expected to stop the loader.
        progress.cancel();
        idle();
        // Running the queued work after the cancel checks that a cancelled task brings up no info
        // dialog.
        running.forEach(Runnable::run);
        idle();

        assertTrue(loader.isCancelled());
        assertNull(activity.trackInfoLoader);
        assertNull(activity.trackInfoItem);
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so no info dialog followed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void secondScreenShowsTrackInfoThroughTrackLoader() throws Exception {
        Audio627814 activity = host.open(Audio627814.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // measure(0, 0) is an unspecified spec of size 0; the layout then gives the list 480 by
        // 800 pixels, so rows 0 to 2 exist as children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);

        // An asset row: its tags (TrackLoadListener -> ShowTrackInfo).
        recycler.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged Title", text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        // On this screen the description field shows the asset's file name.
        assertEquals("track03.wav", text(dialog, R.id.description_text));

        // A file of the device, read by path.
        File file = File.createTempFile("track", ".wav");
        // Tags for the temp file's path have an empty title, so the playlist title "Device Track"
        // shows instead.
        tag(DataSource.toDataSource(file.getPath()), "", "File Artist", "", "");
        activity.requestTrackInfo(new AudioItem(file.getPath(), "Device Track", null, "audio"));
        idle();
        // Checked on the same dialog object, which the second lookup fills again.
        assertEquals("Device Track", text(dialog, R.id.title_text));
        assertEquals("File Artist", text(dialog, R.id.artist_text));

        // The live row: nothing to read, blank info (ShowBlankTrackInfo); as above, the dialog is prepared anew.
        activity.removeDialog(2);
        // Row 2 is the live row; its description field shows the stream URL.
        recycler.getChildAt(2).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Set", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("http://localhost:8000/live", text(dialog, R.id.description_text));

        // A track that cannot be opened: the toast (ShowUnableToGetTrackInfo), and the error kept.
        activity.requestTrackInfo(new AudioItem("missing.wav", "Gone", null, "audio"));
        Dialog progress = ShadowDialog.getLatestDialog();
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The kept error message names the missing path.
        assertTrue(activity.errorMessage.contains("missing.wav"));
        // No info dialog follows the progress dialog.
        assertTrue(progress instanceof ProgressDialog);
        assertSame(progress, ShadowDialog.getLatestDialog());
        // Only ERROR_NOT_FOUND and ERROR_NO_URI keep their message.
        activity.errorMessage = null;
        // errorMessage is cleared on the line above so this check sees only what onError sets. The
        // listener, built with a null item, is called directly with a timeout error, which must
        // not set a message.
        new Audio627814.TrackLoadListener(activity, null).onError("timed out", TrackLoader.ERROR_TIMEOUT);
        assertNull(activity.errorMessage);
    }

    @Test
    public void statusPageParsing() throws Exception {
        // Upper-case tags are accepted, and the seventh field keeps its own commas, so the
        // description is "Song, with a comma".
        StreamInfo info = StreamInfo.parse("<HTML><BODY>3,1,9,100,5,128,Song, with a comma</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getDescription());
        // Short line, a count that is no number, no body: empty info.
        assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,1,9,100,5</body>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,on,9,100,5,128,x</body>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("Not Found"));
        // The status page URL keeps the scheme, host and port and replaces the whole path,
        // including ";stream.mp3", with /7.html.
        assertEquals("http://127.0.0.1:8000/7.html", UrlInfoLoader.statusPageUrl("http://127.0.0.1:8000/live;stream.mp3"));
    }

    @Test
    public void emptyInfoRules() throws Exception {
        // empty() returns one shared instance, so assertSame tells empty info apart from parsed
        // info.
        assertSame(StreamInfo.empty(), StreamInfo.empty());
        assertEquals("", StreamInfo.empty().getDescription());
        // A server with no listeners and no source is still a status, not the empty info.
        assertNotSame(StreamInfo.empty(), StreamInfo.parse("<body>0,0,0,0,0,0,</body>"));

        // The array slot lets the anonymous listener hand its result back to the test.
        StreamInfo[] result = new StreamInfo[1];
        UrlInfoListener listener = new UrlInfoListener() {
            @Override
            public void showTrackInfo(String url, StreamInfo info) {
                result[0] = info;
            }

            @Override
            public void onTimeout(String url) {
                // Neither failure below may be reported as a timeout.
                throw new AssertionError(url);
            }
        };
        // A well-formed body behind status 500 still gives the empty info, so the loader judges
        // the status code as well as the body.
        String base = serve(500, "<body>1,1,1,1,1,1,x</body>");
        new UrlInfoLoader(listener).execute(base + "/live");
        idle();
        assertSame(StreamInfo.empty(), result[0]);
        server.stop(0);
        // Setting it to null keeps tearDown from stopping it a second time.
        server = null;
        // Nothing listens there any more.
        new UrlInfoLoader(listener).execute(base + "/live");
        idle();
        // A refused connection also ends in showTrackInfo with the empty info.
        assertSame(StreamInfo.empty(), result[0]);
    }
}
