package com.valterio.djnofinasia.fulloffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with AssetManager.openFd. The descriptor is closed
 * after reading. An asset has no path, so the listener gets null for it.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final FileInfoListener listener;

    public AssetInfoLoader(FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    String nameOf(AssetFileDescriptor fd) {
        return null;
    }

    @Override
    TrackInfo read(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            TrackInfo.release(retriever);
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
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
