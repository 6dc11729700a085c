package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class UrlInfoTask extends TrackInfoTask<String>
{
    UrlInfoTask(StreamInfoListener listener)
    {
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        return null;
    }
}
