/*
 * When run, removes the track info progress dialog from the activity and shows a long toast naming
 * the track that failed.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track's file could not be opened.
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

    @SuppressWarnings("deprecation")
    @Override
    public void run()
    {
        // removeDialog also drops the managed dialog, so the next showDialog builds it anew.
        this.activity.removeDialog(Audio531277.DIALOG_GETTING_TRACK_INFO);
        // An empty or missing title falls back to the track's address.
        String name = this.item.title != null && this.item.title.length() > 0 ? this.item.title : this.item.uri;
        Toast.makeText(this.activity, this.activity.getString(R.string.error_track_info, name), Toast.LENGTH_LONG).show();
    }
}
