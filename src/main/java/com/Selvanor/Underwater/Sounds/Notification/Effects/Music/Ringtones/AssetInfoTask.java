package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Compiling body only: finished by the track info issue.
 */
class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor>
{
    AssetInfoTask(FileInfoListener listener)
    {
    }

    @Override
    protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... params)
    {
        return null;
    }
}
