package com.valterio.djnofinasia.fulloffline;

/**
 * Result of a UrlInfoLoader.
 */
public interface UrlInfoListener {
    /**
     * info is StreamInfo.empty() when the status page could not be read.
     */
    void showTrackInfo(String url, StreamInfo info);

    void onTimeout(String url);
}
