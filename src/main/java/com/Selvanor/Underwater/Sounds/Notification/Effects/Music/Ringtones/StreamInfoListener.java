package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class StreamInfoListener
{
    StreamInfoListener(Audio531277 activity, AudioItem item)
    {
    }

}
