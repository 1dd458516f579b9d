/*
 * A plain holder whose fields are volatile, so a write on one thread is seen by readers on others.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * One entry of an audio cache: the cached file's path, whether the file is stored, a value the
 * screens set, and the entry's status.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One object shared by every caller of empty(), so writing its public fields changes it for
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The stored flag: the file at {@link #file} holds the download. */
    public volatile boolean pinned;
    public volatile int value;
    public volatile Status state = Status.NONE;
    public volatile String file = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
