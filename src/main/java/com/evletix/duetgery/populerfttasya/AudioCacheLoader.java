/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named JSON file into
 * a map and registers the map with AudioCacheService. It then reports the result as a local
 * broadcast whose action is the prefix followed by the result word. The MERGE_AND_DELETE flag is
 * not used here; it is only passed back to the receivers, false if it was absent.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the private file FILENAME, registers it with AudioCacheService
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evletix.duetgery.populerfttasya.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only if the read succeeds; after a missing file or a parse
            // error nothing is registered under the name.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
