package com.valterio.djnofinasia.fulloffline;

/**
 * What TrackLoader read of a track: its uri and its tags. info is null when there are none to read
 * (a stream) or the file is not media the platform can read.
 */
final class TrackData {
    final String uri;
    final TrackInfo info;

    TrackData(String uri, TrackInfo info) {
        this.uri = uri;
        this.info = info;
    }
}
