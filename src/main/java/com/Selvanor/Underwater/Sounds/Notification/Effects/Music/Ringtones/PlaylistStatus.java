/*
 * Names the states of three jobs on the playlist file, loading, expanding and saving, with UNKNOWN
 * before any; saving has no cancelled state.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the playlist manager last did with the playlist file. It is stored by name in the
 * manager's preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
