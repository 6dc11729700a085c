/*
 * Removes the managed progress dialog, so it is built afresh when next shown, then shows a long
 * toast. Both touch the UI, so it has to run on the UI thread.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.widget.Toast;

/**
 * Closes the progress dialog and says that there is no track to get the info of.
 */
class NoTrackInfoRunnable implements Runnable
{
    private final Audio531277 activity;

    NoTrackInfoRunnable(Audio531277 activity)
    {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run()
    {
        this.activity.removeDialog(Audio531277.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
