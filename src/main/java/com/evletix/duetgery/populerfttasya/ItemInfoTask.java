/*
 * Opens a path or web address with the platform metadata retriever on a background thread. It
 * reads the tags through the inherited readTags and delivers the result, or null, to the callback
 * on the main thread.
 */
package com.evletix.duetgery.populerfttasya;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or URL and hands them to its callback.
 */
public class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Web addresses go through the overload that takes request headers, here an empty map;
            // anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path so the retriever's native resources are freed. A failure
                // while releasing is ignored.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
