package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Closes the progress dialog when there is no track to get the info of.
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
    }
}
