package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME to the private file of that name and
 * answers SAVED, or CANCELLED when no map is published, or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.djnofinasia.fulloffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        answer(this, "com.example.djnofinasia.fulloffline.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The answer of the saver, loader and updater: the broadcast with the request's extras.
     */
    static void answer(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * The saver and the updater are started as foreground services, so each must go foreground at
     * once; their notification uses the channel AudioCacheService creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
