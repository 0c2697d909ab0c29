package com.valterio.djnofinasia.fulloffline;

/**
 * Result of a FileInfoLoader or AssetInfoLoader.
 */
public interface FileInfoListener {
    /**
     * info is null when the source is not a media file the platform can read.
     */
    void showTrackInfo(String path, TrackInfo info);

    void onTimeout(String path);
}
