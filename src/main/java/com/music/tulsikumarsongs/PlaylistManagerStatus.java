package com.music.tulsikumarsongs;

/**
 * The states of Audio480854_PlaylistManager, persisted by name.
 */
public enum PlaylistManagerStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
