/*
 * Plays playlist tracks through one MediaPlayer at a time. Intents sent to onStartCommand give
 * playback commands, and a screen bound through onBind calls the package-level methods directly.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts it
 * locally. A PLAY request for a playlist the service lacks sends that playlist's load intent and
 * waits: the playlist manager's callbacks post the loaded playlist to the main thread, where
 * handOver plays the waiting track. URL tracks pinned in the audio cache map play from their saved
 * file.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist's tracks with the device's media player. It is driven by the START, PLAY,
 * PAUSE, STOP, PREV and NEXT intents and by the bound screen, and it tells the screen what happens
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";

    private static final String ACTION_PAUSE = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";

    private static final String ACTION_STOP = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";

    private static final String ACTION_PREV = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";

    private static final String ACTION_NEXT = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";

    /**
     * The service that is running, which the playlist manager hands its playlists to.
     */
    private static AudioService runningService;

    int startIndex;

    private Playlist playlist;

    private MediaPlayer player;

    /**
     * The track the player holds, or null when stopped.
     */
    private AudioItem currentItem;

    /**
     * True when the current track plays from the file that the download cache holds for it.
     */
    private boolean fromCache;

    /**
     * A new service is Preparing: it has not played nor been stopped yet, and the screen's
     * first-load autoplay starts a track only then.
     */
    private PlaybackState state = PlaybackState.Preparing;

    /**
     * Applies to every track prepared while it stays true, not only the next one.
     */
    private boolean startPaused;

    /**
     * Kept from the last intent that carried PLAYER_TYPE and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    /**
     * Id of the playlist that a PLAY intent waits for, and the track it then plays.
     */
    private String pendingPlaylistId;

    /**
     * Read only when the matching playlist arrives in handOver.
     */
    private int pendingTrackIndex;

    /**
     * Called by the playlist manager, on its worker thread, with the playlist it loaded.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, with the playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.handOver(playlist);
    }

    /**
     * Hands the playlist to the running service on the main thread, where it plays the track that
     * a PLAY intent for that playlist waits for.
     */
    private static void handOver(final Playlist playlist)
    {
        // The playlist manager calls from its worker thread. Posting to the main looper keeps
        // every change to the service's fields and player on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = AudioService.runningService;
                // A playlist is taken only when its id matches the waiting one. Clearing the id
                // first means a second hand-over of the same playlist, loaded and then expanded,
                // does not restart the track.
                if (service != null && playlist != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioService.runningService = this;
    }

    @Override
    public void onDestroy()
    {
        this.releasePlayer();
        // The field is cleared only if it still points here, so an instance created later is not
        // forgotten.
        if (AudioService.runningService == this)
        {
            AudioService.runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an intent with no action does nothing. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
        {
            return START_NOT_STICKY;
        }
        // An intent without the extra keeps the earlier player type.
        this.playerType = intent.getIntExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", this.playerType);
        switch (action)
        {
            case ACTION_PLAY:
                this.play(intent);
                break;
            case ACTION_PAUSE:
                // Pause acts only while Playing. A pause during Preparing is ignored, and the
                // track still starts once it is prepared.
                if (this.state == PlaybackState.Playing)
                {
                    this.player.pause();
                    this.setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                this.stop();
                // stop releases the player first. The release in onDestroy then finds no player
                // and does nothing.
                this.stopSelf();
                break;
            case ACTION_PREV:
                // previous and next return -1 when there is no track to move to. Otherwise the
                // playlist's new current index is played.
                if (this.playlist != null && this.playlist.previous() != -1)
                {
                    this.playTrack(this.playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                if (this.playlist != null && this.playlist.next(Playlist.TrackChangeSource.MANUAL) != -1)
                {
                    this.playTrack(this.playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the intent's track. A paused current track resumes. When the intent names a playlist
     * that the service does not hold, the intent's load intent is sent and the track plays once
     * the playlist manager hands that playlist over.
     */
    private void play(Intent intent)
    {
        // Without TRACK_INDEX, the playlist's current track is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID");
        // Say the service holds playlist "a" and the intent names "b" with index 3. It records "b"
        // and 3, sends the load intent and returns, and handOver plays track 3 once "b" arrives.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id)))
        {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT");
            try
            {
                // Without a load intent, the request still waits until some hand-over brings that
                // playlist.
                if (loadIntent != null)
                {
                    loadIntent.send();
                }
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent drops the waiting request and reports the error, so a
                // later hand-over will not start it.
                this.pendingPlaylistId = null;
                this.sendError(e.toString());
            }
            return;
        }
        // Resuming happens only when paused on the same index holding the same track. Any other
        // PLAY restarts the track from the beginning through playTrack.
        if (this.state == PlaybackState.Paused && this.playlist != null && this.playlist.isCurrentTrack(index)
                && AudioItem.isSameItem(this.currentItem, this.playlist.getItem(index)))
        {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }
        this.playTrack(index);
    }

    /**
     * Makes the playlist's track current and prepares it. An asset track is read from the app's
     * assets, under the playlist's folder when one is set; a track from a web address that the
     * screen's download cache holds, from its cached file; other tracks from their uri. A track
     * that cannot be opened ends in ERROR.
     */
    private void playTrack(int index)
    {
        // The previous player is released first, so only one player exists at a time.
        this.releasePlayer();
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null)
        {
            // A missing playlist or index ends playback and reports the error, and the current
            // index is left unchanged.
            this.stop();
            this.sendError(this.getString(R.string.error_could_not_get_selected_item));
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // Only URL tracks pinned in the map registered as "audio_cache.dat" use the saved file.
        // LIVE tracks always play from the network.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachedPath = cache != null && item.source == AudioItem.Source.URL && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
        // If the file recorded in the map is gone, the track plays from its uri instead.
        this.fromCache = cachedPath.length() > 0 && new File(cachedPath).exists();
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // Listeners get TRACK_CHANGED, then the Preparing state, then the now-playing text, all
        // before the data source is set. A track that fails to open therefore still sends all
        // three before ERROR.
        Intent trackChanged = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
        this.send(trackChanged);
        this.setState(PlaybackState.Preparing);
        Intent nowPlaying = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", this.getTrackTitle());
        this.send(nowPlaying);
        try
        {
            if (item.isLocalAsset())
            {
                String folder = this.playlist.folder;
                // With folder "sounds" and uri "wave.mp3", the asset opened is "sounds/wave.mp3".
                // The descriptor is closed as soon as setDataSource returns, because the player
                // does not need it afterwards.
                try (AssetFileDescriptor asset = this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri))
                {
                    this.player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            else
            {
                this.player.setDataSource(this.fromCache ? cachedPath : item.uri);
            }
            // Preparation runs asynchronously. onPrepared or onError on this service is the next
            // step.
            this.player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            // The errors caught here are the setup failures. Errors during preparation arrive
            // through onError and reach fail the same way.
            this.fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // A paused start leaves the player prepared but not running. A PLAY for the same track
        // then resumes it with start.
        if (this.startPaused)
        {
            this.setState(PlaybackState.Paused);
            return;
        }
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * Moves on at the track's end as the repeat and shuffle modes say, or stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes. -1 means there is
        // nothing after this track.
        int next = this.playlist != null ? this.playlist.next(Playlist.TrackChangeSource.AUTOMATIC) : -1;
        if (next == -1)
        {
            this.stop();
            return;
        }
        this.playTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        this.fail();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then tells the screen that the current track cannot be played.
     */
    private void fail()
    {
        // The title is read before stop clears currentItem. Afterwards it would be "".
        String title = this.getTrackTitle();
        this.stop();
        this.sendError(this.getString(R.string.error_unable_to_play, title));
    }

    private void stop()
    {
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        if (this.playlist != null)
        {
            // The state is copied into the playlist so code that holds only the playlist sees
            // playback state too.
            this.playlist.playerState = state;
        }
        Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", state.name());
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", this.playerType);
        this.send(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        this.send(intent);
    }

    private void send(Intent intent)
    {
        // Every broadcast gets the default category, and because it is local it stays inside the
        // app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    PlaybackState getState()
    {
        return this.state;
    }

    Playlist getPlaylist()
    {
        return this.playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * When true, the next prepared track waits paused instead of starting.
     */
    void setStartPaused(boolean startPaused)
    {
        this.startPaused = startPaused;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getDefaultShuffleMode()
    {
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    private boolean isPrepared()
    {
        // Only Playing and Paused count. During Preparing or Stopped the player is either not
        // ready or released, so the getters and seekTo below do not touch it.
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /**
     * Returns the play position in milliseconds, or -1 when no track is prepared.
     */
    int getPosition()
    {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Returns the track's length in milliseconds, or -1 when no track is prepared.
     */
    int getDuration()
    {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }

    boolean isPreparing()
    {
        return this.state == PlaybackState.Preparing;
    }

    /**
     * Returns true when the track is played from the network rather than from a file.
     */
    boolean isStreaming()
    {
        // && binds tighter than ||, so this reads: a URL track not playing from the cache, or any
        // LIVE track.
        return this.currentItem != null && (this.currentItem.source == AudioItem.Source.URL && !this.fromCache || this.currentItem.source.isLive());
    }

    boolean hasTrack()
    {
        return this.currentItem != null;
    }

    /**
     * Returns the current track's title, its uri when it has none, or "" without a track.
     */
    String getTrackTitle()
    {
        if (this.currentItem == null)
        {
            return "";
        }
        // An empty or null title falls back to the uri.
        return this.currentItem.title != null && this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.uri;
    }

    AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    /**
     * Seeks the prepared track and tells the screen the new position.
     */
    void seekTo(int position)
    {
        // A seek while not prepared is dropped without a broadcast. The broadcast carries the
        // requested position.
        if (this.isPrepared())
        {
            this.player.seekTo(position);
            Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", position);
            this.send(intent);
        }
    }

    /**
     * These getters let bound screens build intents for onStartCommand without copying the private
     * action strings.
     */
    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getPrevAction()
    {
        return ACTION_PREV;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }
}
