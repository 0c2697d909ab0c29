package com.valterio.djnofinasia.fulloffline;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, least recently used first. Setters create a missing item; past size
 * items the least recently used one is dropped and its downloaded file deleted, reported to
 * deleteListener. Every change to an item stamps it and is reported to statusListener with the
 * item's status. The service, the loader, saver and updater use a map from different threads, so
 * every method locks it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The folder all cached files live in, set by AudioCacheService in onCreate.
     */
    static String directory = "";

    public StatusChangeListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    public String getCachePath(String fileName) {
        return new File(directory, fileName).getPath();
    }

    /**
     * A path in the cache folder named after the URL, prefixed with the URL's hash so two URLs
     * ending in the same name get different files.
     */
    public String createPath(String fromUri) {
        return getCachePath(Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null));
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The item's file in the cache folder, or "" when it has none.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName.length() > 0 ? getCachePath(item.fileName) : "";
    }

    /**
     * The URL whose file is toPath, or "".
     */
    public synchronized String getKey(String toPath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.length() > 0 && getCachePath(entry.getValue().fileName).equals(toPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Only the file name is kept: the file is in the cache folder.
     */
    public synchronized void setPath(String fromUri, String toPath) {
        CacheItem item = item(fromUri);
        String fileName = new File(toPath).getName();
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(fromUri, item);
        }
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        CacheItem item = item(fromUri);
        if (item.status != status) {
            item.status = status;
            changed(fromUri, item);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = item(fromUri);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(fromUri, item);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = item(fromUri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(fromUri, item);
        }
    }

    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setPlaybackPosition(String fromUri, int ms) {
        CacheItem item = item(fromUri);
        if (item.playbackPosition != ms) {
            item.playbackPosition = ms;
            changed(fromUri, item);
        }
    }

    /**
     * Takes in the other map's items, each one replacing this map's copy unless this copy changed
     * later. Listeners are not called.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || mine.timestamp <= entry.getValue().timestamp) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized ArrayList<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem item) {
        item.timestamp = System.currentTimeMillis();
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, item.status);
        }
    }

    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            if (entry.getValue().downloaded) {
                String path = getCachePath(entry.getValue().fileName);
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Written as a JSON array, least recently used item first, so a read map keeps the order.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress).put("position", item.playbackPosition)
                        .put("time", item.timestamp));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("file");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.playbackPosition = object.getInt("position");
                item.timestamp = object.getLong("time");
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

