package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class NoTrackInfoRunnable implements Runnable
{
    NoTrackInfoRunnable(Audio531277 activity)
    {
    }

    @Override
    public void run()
    {
    }
}
