package com.valterio.djnofinasia.fulloffline;

/**
 * Takes the tags of a track for display; info may be null.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
