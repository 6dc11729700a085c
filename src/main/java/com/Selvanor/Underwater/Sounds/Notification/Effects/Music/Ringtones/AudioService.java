package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist's tracks. Compiling body only: playback is finished by the playback issue.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    int startIndex;

    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    PlaybackState getState()
    {
        return PlaybackState.Stopped;
    }

    Playlist getPlaylist()
    {
        return this.playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setStartPaused(boolean startPaused)
    {
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
    }

    Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getDefaultShuffleMode()
    {
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    int getPosition()
    {
        return -1;
    }

    int getDuration()
    {
        return -1;
    }

    boolean isPlaying()
    {
        return false;
    }

    boolean isPaused()
    {
        return false;
    }

    boolean isPreparing()
    {
        return false;
    }

    boolean isStreaming()
    {
        return false;
    }

    boolean hasTrack()
    {
        return false;
    }

    String getTrackTitle()
    {
        return "";
    }

    AudioItem getCurrentItem()
    {
        return null;
    }

    void seekTo(int position)
    {
    }

    String getPlayAction()
    {
        return "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    }

    String getPauseAction()
    {
        return "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    }

    String getStopAction()
    {
        return "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    }

    String getPrevAction()
    {
        return "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    }

    String getNextAction()
    {
        return "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    }
}
