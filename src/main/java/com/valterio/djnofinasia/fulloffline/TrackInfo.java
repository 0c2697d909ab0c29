package com.valterio.djnofinasia.fulloffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of a media file; a missing tag is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the source the retriever was set to, then releases it.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
