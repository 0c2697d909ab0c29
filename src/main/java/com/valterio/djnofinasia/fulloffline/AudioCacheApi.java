/*
 * Declares the calls a client makes on the audio cache: choosing or merging a cache file by name,
 * starting, queueing, cancelling or deleting a download by source URI, and reading or updating one
 * cached item's flags, status and playback position.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.PendingIntent;

/**
 * What a bound client (Audio627813) asks of the audio cache.
 */
public interface AudioCacheApi {
    void switchCache(String filename);

    void loadAndMerge(String filename);

    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    String getCachePath(String fileName);

    void setPlaybackPosition(String fromUri, int ms);
}
