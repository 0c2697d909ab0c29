/*
 * Downloads one file per request intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries all of the request's extras. onStartCommand runs on the main
 * thread, so it can cancel a download that is running. It matches the cancel against the volatile
 * fromUri and timestamp that onHandleIntent records, and sets the shared cancelled flags.
 * onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock, announces
 * DOWNLOADING and hands a DownloadProgressListener to HttpDownloader. It then sends CANCELLED,
 * DOWNLOADED or nothing, because downloadFile has already broadcast any I/O error.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.djnofinasia.fulloffline.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.djnofinasia.fulloffline.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.djnofinasia.fulloffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.example.djnofinasia.fulloffline.extra.OVERWRITE";
    private static final String EXTRA_TO_PATH = "com.example.djnofinasia.fulloffline.extra.TO_PATH";
    /**
     * Public action names and extra keys that receivers of the broadcasts read; the request-only
     * keys above stay private.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.example.djnofinasia.fulloffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.djnofinasia.fulloffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.djnofinasia.fulloffline.extra.TOTAL_BYTES";
    public static final String BROADCAST_DOWNLOADING = "com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.example.djnofinasia.fulloffline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.example.djnofinasia.fulloffline.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.djnofinasia.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.example.djnofinasia.fulloffline.extra.TIMESTAMP";
    public static final String BROADCAST_CANCELLED = "com.example.djnofinasia.fulloffline.FileDownloader.broadcast.CANCELLED";

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag from the main thread
     * so a running download can stop.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread and read on the worker after the download returns, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Identify the request being handled, so onStartCommand can tell whether a cancel applies to
     * it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is delivered; every broadcast helper depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes the next onProgress call of a running download return true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean isCancel = true;
                // A cancel older than the running request is ignored, e.g. cancel timestamp 100
                // against running 200 gives false; a zero on either side always lets it through.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    isCancel = false;
                }
                // && binds tighter than ||, so a cancel without a URI stops whatever is running,
                // while one with a URI must be non-empty, equal the running URI and pass the
                // timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCancel) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Carries the running download's URI together with the cancel intent's other
                    // extras.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService also queues the cancel intents that onStartCommand has already handled.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded before the download starts so that cancels arriving meanwhile can match this
        // request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // An error broadcast is sent here, and it may carry a null URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after broadcasting an I/O error; an IllegalArgumentException for an
        // unnamable file leaves this method uncaught.
        File downloadTo = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a cancelled download that still returned a file is never
        // announced as downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadTo != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadTo.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Resolves the target file, returns an existing one untouched when overwrite is false, and
     * otherwise downloads into it while the Wi-Fi lock is held.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File downloadTo = new File(toPath);
        if (downloadTo.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            downloadTo = new File(downloadTo, filename);
        }

        // No DOWNLOADING broadcast is sent; the caller still broadcasts DOWNLOADED with this path.
        if (!overwrite && downloadTo.exists())
            return downloadTo;

        // Keep Wi-Fi awake while downloading
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                // If acquiring fails, the error is only logged and the download goes ahead without
                // the lock.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadTo.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // Gets a copy of the request intent so that every progress broadcast carries its
            // extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, downloadTo, acceptHeader, unacceptableMimeTypes, progressListener);

            return downloadTo;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, on I/O error and on any other exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Copies the given intent's extras first, so the EXTRA_FROM_URI put afterwards replaces any
     * value they held.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same extras handling as broadcastCancelled, plus the message, which may be null when the
     * exception has none.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns download progress into PROGRESS broadcasts and hands the cancel flag back as the
     * return value of onProgress.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        // Set on the main thread while the worker thread downloads.
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000 and so 2,097,152; before setTotalBytes the total is
            // 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more progress is broadcast and true tells the downloader to stop.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return this.cancelled;
        }
    }
}
