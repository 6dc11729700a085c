/*
 * Looks up the app's name from its application label in the package manager. The private
 * constructor leaves only the static method.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Facts about the app.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * Returns the app's name. The activity index is that of the screen asking, -1 when unknown;
     * every screen of this app shares the app's one name.
     */
    static String getAppName(Context context, int activityIndex)
    {
        // activityIndex is not read, so every caller gets the same label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
