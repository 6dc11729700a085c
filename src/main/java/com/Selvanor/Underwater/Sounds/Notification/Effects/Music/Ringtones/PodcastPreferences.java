/*
 * Reads the stored player type from the preferences file that Android uses as the app's default
 * one.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Returns the saved player type, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
