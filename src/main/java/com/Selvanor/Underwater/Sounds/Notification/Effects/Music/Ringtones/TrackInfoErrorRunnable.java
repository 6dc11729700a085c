package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio531277 activity, AudioItem item)
    {
    }

    @Override
    public void run()
    {
    }
}
