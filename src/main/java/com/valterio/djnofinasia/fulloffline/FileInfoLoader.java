package com.valterio.djnofinasia.fulloffline;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a media file given by its path (or file:// uri).
 */
public class FileInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    private final FileInfoListener listener;

    public FileInfoLoader(FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    String nameOf(String path) {
        return path;
    }

    @Override
    TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path.startsWith("file://") ? path.substring(7) : path);
        } catch (RuntimeException e) {
            // Missing file or not a media file.
            TrackInfo.release(retriever);
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    void onLoaded(String path, TrackInfo info) {
        listener.showTrackInfo(path, info);
    }

    @Override
    void onTimeout(String path) {
        listener.onTimeout(path);
    }
}
