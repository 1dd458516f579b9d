/*
 * Values are saved by name(), as the tests do with EXPANDING, so renaming a constant stops it from
 * matching saved text.
 */
package com.evletix.duetgery.populerfttasya;

/**
 * Status of a playlist manager, kept in its preferences under "STATUS" and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
