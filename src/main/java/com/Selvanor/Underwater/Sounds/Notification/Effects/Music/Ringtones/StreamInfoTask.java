/*
 * On the task's background thread, points a MediaMetadataRetriever at the track's address, reads
 * its tags through TrackInfoTask.readTags and releases the retriever; any runtime failure yields
 * null, which the base class hands to the listener as no info.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or web address track from its uri.
 */
class StreamInfoTask extends TrackInfoTask<String>
{
    StreamInfoTask(FileInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // This form takes web addresses as well as file paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on success and failure alike, after the tags are already copied out.
            TrackInfoTask.release(retriever);
        }
    }
}
