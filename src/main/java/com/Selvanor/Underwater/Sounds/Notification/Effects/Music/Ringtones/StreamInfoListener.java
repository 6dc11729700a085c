/*
 * Takes the result of a stream status fetch for one track and passes it, null or not, to the
 * activity's track info display; on a null result it first stores the track's address in the
 * activity's lastBadHtml.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Shows the status of a live stream's server in the track info dialog. A stream whose status
 * could not be fetched is remembered in lastBadHtml, so it is not fetched again.
 */
class StreamInfoListener implements TrackInfoTask.Listener
{
    private final Audio531277 activity;

    private final AudioItem item;

    StreamInfoListener(Audio531277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        if (trackInfo == null)
        {
            this.activity.lastBadHtml = this.item.uri;
        }
        this.activity.showTrackInfoOnUi(this.item, trackInfo);
    }
}
