package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Shows what the playlist knows of a track whose file could not be opened.
 */
class TrackInfoErrorRunnable implements Runnable
{
    private final Audio531277 activity;

    private final AudioItem item;

    TrackInfoErrorRunnable(Audio531277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        this.activity.showTrackInfoOnUi(this.item, null);
    }
}
