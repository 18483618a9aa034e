package com.mivorio.dev659582.app668617;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences by
 * name(), so a renamed constant makes an older stored status unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
