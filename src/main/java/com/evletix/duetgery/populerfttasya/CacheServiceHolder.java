/*
 * Declares only the callback that reports status changes of cache entries, keyed by URI.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * A service that holds an audio cache.
 */
public interface CacheServiceHolder {

    /** Told of each change of an entry's status. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
