/*
 * Names the states of loading, expanding and saving a playlist, with their cancelled and error
 * ends.
 */
package com.music.dadju.song;

/**
 * The playlist service's status, persisted by name in SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
