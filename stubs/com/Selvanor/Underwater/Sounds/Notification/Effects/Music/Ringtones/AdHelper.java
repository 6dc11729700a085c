/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and loads nothing.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Leaves the ad layout empty.
     */
    static void showAd(Activity activity, LinearLayout adLayout)
    {
    }

    static void refresh()
    {
    }
}
