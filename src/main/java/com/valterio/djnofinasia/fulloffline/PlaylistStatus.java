package com.valterio.djnofinasia.fulloffline;

/**
 * Status of a playlist manager's latest load, expand or save; kept in its preferences and sent as
 * the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
