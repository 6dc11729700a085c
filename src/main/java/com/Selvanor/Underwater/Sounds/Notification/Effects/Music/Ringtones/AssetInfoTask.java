/*
 * Reads a track's tags in the background from an asset file descriptor. The tags are read through
 * TrackInfoTask's shared helpers, and the retriever and descriptor are always released when it
 * finishes.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(FileInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length limit reading to the asset's own bytes, because an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A runtime failure, such as an unreadable data source, gives a null result instead of
            // ending the task.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // This runs on success and failure alike, so the retriever is released and the
            // descriptor closed exactly once per call.
            TrackInfoTask.release(retriever);
            try
            {
                asset.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
