package com.valterio.djnofinasia.fulloffline;

/**
 * What the cache knows about one URL: its file in the cache folder, whether that file is fully
 * downloaded, its download or playback status and position. timestamp is the time of its last
 * change; it decides which copy wins when two maps are merged.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

    public String fileName = "";
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    public int playbackPosition;
    public long timestamp;

    /**
     * A new item each call, standing for a URL the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
