package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class StreamInfoTask extends TrackInfoTask<String>
{
    StreamInfoTask(FileInfoListener listener)
    {
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        return null;
    }
}
