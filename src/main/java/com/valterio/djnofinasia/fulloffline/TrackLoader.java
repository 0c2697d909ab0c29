package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Loads a playlist track's data through the track-info loaders: a bundled asset (a path under the
 * playlist's asset folder) with AssetInfoLoader, a file with FileInfoLoader. A stream has no tags
 * to read and loads at once without them. Each load ends in one Listener.onLoaded, on the main
 * thread; a failed load first reports onError(message, code) and then ends with onLoaded(null).
 * A cancelled load calls nothing back.
 */
final class TrackLoader {
    /** The asset or file cannot be opened. */
    static final int ERROR_NOT_FOUND = -1;
    /** Reading took too long. */
    static final int ERROR_TIMEOUT = -2;
    /** The item names no track. */
    static final int ERROR_NO_URI = -3;

    interface Listener {
        void onLoaded(TrackData data);

        void onError(String error, int errcode);
    }

    private final Context context;
    private final String folder;
    private TrackInfoLoader<?, ?> task;

    TrackLoader(Context context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    void load(final AudioItem item, final Listener listener) {
        if (!item.hasUri()) {
            fail(listener, "No track uri", ERROR_NO_URI);
            return;
        }
        if (item.isCacheable()) {
            listener.onLoaded(new TrackData(item.uri, null));
            return;
        }
        FileInfoListener infoListener = new FileInfoListener() {
            @Override
            public void showTrackInfo(String path, TrackInfo info) {
                task = null;
                listener.onLoaded(new TrackData(item.uri, info));
            }

            @Override
            public void onTimeout(String path) {
                task = null;
                fail(listener, "Timed out reading " + item.uri, ERROR_TIMEOUT);
            }
        };
        if (item.isLocalAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd;
            try {
                // Throws for a missing asset or one stored compressed.
                fd = context.getAssets().openFd(path);
            } catch (IOException e) {
                fail(listener, "Cannot open asset " + path + ": " + e.getMessage(), ERROR_NOT_FOUND);
                return;
            }
            AssetInfoLoader loader = new AssetInfoLoader(infoListener);
            task = loader;
            loader.execute(fd);
        } else {
            String path = item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri;
            if (!new File(path).isFile()) {
                fail(listener, "No file " + path, ERROR_NOT_FOUND);
                return;
            }
            FileInfoLoader loader = new FileInfoLoader(infoListener);
            task = loader;
            loader.execute(path);
        }
    }

    void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private static void fail(Listener listener, String error, int errcode) {
        listener.onError(error, errcode);
        listener.onLoaded(null);
    }
}
