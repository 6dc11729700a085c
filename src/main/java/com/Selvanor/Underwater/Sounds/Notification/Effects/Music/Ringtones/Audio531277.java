/*
 * Runs a screen that lists a playlist of audio tracks and plays them through a bound playback
 * service. From the same screen the user can set a track as a ringtone, notification or alarm
 * sound, share it, download it into a cache, or view its track info. In onStart the activity binds
 * to the playback service and the cache service and registers three local broadcast receivers, and
 * onStop undoes each of these. The playlist is built from resource arrays or comes from a playlist
 * manager service that loads or expands a saved file and replies by broadcast. The activity keeps
 * its own playlist copy so the screen works before the service connects, and most playback actions
 * first check that this copy matches the service's playlist.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity class for Audio activities.
 * This is the main user interface class.
 */
public class Audio531277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Permission request codes 1 to 3 go to the permission system and are also kept in
     * pendingPermissionRequest. requestStorageAndSet and onRequestPermissionsResult each map a
     * code back to a RingtoneManager type, so adding a sound type needs a new code and a case in
     * both methods.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;

    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;

    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Request code for the system screen that grants the change-system-settings right.
     * onActivityResult matches it before it continues with the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog id for the finished track info dialog, which onCreateDialog builds and
     * onPrepareDialog fills. Dialog ids and permission codes are never compared with each other,
     * so sharing the value 2 with a permission code has no effect.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the progress dialog shown while track info is fetched. Preparing this dialog
     * is what starts the fetch task.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;

    /**
     * Checks whether the parent class of this activity can be shown.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The color that was set on the toolbar.
     */
    private int toolbarColor;

    /**
     * The displayed status text.
     */
    private String statusText;

    /**
     * The audio playback service.
     */
    private AudioService audioService;

    /**
     * Receives broadcast messages from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Flag that is true when the activity has bound to the audio cache service.
     */
    private boolean cacheBound;

    /**
     * Flag that is true when binding to the audio cache service has been requested.
     */
    private boolean cacheBindRequested;

    /**
     * Background service that downloads audio files.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receives "set ringtone" results from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives load, expand, save and error broadcasts from the playlist manager service. It is
     * registered in onStart and unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers are registered through this local broadcast manager, so they only get
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created each time the cache service connects, and onStop cancels it with
     * interruption.
     */
    protected CacheSyncTask cacheSyncTask;

    // the view shown in the track info dialog
    private View trackInfoView;

    // the current track information scroll position
    int trackInfoScrollY;

    // current track information
    String trackInfoTitle;

    /**
     * Album, artist and year text for the track info dialog. setStreamTrackInfo clears all three
     * for streams, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Stream status summary with listener counts and bitrate, built by setStreamTrackInfo. It is
     * empty for unknown info, and then its dialog section is hidden.
     */
    String trackInfoShoutcast;

    /**
     * Description shown in the last dialog section. It is the only section that also restores a
     * scroll offset.
     */
    String trackInfoDescription;

    // the item whose track info is being fetched, or null if there is none
    AudioItem pendingItem;

    // the task that fetches the track info
    TrackInfoTask infoTask;

    /**
     * Restored from and saved to instance state under the key LastBad7Html. isNewHtml compares a
     * live item's uri with it, and a uri equal to it skips the network fetch and shows unknown
     * info. Because it is volatile, every thread reads the last value written.
     */
    volatile String lastBadHtml;

    /**
     * Flag that is true whenever the playlist can be expanded from a saved playlist.
     */
    private boolean playlistExpandable;

    /**
     * Flag that is true when playback should start automatically on the first load.
     */
    private boolean initialLoad;

    /**
     * Flag that is true while the instance is retained for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The track list. refreshPlaylistAdapter creates its adapter lazily, and several methods call
     * getAdapter on the view without a null check, so onCreate must set it before any of them run.
     */
    protected RecyclerView recyclerView;

    /**
     * Vertical layout manager used to save and restore the first fully visible row in this
     * activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for the refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Flag that is true if the refresh progress should be shown as soon as the action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag that is true if the refresh action should be displayed.
     */
    private boolean needRefreshAction;

    // flag that is true when the track info dialog is visible
    boolean showingTrackInfo;

    /**
     * In-memory playlist for when the activity is not bound to the service object.
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheServiceApi cacheServiceApi;

    /**
     * The current position in the audio track.
     */
    private SeekBar seekBar;

    /**
     * Text view for the current play time.
     */
    private TextView currentTimeView;

    /**
     * Text view for the total play time.
     */
    private TextView totalTimeView;

    /**
     * Text view for the track title.
     */
    private TextView titleView;

    /**
     * The play and pause buttons are looked up once and cached. updatePlayPauseButtons shows one
     * of them and hides the other.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Index of this activity in the activity class list, or -1 if not found yet.
     */
    int activityIndex = -1;

    /**
     * Code of the permission request that is still waiting for the user.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Index of the track selected for ringtone, notification or alarm that still needs permission from the user.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart by the value read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast to display messages to the user.
     */
    private Toast toast = null;

    /**
     * The color used by the primary action buttons.
     */
    private int primaryTint = -536870913;

    /**
     * The color used by the secondary action buttons.
     */
    private int secondaryTint = -536870913;

    /**
     * Flag that is true when the activity has bound the audio playback service.
     */
    private boolean serviceBound = false;

    /**
     * Flag that is true when binding to the audio playback service has been requested.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu sound and share entries. Each switch is checked when
     * the menu is built and checked again when a selection is handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, the share item is always shown in the toolbar with an icon. When false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Flag that is true when the current time is visible while blinking.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the thread that builds the activity. Track info
     * results and error runnables are posted through it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track to start playing automatically, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it takes the service object from the local
     * binder, refreshes the seek bar and reconciles the two playlists. If the service holds a
     * matching non-empty playlist, the activity adopts that object. If the service holds none, the
     * local playlist is handed over. Pending auto-play then runs, and a track from the launch
     * intent takes priority over the initial-load rule of playing track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // audioService can be null even though serviceBound is set, which is why every use
            // below checks it first.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackState();
            // A paused service that plays this activity's playlist makes the current time blink,
            // the same as the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service list is non-empty but does not match, the local playlist is
                // neither adopted nor pushed, so a playlist already playing in the service keeps
                // running.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Once the two refer to one object, later index and mode changes made here
                        // also change the service's playlist.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra, and initialLoad is true
                // only for a fresh launch that did not come from a notification. Both are cleared
                // here so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad)
                {
                    playTrackAt(0);
                    initialLoad = false;
                }
            }
            // Runs even when no playlist has loaded yet, so the shuffle and repeat buttons show
            // the saved preferences from the start.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared, so audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it points the service at the shared
     * cache file, asks a loader service to merge this screen's own cache file into it, and starts
     * a CacheSyncTask that brings item states in line with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;

            // switch the service to the shared cache file
            AudioCacheService service = audioCacheService;
            if ("audio_cache.dat".length() > 0)
            {
                // With a cache loaded, the switch happens only when another file is current. An
                // unnamed current file switches with the flag set to true. A named file is saved
                // and registered first, then the service switches with the flag set to false. With
                // no cache loaded, it always switches with false.
                if (service.cache != null)
                {
                    if (!"audio_cache.dat".equals(service.currentFile))
                    {
                        if (service.currentFile == null || service.currentFile.length() <= 0)
                        {
                            service.switchCurrentCache("audio_cache.dat", true);
                        }
                        else
                        {
                            // The old file is saved before the switch so its entries are written
                            // out before the service moves to the shared file.
                            service.saveCache(service.currentFile);
                            AudioCacheService.registerCache(service.currentFile, null);
                            service.switchCurrentCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    service.switchCurrentCache("audio_cache.dat", false);
                }
            }

            // merge this activity's own cache file into the shared one
            // The per-activity cache is merged once. The merge is skipped when the service already
            // merged it or is using that file as its current cache. AudioCacheLoader does the
            // merge in a separate service call and deletes the file afterwards.
            if ("Audio531277_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(service, "Audio531277_cache.dat")
                    && !"Audio531277_cache.dat".equals(service.currentFile))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", "Audio531277_cache.dat");
                intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // An AsyncTask can run only once, so each connection gets a new task. Its activity
            // field must be set before execute because doInBackground reads it from the worker
            // thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531277.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // With the flag cleared, onStart binds again the next time the activity starts.
            cacheBound = false;
            cacheServiceApi = null;
        }
    };

    /**
     * Blink timer is used for blinking the current time view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the visibility stored in blinkVisible and then flips the flag, so
            // the time view alternates between visible and invisible on every tick of the timer.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once per second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable posts itself again every 1000 ms only while the service reports
            // playing, so it stops by itself on pause or stop. A position of -1 means there is
            // none: the text shows 0:00 and the seek bar receives -1 as it is.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatSeek(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio531277.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text in the form "title (artist, album, year)", leaving out empty parts,
     * and adds the uri after a space when the item has a label. For example, title "Rain", empty
     * artist, album "Sounds" and empty year give "Rain (Sounds)". With no title it uses the uri
     * alone, and a null item or an empty uri gives an empty name inside the listening_to text.
     */
    private String describeItem(AudioItem selectedItem)
    {
        String itemTitle = "";
        if (selectedItem != null)
        {
            String selectedTitle = selectedItem.title;
            if (selectedTitle != null && selectedTitle.length() > 0)
            {
                itemTitle = selectedTitle;
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            itemTitle += album;
                            if (hasYear)
                            {
                                itemTitle += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            itemTitle += year;
                        }
                    }
                    itemTitle += ")";
                }
                if (selectedItem.hasLabel())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += selectedItem.uri;
                }
            }
            else
            {
                String selectedUri = selectedItem.uri;
                if (selectedUri != null && selectedUri.length() > 0)
                {
                    itemTitle = selectedItem.uri;
                }
            }
        }
        // The name is always passed through the listening_to format resource, even when it is
        // empty.
        return this.getString(R.string.listening_to, itemTitle);
    }

    /**
     * Asks for access to the external storage if needed, then sets the track as a ringtone, notification or alarm sound.
     * @param requestCode Code of the request sent to the user.
     * @param trackIndex Track index to set after receiving user permission.
     */
    private void requestStorageAndSet(int requestCode, final int trackIndex)
    {
        // The code and index are stored first so the rationale dialog and the later permission
        // result can find them.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // There are three outcomes. If the permission is missing and a rationale is due, a confirm
        // dialog is shown whose OK button requests it. If it is missing with no rationale, it is
        // requested directly. If it is already granted, the sound is set now and the pending state
        // is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String dialogMessage = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored pendingPermissionRequest, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio531277.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(dialogMessage, clickListener, cancelListener);
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex, so
            // the pending fields must stay set until then.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // permission already granted, so set the sound now
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending fields are cleared only on the granted path. The two request paths return
        // early and leave them for the dialog or the permission result.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. Callers pass one day, or 0 when track info was being shown. The reply comes to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes it expand
     * the playlist from the resource arrays.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // the playlist manager replies with broadcasts
        Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.LOAD", null, this, Audio531277_PlaylistManager.class);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531277_playlist.json");
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields from stream metadata.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        // Only the title, the status summary and the description get content. Artist, album and
        // year are cleared so the dialog hides their sections. When there is info text, it is
        // placed below the item title after two line separators. Known info also builds a
        // five-line summary: online or offline (from status != 0), current and total listeners,
        // peak, maximum and bitrate.
        String shoutcast;
        // The != test compares references, so only the exact object returned by unknown() counts
        // as unknown info here.
        if (trackInfo != null && trackInfo != TrackInfo.unknown())
        {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getInfoText().length() > 0 ? item.title + newLine + newLine + trackInfo.getInfoText() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream on the UI thread.
     */
    void showTrackInfoOnUi(final AudioItem item, final TrackInfo trackInfo)
    {
        // Clearing the task and the pending item marks the fetch as finished. A later cancel of
        // the progress dialog then does nothing, and onSaveInstanceState no longer saves the item.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null)
        {
            // The dialog work is posted through the handler, so it runs on the handler's thread
            // whichever thread calls this method.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog, unlike dismiss, drops the cached progress dialog, so the next
                    // request makes onCreateDialog build a fresh one.
                    Audio531277.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio531277.this.setStreamTrackInfo(item, trackInfo);
                    // Fresh info always starts at the top. Only an instance restored from saved
                    // state reuses a stored scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio531277.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * In SEQUENTIAL mode the button shows the shuffle icon in the secondary tint. In SHUFFLE mode
     * it keeps its current icon and takes the primary tint. Any other mode falls back to the
     * sequential look and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode newMode)
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;
            switch (newMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.secondaryTint;
                    break;
                case SHUFFLE:
                    tint = this.primaryTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, saves it under PLAYLIST_MODE,
     * and shows the toast if one is given. When shuffling, the service copies the local shuffled
     * order if the sizes fit, so both lists show the same order. For example, 5 local shuffled
     * items against 5 service items are copied, while 5 against 4 make the service shuffle on its
     * own.
     */
    private void setPlaylistMode(Playlist.PlaylistMode newMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.mode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (this.audioService != null)
        {
            serviceList = this.audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.mode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // copy the shuffled order from our playlist if it fits the service playlist
                Playlist currentList = this.playlist;
                boolean useShuffledList = false;
                if (currentList != null)
                {
                    // An empty or null service item list also accepts the local order.
                    if (currentList.shuffledItems != null && (serviceList.items == null || serviceList.items.size() == 0 || currentList.shuffledItems.size() == serviceList.items.size()))
                    {
                        serviceList.shuffledItems = new ArrayList<>(currentList.shuffledItems);
                        useShuffledList = true;
                    }
                }
                if (!useShuffledList)
                {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(newMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference, sees
                // the new mode at once, for example in onPrepareOptionsMenu.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
     * in the primary tint. ALL_TRACKS shows the plain icon in the primary tint. Any other mode
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int tint;
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.secondaryTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = this.primaryTint;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local playlist, then the indicator. The mode is saved
     * under REPEAT_MODE, which getRepeatMode prefers over either playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener handles back presses and touches outside the dialog, where neither button
     * fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service plays this activity's
     * playlist. A service playing another list leaves the play button showing here.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = (playing && this.isPlayingPlaylist());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // Returns false when the cache service is not bound or the name is empty. CacheSyncTask
        // calls this from its worker thread.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. A null uri gives false, so a
     * live item without a uri shows unknown info at once.
     */
    private boolean isNewHtml(final String currentHtml)
    {
        return currentHtml != null && !currentHtml.equals(this.lastBadHtml);
    }

    /**
     * Callers deal with the -1 "no position" value themselves before or after calling this.
     */
    private static String formatSeek(int seekPos)
    {
        return TimeFormatter.format(seekPos);
    }

    /**
     * Asks the user to allow changing system settings, then sets the track as a ringtone, notification or alarm sound.
     * @param requestCode Code of the request to grant permission.
     * @param trackIndex Track index to set after receiving user permission.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex)
    {
        // Stores the pending request, then shows a confirm dialog. OK opens the system
        // write-settings screen for this package. The answer comes to onActivityResult under
        // REQUEST_WRITE_SETTINGS, which goes on to the storage permission step. Cancel or back
        // clears the pending state.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        final String dialogMessage = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(dialogMessage, clickListener, cancelListener);
    }

    /**
     * Hands a playlist from the playlist manager to the audio service, keeping the current track if possible.
     */
    private void setPlaylistFromManager(Playlist newPlaylist)
    {
        // Hands the manager's playlist to the service and tries to keep the playing track. When
        // the local and service lists differ and the service list does not match the new one,
        // nothing changes. Otherwise, if the service index still points at the playing item, that
        // index is reused as it is. If not, the new list is searched, first by equals and then by
        // uri ignoring case, so "X.MP3" matches "x.mp3". A valid result becomes the new current
        // index.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when the local and service playlists are one object or equal
                // field by field. A null local playlist counts as different.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.owner, current.owner) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.mode, current.mode) || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        // A playlist for another list is dropped, and the service keeps its own
                        // playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        // find the playing item in the new playlist, first by identity, then by uri
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match was found the index is -1, which fails isValid, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValid(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the same
                // playing or paused status as before.
                newPlaylist.playerState = this.audioService.getState();
            }
            // This is also reached when the service has no playlist, and then the new list is
            // handed over without any index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Adds a toast to front of the message queue.
     * @param text Text to show in the toast.
     */
    private void showToast(String text)
    {
        // A single Toast object is reused, and each message replaces its text before show is
        // called. Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Updates the colors of certain controls using the specified foreground.
     * @param baseColor Foreground color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int baseColor)
    {
        // A value of -1 means the primary tint is taken from the toolbar theme's foreground. If
        // that theme attribute does not resolve, the previous primary tint stays. The secondary
        // tint is a contrast colour worked out from the theme and the primary tint, or the primary
        // tint itself when there is no theme.
        if (baseColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                baseColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeValue(this, toolbarThemeResId));
                this.primaryTint = baseColor;
            }
        }
        else
        {
            this.primaryTint = baseColor;
        }

        this.secondaryTint = this.primaryTint;
        int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            this.secondaryTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeValue(this, toolbarThemeResId), this.primaryTint);
        }

        // Transport buttons and time texts get the primary tint. The shuffle and repeat indicators
        // get the secondary tint whatever the current mode until updateShuffleIndicator and
        // updateRepeatIndicator run.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.primaryTint);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.primaryTint);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.primaryTint);
        }
    }

    /**
     * Sets the given track as a ringtone, notification sound, or alarm sound.
     * @param trackIndex Track index to use.
     * @param ringtoneType Type of ringtone to create.
     * @see RingtoneManager
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // The checks run in order: storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and a ringtone is not being set on a device without
        // telephony. Each failure shows a long toast, and some name the sound type through
        // getTypeName. If all checks pass, SetRingtoneService receives the item, the playlist
        // folder and the type.
        if (isStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem selectedItem;
                if (this.playlist.isValid(trackIndex))
                {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                else
                {
                    selectedItem = null;
                }
                if (selectedItem != null)
                {
                    if (selectedItem.source.isLive())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony, so notification and alarm sounds
                    // pass this check.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a specific track.
     */
    private void playTrackAt(int position)
    {
        // The local current index is set first, so the list can mark the track even when there is
        // no service. A play intent is sent only when the adapter has an item at that position and
        // the service exists.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPaused(false);
            // startService comes before bindService, so the service keeps running as a started
            // service even after this activity unbinds in onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                // When not yet bound, the same intent is used for binding, and onServiceConnected
                // refreshes the playback state once connected.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackState();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the display name of a ringtone type.
     */
    private String getTypeName(int ringtoneType)
    {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of those constants.
        int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resourceId);
    }

    /**
     * statusText is stored even when the view is missing. It is saved in onSaveInstanceState and
     * applied again in onCreate, and updatePlaybackState and the Stopped broadcast compare it with
     * no_track.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.titleView == null)
        {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Stores a playlist description with id, load mode, current shuffle and repeat modes and owner
     * as the manager's current playlist. It then sends EXPAND with the resource ids of the four
     * track arrays, the file name and the save-after flag, and shows the refresh spinner. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio531277_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio531277/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.mode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio531277_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531277_track_files);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531277_track_titles);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531277_track_descriptions);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531277_track_types);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531277_playlist.json");
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as the click and context-menu
     * listener. Later calls hand the adapter the current playlist. The saved scroll position is
     * then restored, and auto-play may start.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        // A track from the launch intent, or else track 0 on the initial load, is played only if
        // the service is preparing, or is paused on a different list. Both flags are then cleared,
        // so later refreshes never start playback.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isCurrentPlaylist))
                {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.initialLoad)
                {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isCurrentPlaylist))
                {
                    this.playTrackAt(0);
                }
            }
            this.initialLoad = false;
        }
    }

    /**
     * The file uses a fixed name rather than this class, unlike the getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. readSavedRepeatMode returns null only when getSharedPreferences gives
     * null, since a missing key yields OFF, so the playlist, service and OFF fallbacks apply only
     * in that case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getDefaultRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode. A missing key already gives SEQUENTIAL, so the fallbacks apply
     * only when there is no preference file.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = this.readSavedShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.mode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getDefaultShuffleMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant, so
     * renaming a RepeatMode constant breaks values that are already saved.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The same holds for PlaylistMode names saved under PLAYLIST_MODE.
     */
    private Playlist.PlaylistMode readSavedShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores the scroll position.
     */
    private void restoreListPosition()
    {
        // Uses this activity's own preference file. It scrolls to row 0 when nothing was saved and
        // does nothing before the layout manager exists.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position and the current playlist position.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // Saves the first fully visible row, so a half-hidden top row is skipped. For example,
            // if rows 3 and 4 show and row 3 is cut off, 4 is saved.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and 0 is saved instead.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        // The player state name and current index are stored next to the scroll
                        // position in the same commit.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time to zero, looking up the seek bar if onStop cleared
     * it.
     */
    private void resetSeekPosition()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * False when the service is not bound or there is no local playlist. The receivers and button
     * handlers use this test to ignore another list's playback.
     */
    boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Returns true if it is possible to set a ringtone, notification or alarm sound.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23 (M). Older systems are treated as
        // always allowing the write.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as lacking it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag makes repeated calls post the runnable only once, so ticks do not stack up.
     */
    private void startBlinking()
    {
        if (this.blinkTimer != null)
        {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Checks that the external storage is currently available.
     */
    private static boolean isStorageMounted()
    {
        // A read-only mount counts as unavailable here, whereas CacheSyncTask also accepts
        // MEDIA_MOUNTED_READ_ONLY for reading cached files.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh menu item does not exist yet, the request is kept in
     * startProgressWhenReady. onCreateOptionsMenu honours it later, and the flag is also saved in
     * instance state.
     */
    private void showRefreshProgress()
    {
        boolean waitingForAction;
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            waitingForAction = false;
        }
        else
        {
            waitingForAction = true;
        }
        this.startProgressWhenReady = waitingForAction;
    }

    /**
     * Also clears any deferred request, so a menu built later does not show the spinner.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar position and the two time views.
     */
    private void updatePlaybackState()
    {
        // The seek bar is looked up again on every call because onStop sets it to null. When this
        // list is playing, the method sets the maximum, position, times and title and attaches the
        // seek listener. Otherwise it disables the bar, shows 0:00 and no_track, restarts the
        // blink and redraws the list.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is written only when nothing meaningful is shown, so
                    // now-playing text that arrived by broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int seekPos = this.audioService.getPosition();
                    String timeText;
                    if (seekPos != -1)
                    {
                        this.seekBar.setProgress(seekPos);
                        timeText = TimeFormatter.format(seekPos);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying())
                    {
                        // From here progressRunnable keeps moving the bar once per second for as
                        // long as the service reports playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls pass fromUser as false and are ignored
                        // here. A user drag seeks only when this list is playing, but the time
                        // label follows the thumb in every case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatSeek(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTimeBlink();
            // The redraw clears any playing mark in the list. recyclerView is always set by this
            // point because onCreate runs before onStart.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to a file on the device.
     */
    private void savePlaylistToFile()
    {
        // The playlist travels through the manager's static current-playlist slot, not through the
        // intent, so that slot is set before the service handles the request. The PLAYLIST_SAVED
        // reply is ignored.
        Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.SAVE", null, this, Audio531277_PlaylistManager.class);
        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531277_playlist.json");
        Audio531277_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both indicators follow the saved preferences, not whatever the playlist fields hold at the
     * moment.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Restarts the blinking of the current time view.
     */
    private void startTimeBlink()
    {
        // Resets the timer and makes the time text visible. It does nothing while the time view
        // has not been looked up yet.
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.reset();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as the -1 a list can report for a row that is being removed,
        // are ignored.
        if (position < 0)
        {
            return;
        }
        this.playTrackAt(position);
    }

    /**
     * The group id names the action and the item id carries the track index, and
     * onContextItemSelected decodes both. The groups are 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share, 6 track info, 11 and 12 download, 13 cancel download, 18
     * rewind and 19 delete download. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValid(trackIndex))
        {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself is non-null.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The download cache's entries, each where its handler in onContextItemSelected acts.
            CacheItem cached = item != null && this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            // URL items get one download choice that depends on their cache entry. A pinned entry
            // offers delete. A queued or downloading entry offers cancel. Anything else offers
            // download-and-play and plain download. When there is no item or no bound cache
            // service, CacheItem.empty() stands in for the entry.
            if (item != null && item.source == AudioItem.Source.URL)
            {
                if (cached.pinned)
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cached.state == CacheItem.CacheItemState.QUEUED || cached.state == CacheItem.CacheItemState.DOWNLOADING)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // Rewind is offered when this track is the loaded current track of the playlist the
            // service plays, or when the cache recorded a position above 0 for it.
            if (item != null && this.audioService != null && ((this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex) && this.audioService.hasTrack())
                    || cached.position > 0))
            {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio531277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same class list is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the user returns from the system settings screen, write access is checked again. If it
     * is granted and a request is pending, the flow continues with the storage permission step. If
     * it is refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestStorageAndSet(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * play hands the local list to the service and starts at its current index, or at 0 with no
     * list. pause and stop only send actions. prev and next go to the service when this list is
     * playing, and otherwise just move the local index and redraw. The shuffle indicator toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (this.audioService != null)
                    {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null)
                    {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null)
                    {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // A service playing another list is not affected. prev only moves the marker
                    // in the local playlist.
                    if (this.isPlayingPlaylist())
                    {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingPlaylist())
                    {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null)
                    {
                        this.playlist.next(Playlist.TrackChangeSource.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode, not the playlist field, so it always flips
                    // what the indicator shows.
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (this.getRepeatMode())
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackContextMenu. An id of -1 is passed to
        // the super class, and so are unknown groups through the default branch.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
                if (this.ringtoneEnabled)
                {
                    // Write-settings access is checked first, and only then the storage
                    // permission. Both paths carry the same request code, so the later handlers
                    // choose the same sound type.
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            String msg = this.describeItem(selectedItem);
                            // An empty description falls back to the app name found through this
                            // activity's index in the class list.
                            if (msg.length() == 0)
                            {
                                msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // This only stores the item and shows the progress dialog. The fetch
                        // itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                        this.pendingItem = selectedItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.hasSource() && !selectedItem.source.isLive())
                    {
                        // download the file, then start playing it through the pending intent
                        int downloadIntentRequestCode = RequestCodeGenerator.next();
                        Playlist p = this.playlist;
                        String title = selectedItem.title;
                        // The play intent holds the track index, the playlist id, the manager's
                        // preference prefix, the title if there is one, and a pending intent that
                        // loads the saved playlist file.
                        Intent playIntent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio531277_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio531277_PlaylistManager.createLoadIntent(this, "Audio531277_playlist.json");
                        playIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent downloadIntent = PendingIntent.getService(this, downloadIntentRequestCode, playIntent, 0);
                        if (downloadIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set and the pending play intent reaches the
                            // service by startService.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadFile(selectedItem.uri, false, true, downloadIntent);
                            }
                            else
                            {
                                Intent downloadService = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.uri);
                                downloadService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", downloadIntent);
                                this.startService(downloadService);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.hasSource() && !selectedItem.source.isLive())
                    {
                        // Same as the branch above but with AUTOPLAY false, so the file is only
                        // downloaded.
                        if (this.audioCacheService == null)
                        {
                            Intent downloadService = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.uri);
                            downloadService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                            this.startService(downloadService);
                        }
                        else
                        {
                            this.audioCacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // The state is read again because the download may have finished since the menu
                // opened. The cancel goes to FileDownloader with the uri, the current time and the
                // name of the cache file in use.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // cancel the download if it is queued or running
                        AudioCacheService service = this.audioCacheService;
                        String uri = selectedItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheItemState state = service.cache.getItemState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 play the track. Groups 16 and 17 pause or stop, but only when the
            // track is the current one in the list the service plays.
            case 15:
                this.playTrackAt(trackIndex);
                break;
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPaused(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPaused(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // For the current track of this list, the rewind seeks to 0 and also resets the
                // cached position. For other tracks only the cached position is reset, and only
                // when the cache service is bound. The list is redrawn only when something
                // changed.
                if (this.audioService != null && this.playlist != null)
                {
                    // rewind the track to its start
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPaused(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemPosition(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // that service is not bound.
                        if (this.audioCacheService == null)
                        {
                            Intent deleteService = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selectedItem.uri);
                            this.startService(deleteService);
                        }
                        else
                        {
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order is: inflate the controls and wire the buttons, set up the list, find this
     * activity's index, restore saved state, read the launch extras, then choose the playlist
     * source. If the manager is idle, the saved file is loaded when one exists, and otherwise the
     * list is built from the resource arrays. If the manager is busy, its broadcast will deliver
     * the list. Volume, ad, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio531277_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its own size does not depend on the adapter
        // contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // find this activity's position in the activity class list
        if (this.activityIndex == -1)
        {
            String[] classNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
            String classNameThis = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int index = -1;
            // Matches package name + "." + entry against the class name. If no entry matches, the
            // index stays -1, and the share fallback then passes -1 to AppInfo.getAppName.
            for (int i = 0, ni = classNamesArray.length; i < ni; ++i)
            {
                if (classNameThis.equals(packagePrefix + classNamesArray[i]))
                {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }

        boolean isShowingTrackInfo;
        if (state != null)
        {
            // isShowingTrackInfo also becomes true when a fetch was running. Here it only lowers
            // the maximum age of the playlist load below to 0.
            isShowingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.lastBadHtml = state.getString("LastBad7Html");
            this.pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                isShowingTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            isShowingTrackInfo = false;
        }

        boolean isNotified = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotified = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch plays automatically. A restored instance or a tap on a notification
        // must not restart playback.
        this.initialLoad = (state == null && !isNotified);

        // When the manager is already busy, no new request is sent. Its broadcast later reaches
        // the receiver registered in onStart.
        if (!Audio531277_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isSaved(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // accept a playlist up to one day old unless track info is being shown
                this.startPlaylistLoad(!this.showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id matches the one expandPlaylist sets, so both sources describe the same
                // playlist.
                expander.id = "Audio531277/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_ARRAYS;
                Resources res = this.getResources();
                expander.addTracks(res.getStringArray(R.array.Audio531277_track_files), res.getStringArray(R.array.Audio531277_track_titles), res.getStringArray(R.array.Audio531277_track_descriptions), res.getStringArray(R.array.Audio531277_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.mode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.owner = this.getClass().getName();
                this.playlist = expander.build();
                // audioService is always still null here because binding starts in onStart, so
                // auto-play waits for onServiceConnected, which checks autoPlayTrack and
                // initialLoad again.
                this.refreshPlaylistAdapter();
            }
        }
        else
        {
            if (state == null)
            {
                // With restored state these flags come from the bundle. Only a fresh start reads
                // them from Playlist.isSaved.
                this.needRefreshAction = this.playlistExpandable = Playlist.isSaved(this);
            }
            if (Audio531277_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tint from the toolbar theme. onToolbarSwatchReady
        // applies a measured colour later.
        this.applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // With the managed dialog calls, each dialog is built once and cached until removeDialog.
        // trackInfoView from the first build is therefore reused, and onPrepareDialog fills it
        // again each time it is shown.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton)
                            {
                                // Once showingTrackInfo is cleared, onSaveInstanceState stops
                                // recording the scroll offset, and the next onCreate asks for a
                                // playlist up to a day old again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel acts only while a fetch task exists. Removing the dialog lets the
                        // next request build a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio531277.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned to the toolbar with an icon or removed from the menu.
        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a playlist that can be reloaded from a saved file. A
        // spinner request deferred by showRefreshProgress is honoured now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch with interruption and drops the service reference, so late
        // callbacks find no task and no service.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand so the rebuilt list can scroll
                // back to it when refreshPlaylistAdapter runs.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries do nothing without a playlist, and the item then goes to
                // the super class.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String msg = "";
                // With a loaded service track, the message uses the service's title, skipping a
                // no_track title, and appends the uri if the current item has a label. Otherwise
                // it describes the local current item. An empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        msg = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLabel())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    msg = this.describeItem(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                {
                    msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Any item not marked as handled is passed on to the super class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll position and track for the next restoreListPosition, even
        // when the activity is killed while in the background.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, it fills the title and shows each of the artist, album, year, summary
     * and description sections, with heading and divider, only when its text is non-empty. For the
     * progress dialog, it starts the fetch task suited to the item's source. Since the fetch
     * starts here, a progress dialog that the framework recreates restarts the fetch with the
     * pendingItem restored in onCreate.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    // title
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    // artist
                    {
                        View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistHeaderLine = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                        {
                            if (artistHeader != null)
                            {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistHeaderLine != null)
                            {
                                artistHeaderLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(this.trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeader != null)
                            {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistHeaderLine != null)
                            {
                                artistHeaderLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                    }

                    // album
                    {
                        View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumHeaderLine = this.trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                        {
                            if (albumHeader != null)
                            {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumHeaderLine != null)
                            {
                                albumHeaderLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(this.trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeader != null)
                            {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumHeaderLine != null)
                            {
                                albumHeaderLine.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                    }

                    // year
                    {
                        View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearHeaderLine = this.trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                        {
                            if (yearHeader != null)
                            {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearHeaderLine != null)
                            {
                                yearHeaderLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(this.trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeader != null)
                            {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearHeaderLine != null)
                            {
                                yearHeaderLine.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                    }

                    // shoutcast summary
                    {
                        View scHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                        {
                            if (scHeader != null)
                            {
                                scHeader.setVisibility(View.VISIBLE);
                            }
                            if (scLine != null)
                            {
                                scLine.setVisibility(View.VISIBLE);
                            }
                            if (scText != null)
                            {
                                scText.setText(this.trackInfoShoutcast);
                                scText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (scHeader != null)
                            {
                                scHeader.setVisibility(View.GONE);
                            }
                            if (scLine != null)
                            {
                                scLine.setVisibility(View.GONE);
                            }
                            if (scText != null)
                            {
                                scText.setVisibility(View.GONE);
                            }
                        }
                    }

                    // description
                    {
                        View descHeader = this.trackInfoView.findViewById(R.id.description_heading);
                        View descLine = this.trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                        {
                            if (descHeader != null)
                            {
                                descHeader.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null)
                            {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descText != null)
                            {
                                descText.setText(this.trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // restore the previous scroll position once the layout is done
                                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // The scroll is posted so it runs after the new
                                            // description has been laid out. The offset comes from
                                            // onSaveInstanceState, or is 0 for fresh info.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descHeader != null)
                            {
                                descHeader.setVisibility(View.GONE);
                            }
                            if (descLine != null)
                            {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descText != null)
                            {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem itemToCheck = this.pendingItem;
                if (itemToCheck != null)
                {
                    // A live stream with a new uri is fetched by UrlInfoTask. A live stream whose
                    // uri equals lastBadHtml shows unknown info at once, without a request.
                    if (itemToCheck.source.isLive())
                    {
                        if (this.isNewHtml(itemToCheck.uri))
                        {
                            StreamInfoListener listener = new StreamInfoListener(this, itemToCheck);
                            UrlInfoTask task = new UrlInfoTask(listener);
                            this.infoTask = task;
                            task.execute(itemToCheck.uri);
                        }
                        else
                        {
                            this.showTrackInfoOnUi(itemToCheck, TrackInfo.unknown());
                        }
                    }
                    else
                    {
                        FileInfoListener listener = new FileInfoListener(this, itemToCheck);
                        if (itemToCheck.isLocalAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.infoTask = task;
                            try
                            {
                                // asset paths are relative to the playlist folder, if any
                                String uri = itemToCheck.uri;
                                String subfolder = this.playlist.folder;
                                // For example, folder "sounds" and uri "wave.mp3" open
                                // "sounds/wave.mp3". A null or empty folder opens the uri as it
                                // is.
                                String assetPath = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + uri : uri;
                                task.execute(this.getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and an
                                // error runnable is posted, so the progress dialog is not left
                                // waiting.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new TrackInfoErrorRunnable(this, itemToCheck));
                                }
                            }
                        }
                        else
                        {
                            // Any other non-live item is read by StreamInfoTask straight from its
                            // uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.infoTask = task;
                            task.execute(itemToCheck.uri);
                        }
                    }
                }
                else if (this.handler != null)
                {
                    // With no pending item, for example when the dialog is shown again after the
                    // fetch ended, a runnable reports that there is no track info.
                    this.handler.post(new NoTrackInfoRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu checks follow the saved preferences. Repeat defaults to the off entry for
        // any mode without its own case.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem shuffleModeItem = submenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int menuId = R.id.repeat_mode_off;
                switch (this.getRepeatMode())
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(menuId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Sets the sound with the stored track index only when the first result is a grant. An
        // empty result array, which the system sends for an interrupted request, does nothing.
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every code, including codes passed to the super class.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only playlists backed by a saved file are refreshed on return. An EXPANDED status
        // rebuilds from the arrays, and a SAVED status reloads a file up to one day old.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio531277_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // One day is the oldest saved playlist accepted.
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the framework keeps an object across a configuration change, and cleared
        // again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // The keys here must match the reads in onCreate. The pending item is saved so an
        // interrupted fetch can restart after re-creation.
        if (this.pendingItem != null)
        {
            out.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        out.putString("LastBad7Html", this.lastBadHtml);
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing. Otherwise onCreate
        // reads its default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View areaToScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (areaToScroll != null)
            {
                this.trackInfoScrollY = areaToScroll.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", this.needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read from the preferences in every onStart.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still connecting. BIND_AUTO_CREATE
        // creates the service if needed, but only playTrackAt starts it as a started service.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding always marks the request flag so onStop unbinds even before the
        // connection arrives.
        if (!this.cacheBound)
        {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is registered only when its field is null, and onStop sets each field back to
        // null, so each start registers exactly one of each.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the state as far as it is known now. onServiceConnected runs the same update again
        // once the service is bound.
        this.updatePlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A playlist backed by a saved file is written back unless the manager is already saving
        // or expanding.
        if (this.playlistExpandable && !Audio531277_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A requested bind is released too, connected or not. Unbinding resets the flags so
        // onStart binds again.
        if (this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again and
        // updatePlaybackState finds a fresh seek bar.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int matchingFontColor)
    {
        // A default colour of -1 means no swatch colour, and the controls keep their background.
        // The font colour is applied either way and may itself be -1, which makes applyThemeColors
        // use the toolbar theme.
        if (defaultColor != -1)
        {
            this.toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(matchingFontColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // onCreate dereferences R.id.recycler without a null check, so this layout must contain
        // it.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives broadcast messages from the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, apply the saved
         * modes, hand it to the service and redraw. LOADED also saves the list and refreshes
         * playback, while EXPANDED hides the spinner. PLAYLIST_NOT_LOADED falls back to expanding
         * from the arrays. SAVED is ignored, and an ERROR with ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before the local playlist is replaced, because it compares
                // against the old one. It is true when the service is bound and has no playlist or
                // has one matching the old local list. A service playing another list gives false
                // and keeps that list.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    Audio531277.this.setPlaylistFromManager(playlist);
                    Audio531277.this.refreshPlaylistAdapter();
                    Audio531277.this.updateModeIndicators();
                    // The loaded list is saved straight back so the saved copy carries the modes
                    // applied above.
                    Audio531277.this.savePlaylistToFile();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Worked out the same way as in the LOADED branch, before the local playlist is
                // replaced.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    Audio531277.this.setPlaylistFromManager(playlist);
                    Audio531277.this.refreshPlaylistAdapter();
                    Audio531277.this.updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist.
                Audio531277.this.hideRefreshProgress();
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio531277.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcast messages from the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist.
         * STATE_CHANGED updates the title, buttons, time and blink for each state and then redraws
         * the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title.
         * ERROR shows its message as the title, and TRACK_CHANGED gets no handling.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only react to broadcasts for the current playlist
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // The STATE extra must hold a PlaybackState name, because valueOf throws for a
                // null or unknown value.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekPosition();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is blanked only when a real title is showing, so no_track
                        // stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the once-per-second
                        // progress updates.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatSeek(pos));
                }
                return;
            }
            if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // A stopped service can still send text. When a real title is showing, it is
                    // replaced by an empty title, the same as in the Stopped branch.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    // Null or empty text shows no_track.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields from the
         * worker thread.
         */
        Audio531277 activity;

        /**
         * For each track with a cache entry, a pinned entry whose file is gone is unpinned. A
         * downloaded but unpinned entry is pinned if its file exists and reset to NONE if not.
         * When the service is bound, queued non-live items start downloading when allowed, playing
         * or streaming entries other than the current one become STOPPED, and the current item
         * takes its state from the service. It returns true if anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = this.activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                boolean isCacheAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean isDownloadAllowed = NetworkChecker.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() replaces the current item when the service plays another
                    // list, so no item counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem;
                        if (currentItem != null && item.uri != null && currentItem.uri != null)
                        {
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }
                        else
                        {
                            isCurrentItem = false;
                        }
                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                // unpin items whose files are gone
                                if (!(isCacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    this.activity.audioCacheService.setItemPinned(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                            {
                                if (isCacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setItemPinned(uri, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                                result = true;
                            }
                            // The state is read from the entry fetched before the pin updates
                            // above, so those updates do not affect this check.
                            CacheItem.CacheItemState state = cacheItem.state;
                            if (isDownloadAllowed && state == CacheItem.CacheItemState.QUEUED)
                            {
                                if (item.hasSource() && !item.source.isLive())
                                {
                                    this.activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                result = true;
                            }
                        }
                        // For the current item, PLAYING or STREAMING is chosen by isStreaming, and
                        // PAUSED is set when paused. A stopped service leaves the entry as it is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                this.activity.audioCacheService.setItemState(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                result = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the pin checks run. Unchanged entries
                    // continue early, so result is set only after a real change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (isCacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (isCacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setItemPinned(uri, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one cache entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
