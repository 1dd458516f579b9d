/*
 * Writes a map that is already registered in memory to its file and never reads from disk; a name
 * with no registered map reports ERROR and leaves the file as it is. The service runs in the
 * foreground for the write and leaves it, removing the notification, after the broadcast.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to the private file of
 * that name, and broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that a cache service started in the foreground shows while it works. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write both report it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
