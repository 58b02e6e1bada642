/*
 * Loading, expanding and saving each have an in-progress value followed by an outcome; saving has
 * no cancelled value.
 */
package com.mivorio.dev786971.tohami.app912521;

/**
 * Where the playlist manager stands with the playlist file; kept in preferences between starts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
