/*
 * Adds to AsyncTask a shared helper, readTags, that reads artist, album and year from a
 * MediaMetadataRetriever whose source the caller has already set.
 */
package com.evletix.duetgery.populerfttasya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable fetch of a track's information, kept by the screens as their pending fetch.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year of the retriever's source; null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When all three are absent, callers get null rather than a TrackInfo with only null
        // fields.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
