package com.valterio.djnofinasia.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every result handler runs on the receivers registered in onCreate, so all of the state below is
 * read and written by the service's own methods and its inner receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives a destroyed instance and is shared with the next one. It maps a cache
     * filename to its map and is created on the first putCacheMap. ConcurrentHashMap accepts no
     * null values, so a null map is stored as a removal.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that currentCache belongs to. It stays empty until switchCache names
     * one, and while it is empty switchCache merges the current items into the named map instead
     * of saving them.
     */
    private String currentFilename = "";
    /**
     * Name of a load that must wait for a save of the same name. The saver receiver starts it once
     * SAVED, CANCELLED or ERROR arrives for that name.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the load in flight, or empty when idle. startLoader ignores a second request for the
     * same name, and the loader receiver only reacts to results for this name.
     */
    private String loadingName;
    /**
     * Name of the save in flight, or empty when idle. It blocks a duplicate save and makes a load
     * of the same name wait.
     */
    private String savingName;
    /**
     * Incremented once for each download handed to FileDownloader, and decremented once for each
     * terminal result of a pending or current download. It is clamped at zero, and reaching zero
     * triggers a save of unsaved changes and removes the foreground notification.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the start notification and for every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast sent or received here goes through it, so none of them
     * leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped on every item status change and on every load or merge. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the name in savingName. A cancelled or failed
     * save leaves it unchanged, so the changes stay unsaved.
     */
    private long lastSaveTime;
    /**
     * URLs handed to the downloader whose final result has not yet arrived. It is null rather than
     * empty when nothing is pending, and as a set it holds each URL once.
     */
    private Set<String> pendingUrls;

    /**
     * Turns the outcome of a deletion inside the map into a DELETED broadcast, or into an ERROR
     * broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built when the service object is constructed, with the same size and listener that onCreate
     * uses when it has to build a replacement.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    private StatusChangeListener statusListener;
    /**
     * Each status change in the current map stamps lastChangeTime, so any change counts as
     * unsaved. The change is then broadcast as STATUS_CHANGE with the enum name and URL, and
     * passed on to statusListener when one is set.
     */
    private StatusChangeListener cacheStatusListener = new StatusChangeListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.STATUS", status.name());
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        // The static directory is shared by every map. Downloads go into the audio_cache folder
        // under the app's external files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The ID must match the one passed to the
        // builder in getNotificationBuilder, or the download notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, so the methods below can assume a usable map while the
        // service is alive.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Attaching the status listener here is what makes every status change count toward
        // hasUnsavedChanges.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance and unregistered in onDestroy. Its
        // filter lists the result actions of one helper service.
        if (downloaderReceiver == null) {
            IntentFilter filterDownloaderBroadcasts = new IntentFilter("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            filterDownloaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            filterDownloaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.PROGRESS");
            filterDownloaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.CANCELLED");
            filterDownloaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.ERROR");
            filterDownloaderBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filterDownloaderBroadcasts);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filterSaverBroadcasts = new IntentFilter("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.SAVED");
            filterSaverBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            filterSaverBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.ERROR");
            filterSaverBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filterSaverBroadcasts);
                // savingName starts out empty here, so the equals checks in startSaver and
                // startLoader compare against an idle value.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filterLoaderBroadcasts = new IntentFilter("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.LOADED");
            filterLoaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            filterLoaderBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.ERROR");
            filterLoaderBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filterLoaderBroadcasts);
                // Same initial idle state for loads.
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filterUpdaterBroadcasts = new IntentFilter("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            filterUpdaterBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdaterBroadcasts.addAction("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            filterUpdaterBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filterUpdaterBroadcasts);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // status change is newer than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        } else if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY_INTENT");
            // The returned success flag is dropped, because a start intent has no caller to report
            // to.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.djnofinasia.fulloffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Every download reuses one notification ID, so one notification stands for all of them, and
     * progress updates replace it by posting to the same ID.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename, so nothing is written while no name has been chosen.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges())
        {
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Skips an empty name, a null map, or a name whose save is already in flight. The map is
     * published in cacheMaps before the service starts because the intent carries only the
     * filename. ContextCompat starts a foreground service on API 26 and up, and a plain service
     * before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
            savingName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // A load of the file being saved waits for the save to end.
        if (filename != null && filename.equals(savingName)) {
            pendingLoadFilename = filename;
            return;
        }
        // Skips an empty name and a name already loading. A start for the deferred name also
        // clears pendingLoadFilename, so the saver receiver will not start it a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Both arguments are optional: an empty name does nothing, and a null map removes the entry
     * for the name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never published, and before the first
     * putCacheMap.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * filename must not be null. Names marked not found, either missing earlier or already merged,
     * are skipped, and so is the current name. The MERGE_AND_DELETE flag makes the loader receiver
     * merge the current items into the loaded map, make that the current map, and delete the file.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
            intent.putExtra("com.example.djnofinasia.fulloffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The map is published even when startSaver skips the save because the same name is already
     * saving. A later load or switch of that name then finds the in-memory map.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * With no map in memory for the name, a fresh map (the current one when merging) is published
     * and the loader started. When the loader reports LOADED, this runs again with mergeCurrent
     * true. Items of the published map are then merged into whatever map is stored under the
     * name. An existing map gets the listeners reattached, since onDestroy detaches them.
     */
    private void switchToCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            // A merge keeps the current map, whose items then go into the loaded one.
            if (!mergeCurrent || currentCache == null)
            {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            }
            // The status listener is set in both paths, so changes in the new or kept map still
            // stamp lastChangeTime.
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, currentCache);

            // startLoader does not read currentFilename, so it does not matter that
            // currentFilename is updated only after this call.
            startLoader(filename);
        }
        else
        {
            map.deleteListener = cacheListener;
            map.statusListener = cacheStatusListener;
            // After a load, the stored map may be the same object that was published before the
            // load started; in that case it is not merged into itself.
            if (mergeCurrent && currentCache != null && map != currentCache)
            {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        // Updated in both paths. Later loader and downloader results are compared against this
        // name.
        currentFilename = filename;
    }

    /**
     * filename must not be null, and an empty name is ignored. Switching to the current name does
     * nothing. While no name is set, the current items go into the named map, so 3 items gathered
     * before switchCache("a") end up in the map loaded for "a". Otherwise the current map is saved
     * under its old name, and the new name gets either its stored map or a fresh one. After
     * onDestroy, currentCache is null and the switch happens without a save.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                {
                    return;
                }
                else if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchToCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchToCache(filename, false);
        }
    }

    /**
     * Example: a change stamped at 1000 and a save confirmed at 900 give true, and a SAVED
     * arriving at 1200 makes it false. Changes stamped before the SAVED broadcast arrives count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use. Adding a URL that is already there leaves the set unchanged.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * False for a null URI and while nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * A plain download: the existing file is kept if present, and there is no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The builder is created on first use and kept. Ongoing and alert-once settings let repeated
     * progress posts update the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader.
     * Returns false for a null or empty URI, no current map, or no network. The foreground
     * notification is started only for a download handed to FileDownloader, whose completion ends
     * it.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
        {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // overwrite skips this check. A cached item whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isCached(fromUri))
            {
                String toPath = currentCache.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Without network the method returns false and leaves the item's status unchanged.
            if (NetworkUtils.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                // The mkdirs result is not checked; the directory may already exist.
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
                // The path is read back from the map after setPath, so the downloader writes to
                // whatever path the map now holds.
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH", currentCache.getPath(fromUri));
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", autoplay);
                // Result broadcasts carry this name back, so a result that arrives after a cache
                // switch can be told apart from one for the current map.
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.example.djnofinasia.fulloffline.extra.OVERWRITE", false);
                // A response of type text/html is listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.djnofinasia.fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification goes to the foreground before the downloader starts. Each call
                // increments activeDownloads, which the terminal broadcasts decrement again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloaderIntent);

                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing changes locally here. The status
     * becomes CANCELLED when FileDownloader broadcasts the result.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.djnofinasia.fulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.djnofinasia.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.djnofinasia.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is available and the item is cached, before any deletion
     * has finished. The outcome arrives later as DELETED or ERROR. When the file is already gone,
     * the item is reset at once and no broadcast is sent. When the path is empty, nothing changes
     * but true is still returned.
     */
    public final boolean deleteCached(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            if (NetworkUtils.isAvailable() && currentCache.isCached(fromUri)) {
                final String toPath = currentCache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File toFile = new File(toPath);
                    if (toFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted)
                                {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, toPath);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The accessors below fall back to an empty string, CacheItem.empty(), false, or do nothing
     * while currentCache is null, which it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.hasItem(fromUri);
    }

    public final boolean isItemCached(String fromUri) {
        return currentCache != null && currentCache.isCached(fromUri);
    }

    /**
     * Setters go straight to the map. Status changes among them stamp lastChangeTime through the
     * map's status listener.
     */
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getCachePath(String fileName) {
        return currentCache != null ? currentCache.getCachePath(fileName) : "";
    }

    public final void setPlaybackPosition(String fromUri, int ms) {
        if (currentCache != null) {
            currentCache.setPlaybackPosition(fromUri, ms);
        }
    }

    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    public final String getItemKey(String toPath) {
        return currentCache != null ? currentCache.getKey(toPath) : "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * The broadcasts below are local to the app and share one pattern: an action, the default
     * category, and the URI, path or filename as extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE and no message, for failures that carry no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR that names the file or URI and carries a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.djnofinasia.fulloffline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    // Remembers cache files that could not be found so they are not loaded again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Entries live in the private preferences file "AudioCacheService" under the key
            // "notfound_" plus the filename.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes asynchronously, but the in-memory preferences already hold the
                    // value for the next isMarkedNotFound call.
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name and for any name that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Passed to every new AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each intent carries one action, so only one of the blocks below runs. A result is acted on
     * only when it names the current cache file or when the current map holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marks the URL pending even when this instance did not enqueue it. A terminal
                    // result then decrements the count, which never goes below zero.
                    addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH");
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                    // The PendingIntent is sent only after the download is marked DOWNLOADED. A
                    // cancelled PendingIntent is skipped quietly.
                    if (intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // This must be read before the URL leaves pendingUrls, because isPending
                    // checks the same set.
                    boolean completeDownload = isCurrentFilename || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only the last outstanding download saves unsaved changes and removes the
                    // notification; stopForeground(true) also removes it from view.
                    if (completeDownload)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A result for another cache file is written into that file by AudioCacheUpdater.
                // Example: a download started under "a" that finishes after a switch to "b"
                // updates "a" on disk. All original extras are copied, so the AUTOPLAY extras read
                // by the updater receiver can travel with it.
                if (!isCurrentFilename) {
                    String toPath = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updateIntent = new Intent("com.example.djnofinasia.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.example.djnofinasia.fulloffline.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.djnofinasia.fulloffline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if ("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.hasItem(fromUri))) {
                    // Byte counts are cast to int for the notification's progress bar.
                    long progress = intent.getLongExtra("com.example.djnofinasia.fulloffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.djnofinasia.fulloffline.extra.TOTAL_BYTES", 0);
                    String title = "";
                    // The title is the last path segment: "/x/audio_cache/song.mp3" gives
                    // "song.mp3". A backslash is tried when there is no slash, and a path with
                    // neither is shown whole.
                    String toPath = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.TO_PATH");
                    if (toPath != null) {
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            title = toPath.substring(slashPos + 1);
                        } else {
                            title = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                    // Unlike DOWNLOADED, the URL leaves pendingUrls only when the download counts
                    // as complete.
                    boolean completeDownload = isCurrentFilename || isPending(fromUri);

                    if (completeDownload)
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.djnofinasia.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URL. Without one, the
                    // generic ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.djnofinasia.fulloffline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean completeDownload = isCurrentFilename || isPending(fromUri);

                    if (completeDownload)
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a result for the name in savingName is handled; results for other names are ignored. In
     * each of the three outcomes savingName is cleared before a deferred load starts, because
     * startLoader would defer the load again while its name still equals savingName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // Only a confirmed save clears the unsaved state.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.djnofinasia.fulloffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingName = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled in three ways: a merge load joins the current items into the loaded map, a
     * load of the current name switches to the stored map, and a load of a name that is no longer
     * current only clears loadingName. Merge loads never set loadingName, so their cancel and
     * error results are not compared with it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheMap loadedCache = null;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            loadedCache = getCacheMap(filename);
                        }
                        if (loadedCache != null)
                        {
                            // The loaded map becomes current, so it needs the listeners that make
                            // changes count as unsaved.
                            loadedCache.deleteListener = cacheListener;
                            loadedCache.statusListener = cacheStatusListener;
                            if (loadedCache != currentCache && currentCache != null)
                            {
                                loadedCache.mergeFrom(currentCache);
                            }
                            currentCache = loadedCache;
                            // The merged map is republished under the current name, so a later
                            // save or switch finds it.
                            putCacheMap(currentFilename, currentCache);

                            // The cache file for a merge is resolved in the app's private files
                            // directory. Once merged, its items live in the current map, so the
                            // file is deleted and the name is marked not found, which makes
                            // loadAndMerge skip it from then on.
                            File cacheFile = getFileStreamPath(filename);
                            String toPath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                        // Ignore result of deletion
                                    }
                                });
                                deleteTask.execute(toPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // The merge counts as a change, so the next conditional save writes
                            // the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With a map now stored for the name, switchToCache merges the current
                        // items into it and makes it current.
                        switchToCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingName = "";
                    } else if (filename.equals(loadingName)) {
                        // Loaded for a name that is no longer current: it waits in cacheMaps.
                        loadingName = "";
                    }
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.MERGE_AND_DELETE", false);
                // A missing merge file is marked, so loadAndMerge does not ask for it again. A
                // missing file for a regular load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not broadcast; the current map stays as it is.
                if (!mergeAndDelete && filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished after the cache file changed and were recorded
     * by AudioCacheUpdater. Only SAVED plays audio and broadcasts DOWNLOADED, and all three
     * outcomes release the pending download and may end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.PATH");

                    if (intent.getBooleanExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // SAVED does not require the URL to be pending: DOWNLOADED is broadcast either
                    // way, but the count drops only for a URL that was pending.
                    boolean completeDownload = isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (completeDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.KEY");
                // A cancel or error for a URL that is not pending is ignored, so it cannot lower
                // the count twice.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
