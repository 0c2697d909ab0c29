/*
 * Exercises AudioCacheService under Robolectric against the local HTTP server that
 * FileDownloaderTest provides, with AsyncTask work run inline. Robolectric only records started
 * services, so each test triggers the service through intents or direct calls, then takes the
 * recorded FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater intent and runs
 * it by hand. Cache broadcasts collect in got and are checked by name. The service shadow's
 * foreground flag shows whether the download notification ended. tearDown destroys whichever
 * controller start() made last, including the one from a mid-test restart.
 */
package com.valterio.djnofinasia.fulloffline;

import static com.valterio.djnofinasia.fulloffline.CacheItem.CacheItemStatus.*;
import static com.valterio.djnofinasia.fulloffline.FileDownloaderTest.X;
import static com.valterio.djnofinasia.fulloffline.FileDownloaderTest.names;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Robolectric's application: the context for the PendingIntent, the started-service queue and
     * the files the maps are written to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Replaced by each start() call, so tearDown always destroys the newest instance; the restart
     * test destroys the older one itself.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Broadcasts caught by the setUp listener, in arrival order; some tests clear it so later
     * checks see only newer broadcasts.
     */
    private List<Intent> got;
    /**
     * Aimed at a "Player" class, so an autoplay shows up in the started-service queue with action
     * "play", where next("Player") can find it.
     */
    private PendingIntent play;

    @Before
    public void setUp() throws IOException {
        server = FileDownloaderTest.startServer();
        // AsyncTask bodies then run synchronously on the calling thread, so their results exist
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only these five cache broadcasts are collected; STATUS_CHANGE gets its own listener in
        // the one test that checks it.
        got = FileDownloaderTest.listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");
        play = PendingIntent.getService(app, 0, new Intent("play").setClassName(app, "Player"), PendingIntent.FLAG_IMMUTABLE);
        service = start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** A new service instance, reached through its binder. */
    private AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Goes through onBind and the binder's serviceRef, the way a bound client reaches the
        // service; the cast assumes onBind returns a ServiceBinder.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private String url(String path) {
        return FileDownloaderTest.base(server) + path;
    }

    /**
     * Builds an X-prefixed action intent. A Boolean value becomes a boolean extra. Any other value
     * with a non-null extra name becomes a String extra. A null extra name adds nothing, as in
     * command("SAVE_CACHE", null, null).
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(X + "AudioCache.action." + action);
        if (value instanceof Boolean) {
            intent.putExtra(X + "extra." + extra, (Boolean) value);
        } else if (extra != null) {
            intent.putExtra(X + "extra." + extra, (String) value);
        }
        // Every command uses flags 0 and start id 1; the service is called directly, not through
        // the started-service queue.
        service.onStartCommand(intent, 0, 1);
    }

    /** Drops started services up to the next one of that class and returns its intent. */
    private Intent next(String className) {
        Intent intent;
        // Started services of other classes are consumed and lost on the way, so the order of next
        // calls matters; an empty queue fails the test with the class name.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(className + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(className));
        return intent;
    }

    /** Runs the next started request of that IntentService and delivers its broadcasts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent run(Class c) throws Exception {
        Intent intent = next(c.getName());
        // A fresh instance is built with the intent. The raw Class gives no typed handle, so
        // onHandleIntent is found and invoked by reflection, synchronously on the test thread.
        Object instance = Robolectric.buildService(c, intent).create().get();
        c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(instance, intent);
        FileDownloaderTest.idle();
        return intent;
    }

    private void tick() throws InterruptedException {
        // Moves both the real clock (sleep) and the paused main looper forward by 5 ms, so work
        // that follows falls at a later time than the steps before it.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheAndSendsAutoplay() throws Exception {
        String url = url("/song.mp3");
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // Right after the command, before any download has run, the item is QUEUED and the
        // download notification is in the foreground.
        assertEquals(QUEUED, service.getCacheItem(url).status);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Consumes the FileDownloader start that the command queued and runs it to completion.
        run(FileDownloader.class);

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.status);
        String path = service.getCachePath(item.fileName);
        // The test server's body for the file is expected to equal its request path, which proves
        // the bytes landed at the cache path built from item.fileName.
        assertEquals("/song.mp3", FileDownloaderTest.read(new File(path)));
        assertEquals(Arrays.asList("DOWNLOADED"), names(got));
        assertEquals(path, got.get(0).getStringExtra(X + "extra.TO_PATH"));
        // The download asked the server for audio content types.
        assertEquals("audio/*", FileDownloaderTest.accept);
        // The autoplay PendingIntent was sent; Robolectric records that as a started Player
        // service with action "play".
        assertEquals("play", next("Player").getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlIsAnsweredAlreadyInCacheThenDeleted() throws Exception {
        String url = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        File file = new File(service.getItemPath(url));
        // Cleared, so the checks below see only broadcasts caused by the second command and later
        // ones.
        got.clear();

        command("DOWNLOAD", "FROM_URI", url);
        FileDownloaderTest.idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names(got));
        assertEquals(READY, service.getCacheItem(url).status);
        // A URL already in the cache starts no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("no download notification is left", shadowOf(service).isForegroundStopped());

        command("DELETE", "FROM_URI", url);
        FileDownloaderTest.idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE", "DELETED"), names(got));
        // DELETED carries the removed file's path in TO_PATH, taken before the delete.
        assertEquals(file.getPath(), got.get(1).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).downloaded);
        // With nothing left to delete, deleteCached reports false.
        assertFalse(service.deleteCached(url));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String url = url("/gate.mp3");
        service.enqueueDownload(url, false, false, null);
        final Intent job = next(FileDownloader.class.getName());
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        // onHandleIntent runs on its own thread because the /gate.mp3 transfer blocks until gate
        // is counted down; the test waits on reached and then cancels mid-download.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(FileDownloaderTest.reached.await(10, TimeUnit.SECONDS));
        FileDownloaderTest.idle();
        assertEquals(DOWNLOADING, service.getCacheItem(url).status);

        service.cancelDownload(url);
        // cancelDownload queues another FileDownloader intent. It is handed to the running
        // instance with start id 2, because only that instance holds the transfer to stop.
        downloader.onStartCommand(next(FileDownloader.class.getName()), 0, 2);
        // Lets the blocked transfer continue so it can see the cancel; the join is bounded to 10
        // s.
        FileDownloaderTest.gate.countDown();
        worker.join(10000);
        FileDownloaderTest.idle();
        assertEquals(CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the item is CANCELLED, a second cancel starts nothing.
        service.cancelDownload(url);
        assertNull("only a queued or running download is cancelled", shadowOf(app).getNextStartedService());
    }

    @Test
    public void saveCacheAndLoadCacheKeepTheMapAcrossARestart() throws Exception {
        String url = "http://x/a.mp3";
        // switchCache queues an AudioCacheLoader, which has to run before the map is changed.
        service.switchCache("round.dat");
        run(AudioCacheLoader.class);
        service.setItemDownloaded(url, true);
        service.setPlaybackPosition(url, 1234);
        command("SAVE_CACHE", null, null);
        // The saver intent carries the name of the active cache file.
        assertEquals("round.dat", run(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
        assertEquals(Arrays.asList("SAVED"), names(got));

        controller.destroy();
        // Puts null for round.dat in the class-wide map store, so the restarted service cannot
        // reuse the old object and has to read the file.
        AudioCacheService.putCacheMap("round.dat", null);
        service = start();
        service.switchCache("round.dat");
        run(AudioCacheLoader.class);
        assertEquals(Arrays.asList("SAVED", "LOADED"), names(got));
        assertTrue(service.getCacheItem(url).downloaded);
        assertEquals(1234, service.getCacheItem(url).playbackPosition);
        // LOAD_CACHE without extras queues a loader for the current file name.
        command("LOAD_CACHE", null, null);
        assertEquals("round.dat", next(AudioCacheLoader.class.getName()).getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void firstSwitchKeepsTheItemsSetBeforeIt() throws Exception {
        // Written straight to the app's files directory, as if an earlier run had saved it.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setDownloaded("http://x/saved.mp3", true);
        saved.write(app.getFileStreamPath("named.dat"));
        // Set before any switchCache; after the load, the item is still QUEUED next to the one
        // read from the file.
        service.setItemStatus("http://x/early.mp3", QUEUED);
        service.switchCache("named.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.getCacheItem("http://x/saved.mp3").downloaded);
        assertEquals(QUEUED, service.getCacheItem("http://x/early.mp3").status);
    }

    @Test
    public void loadAndMergeTakesInAnotherFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(8, null);
        shared.setDownloaded("http://x/shared.mp3", true);
        shared.write(app.getFileStreamPath("shared.dat"));
        service.switchCache("own.dat");
        run(AudioCacheLoader.class);
        // Added after the switch and kept after the merge.
        service.setItemStatus("http://x/own.mp3", READY);

        service.loadAndMerge("shared.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.getCacheItem("http://x/shared.mp3").downloaded);
        assertTrue(service.hasItem("http://x/own.mp3"));
        // Merging deletes the other file, so its contents are taken in once.
        assertFalse(app.getFileStreamPath("shared.dat").exists());
        service.loadAndMerge("shared.dat");
        // A second loadAndMerge for the deleted file starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedByTheUpdater() throws Exception {
        String url = url("/song.mp3");
        service.switchCache("first.dat");
        service.enqueueDownload(url, false, true, play);
        Intent job = next(FileDownloader.class.getName());
        // The switch comes after the job is queued, so the finished download must go to first.dat
        // and not to the map now active.
        service.switchCache("second.dat");
        Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
        FileDownloaderTest.idle();
        // The download leaves the active (second) map untouched.
        assertFalse(service.hasItem(url));

        // The updater writes the result into first.dat and sends the broadcast and the autoplay.
        run(AudioCacheUpdater.class);
        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(url));
        assertEquals(DOWNLOADED, first.getStatus(url));
        assertEquals(Arrays.asList("DOWNLOADED"), names(got));
        assertEquals("play", next("Player").getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void foregroundEndsWithTheLastPendingDownload() throws Exception {
        assertTrue(service.enqueueDownload(url("/a.mp3"), false, false, null));
        assertTrue(service.enqueueDownload(url("/b.mp3"), false, false, null));
        // Enqueueing /a.mp3 again still returns true but starts no third download; the null check
        // below confirms it.
        assertTrue(service.enqueueDownload(url("/a.mp3"), false, false, null));
        Intent a = next(FileDownloader.class.getName());
        Intent b = next(FileDownloader.class.getName());
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildService(FileDownloader.class, a).create().get().onHandleIntent(a);
        FileDownloaderTest.idle();
        // /b.mp3 is still pending, so the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        Robolectric.buildService(FileDownloader.class, b).create().get().onHandleIntent(b);
        FileDownloaderTest.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void onlyRealChangesAreBroadcastAndCountAsUnsaved() throws Exception {
        // A separate listener that records only STATUS_CHANGE broadcasts.
        List<Intent> changes = FileDownloaderTest.listen("AudioCache.broadcast.STATUS_CHANGE");
        service.switchCache("stamps.dat");
        run(AudioCacheLoader.class);
        service.setItemStatus("u", PLAYING);
        // Setting the same status again causes no second broadcast.
        service.setItemStatus("u", PLAYING);
        command("SAVE_CACHE", null, null);
        run(AudioCacheSaver.class);
        assertEquals(1, changes.size());
        assertEquals("PLAYING", changes.get(0).getStringExtra(X + "extra.STATUS"));

        tick();
        service.setItemStatus("u", PLAYING);
        // After the save, setting an unchanged status is no change, so the conditional save starts
        // no saver.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
        tick();
        service.setItemStatus("u", PAUSED);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // A real change (PLAYING to PAUSED) makes the conditional save start AudioCacheSaver; next
        // fails if it does not.
        next(AudioCacheSaver.class.getName());
    }

    @Test
    public void mapMergeKeepsTheLaterChangeAndEvictionDeletesTheFile() throws Exception {
        AudioCacheMap a = new AudioCacheMap(2, null);
        AudioCacheMap b = new AudioCacheMap(2, null);
        a.setStatus("u1", PLAYING);
        b.setStatus("u1", PAUSED);
        b.setStatus("u2", QUEUED);
        // Timestamps set by hand: a's u1 is newer (2 against 1), so the merge keeps PLAYING, and
        // u2, absent from a, is copied in.
        a.getItem("u1").timestamp = 2;
        b.getItem("u1").timestamp = 1;
        a.mergeFrom(b);
        assertEquals(PLAYING, a.getStatus("u1"));
        assertEquals(QUEUED, a.getStatus("u2"));
        // Now b's u1 is newer (3 against 2), so the second merge takes PAUSED.
        b.getItem("u1").timestamp = 3;
        a.mergeFrom(b);
        assertEquals(PAUSED, a.getStatus("u1"));

        final List<String> deleted = new ArrayList<>();
        // Size 1 with a listener that records the uri and the success flag of each eviction.
        AudioCacheMap one = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(one.createPath("http://x/old.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        one.setPath("http://x/old.mp3", file.getPath());
        one.setDownloaded("http://x/old.mp3", true);
        // A second item in a size-1 map evicts the old one; eviction deletes its file and reports
        // success as true.
        one.setStatus("http://x/new.mp3", QUEUED);
        assertFalse(one.hasItem("http://x/old.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://x/old.mp3 true"), deleted);
    }
}
