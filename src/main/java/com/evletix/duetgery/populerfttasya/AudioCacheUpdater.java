/*
 * Handles a single action; an intent with any other action only enters and leaves the foreground.
 * The map comes from AudioCacheService if it is registered there, otherwise from its file,
 * otherwise a new empty map. This way the download is recorded wherever that cache currently
 * lives. All of the intent's extras are copied into the reply, so the receiver can tell which key
 * and path it concerns.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: SET_DOWNLOADED marks KEY
 * stored at PATH in the map of AUDIO_CACHE_FILENAME (registered, saved or new) and saves it. It
 * broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.evletix.duetgery.populerfttasya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evletix.duetgery.populerfttasya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evletix.duetgery.populerfttasya.extra.KEY";
    private static final String EXTRA_PATH = "com.evletix.duetgery.populerfttasya.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String result = "ERROR";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                String key = intent.getStringExtra(EXTRA_KEY);
                // The path, stored flag and status are set before saving; on a registered map,
                // setStatus may notify a listener that is already set.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setStored(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
