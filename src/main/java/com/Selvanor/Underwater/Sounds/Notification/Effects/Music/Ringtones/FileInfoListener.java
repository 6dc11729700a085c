/*
 * Receives the result of reading a track's tags and fills the activity's track info fields. With a
 * result, it closes the progress dialog and opens the info dialog. Without one, it passes the
 * track to the activity's showTrackInfoOnUi.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Shows the tags read from a file or asset track in the track info dialog, with the track's
 * description. Without tags, the dialog shows what the playlist knows of the track.
 */
class FileInfoListener implements TrackInfoTask.Listener
{
    private final Audio531277 activity;

    private final AudioItem item;

    FileInfoListener(Audio531277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        if (trackInfo == null)
        {
            // The null case hands both the track and the missing info to the activity, which then
            // handles the progress dialog and the fallback itself.
            this.activity.showTrackInfoOnUi(this.item, null);
            return;
        }
        // Called on the UI thread, so the dialogs change at once.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.removeDialog(Audio531277.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoTitle = trackInfo.title;
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
        // Cleared, so no value from a track shown earlier stays in the dialog; tags read from a
        // file carry none.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top, whatever the last one showed.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio531277.DIALOG_TRACK_INFO);
    }
}
