package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records URL KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * using the map published under that name or else reading the file, and writes the file. Answers
 * SAVED, CANCELLED when there is neither a map nor a file, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        try {
            if (map == null && file.exists()) {
                map = AudioCacheMap.read(file);
                AudioCacheService.putCacheMap(filename, map);
            }
            if (map != null) {
                map.setPath(key, intent.getStringExtra("com.example.djnofinasia.fulloffline.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        AudioCacheSaver.answer(this, "com.example.djnofinasia.fulloffline.AudioCacheUpdater.broadcast." + result, intent);
    }
}
