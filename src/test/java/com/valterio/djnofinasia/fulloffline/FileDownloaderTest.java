/*
 * Tests the FileDownloader service under Robolectric against an HttpServer on a free loopback
 * port. The server's replies depend only on the request path. startServer resets the static
 * counters and latches it shares with the tests. listen gathers the local broadcasts into a list,
 * and names cuts each action to its last segment for comparison. Each test calls onHandleIntent
 * directly, then idles the main looper so queued broadcasts arrive before its asserts. The cancel
 * test runs the download on a worker thread and uses the /gate latches to hold the transfer after
 * its first MiB.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix put before every action and extra name, both in the intents sent and in the
     * broadcast filter.
     */
    static final String X = "com.example.djnofinasia.fulloffline.";
    /**
     * One MiB, 1,048,576 bytes; the big responses are 3 * MB = 3,145,728 bytes.
     */
    static final int MB = 1 << 20;
    /**
     * Number of requests the server has handled; the overwrite test expects 0 to show that no
     * request was made.
     */
    static final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it; it
     * holds the Accept header of the latest request.
     */
    static volatile String accept;
    /** A /gate path sends 1 MiB of its 3 MiB, counts down reached, then waits for gate. */
    static CountDownLatch reached, gate;

    /** /big and /gate: 3 MiB of audio; *.html: text/html; /missing: 404; else the path as audio. */
    static HttpServer startServer() throws IOException {
        // These are static, so they are reset at each start; otherwise a used latch or an old
        // count would carry into the next test.
        hits.set(0);
        reached = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which base() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Big paths send 3 MiB of zero bytes. Other paths send their own UTF-8 text, so a test
            // can compare the saved file with the path.
            boolean big = path.startsWith("/big") || path.startsWith("/gate");
            byte[] body = big ? new byte[3 * MB] : path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The known body length fixes Content-Length, which the first test expects back as
            // TOTAL_BYTES; a 404 still sends its body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/gate")) {
                    // Writes bytes 0 to MB and flushes them so the client holds the first MiB
                    // before reached is signalled.
                    out.write(body, 0, MB);
                    out.flush();
                    reached.countDown();
                    // Waits at most 10 s for the test to open the gate, then sends the remaining 2
                    // MiB from offset MB.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(body, MB, 2 * MB);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Collects the local broadcasts of the given actions (after the common prefix). */
    static List<Intent> listen(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(X + action);
        }
        // LocalBroadcastManager delivers on the main looper, so the list fills only after idle()
        // runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static List<String> names(List<Intent> got) {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps the text after the last dot, e.g. "...FileDownloader.broadcast.PROGRESS"
            // becomes "PROGRESS".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private HttpServer server;
    private FileDownloader downloader;
    private File dir;
    private List<Intent> got;

    @Before
    public void setUp() throws IOException {
        server = startServer();
        // create() runs onCreate; each test then calls the service's handlers itself rather than
        // through an intent queue.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        got = listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Intent request(String path, File to) {
        // TO_PATH may name a directory, in which case the file takes the URL's last segment, or a
        // full file path.
        return new Intent().putExtra(X + "extra.FROM_URI", base(server) + path).putExtra(X + "extra.TO_PATH", to.getPath());
    }

    /**
     * The cancel test shows that a cancel acts only when both its URI and a timestamp later than
     * the job's match.
     */
    private Intent cancel(String path, long timestamp) {
        return new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", base(server) + path)
                .putExtra(X + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsIntoFolderAndToFileWithProgressEvery2MiB() throws Exception {
        downloader.onHandleIntent(request("/big.mp3", dir).putExtra(X + "extra.ACCEPT_HEADER", "audio/*"));
        idle();
        File big = new File(dir, "big.mp3");
        // The 3 MiB body gives two PROGRESS broadcasts, and the second, at index 2, reports the
        // full size as both progress and total.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), names(got));
        assertEquals(big.getPath(), got.get(3).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(3 * MB, big.length());
        assertEquals(3 * MB, got.get(2).getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(3 * MB, got.get(2).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals("audio/*", accept);

        // The same receiver keeps collecting, so the list is cleared to start the second
        // download's broadcasts at index 0.
        got.clear();
        File named = new File(dir, "named.mp3");
        downloader.onHandleIntent(request("/song.mp3", named));
        idle();
        // A body far below 2 MiB still gets one PROGRESS before DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names(got));
        assertEquals("/song.mp3", read(named));
    }

    @Test
    public void refusedMimeTypeAndHttpErrorAreErrorsWithoutFile() {
        downloader.onHandleIntent(request("/page.html", dir)
                .putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        downloader.onHandleIntent(request("/missing.mp3", dir));
        idle();
        // Both downloads run before one idle(), and each failure is still preceded by DOWNLOADING.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), names(got));
        assertTrue(got.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(got.get(3).getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "page.html").exists());
        assertFalse(new File(dir, "missing.mp3").exists());
    }

    @Test
    public void cancelOfTheRunningUriStopsItWhileStaleAndOtherCancelsAreIgnored() throws Exception {
        // The job's timestamp of 2000 lies between the stale cancel (1500) and the one that acts
        // (2500).
        final Intent job = request("/gate.mp3", dir).putExtra(X + "extra.TIMESTAMP", 2000L);
        // The server holds this request at the gate, so running it on the test thread would block
        // the test.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the first MiB has been sent, so the download is in progress when the cancels
        // arrive.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        // Cancels go through onStartCommand on the test thread while the worker is inside
        // onHandleIntent; an older timestamp and a different URI are both expected to be ignored.
        downloader.onStartCommand(cancel("/gate.mp3", 1500L), 0, 2);
        downloader.onStartCommand(cancel("/other.mp3", 2500L), 0, 3);
        idle();
        // With 1 MiB received, below the 2 MiB step, no PROGRESS is expected yet, and the two
        // cancels have not stopped the job.
        assertEquals(Arrays.asList("DOWNLOADING"), names(got));

        downloader.onStartCommand(cancel("/gate.mp3", 2500L), 0, 4);
        // The gate opens only after the valid cancel, so the downloader sees the cancel when the
        // transfer resumes.
        gate.countDown();
        worker.join(10000);
        idle();
        assertEquals("CANCELLED", names(got).get(1));
        assertEquals(base(server) + "/gate.mp3", got.get(1).getStringExtra(X + "extra.FROM_URI"));
        assertFalse(names(got).contains("DOWNLOADED"));
        // The partly written file is expected to be removed.
        assertFalse(new File(dir, "gate.mp3").exists());
    }

    @Test
    public void overwriteOffKeepsTheExistingFile() throws Exception {
        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        downloader.onHandleIntent(request("/song.mp3", kept).putExtra(X + "extra.OVERWRITE", false));
        idle();
        // With OVERWRITE false and the file present, only DOWNLOADED is sent (no DOWNLOADING), the
        // content stays "old" and the server is never contacted.
        assertEquals(Arrays.asList("DOWNLOADED"), names(got));
        assertEquals("old", read(kept));
        assertEquals(0, hits.get());
    }
}
