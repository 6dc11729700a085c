/*
 * Base for the background info fetchers: subclasses implement doInBackground for their parameter
 * type and may use readTags and release for media sources. The single listener is fixed at
 * construction and receives the result in onPostExecute.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands it to its listener on the UI thread. A
 * null result means the info could not be had. A cancelled task hands nothing on.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    /**
     * Receives the result of a track info task.
     */
    interface Listener
    {
        /**
         * Called on the UI thread; trackInfo may be null.
         */
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads the title, artist, album and year tags of the retriever's source.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        // extractMetadata returns null for a missing tag, so any of the four fields may stay null.
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackInfo;
    }

    /**
     * A failure to release is only logged, so this can sit in a finally block without hiding the
     * task's own result.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // AsyncTask skips this after a cancel and calls onCancelled instead, which is why a
        // cancelled task reports nothing.
        this.listener.onTrackInfo(trackInfo);
    }
}
