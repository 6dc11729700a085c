/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports progress in two ways: a status saved to SharedPreferences and
 * local broadcasts. A load reads a file through Playlist.PlaylistLoader and checks its age. An
 * expand builds a new playlist from the static current playlist plus four string-array resources,
 * and can then save it. A cancel is caught in onStartCommand on the main thread, which sets a flag
 * and cancels the live loader or expander; the worker checks these after each step. Static helpers
 * let other components build load intents and read the saved status without binding to the
 * service.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531277_PlaylistManager extends IntentService {
    /**
     * Actions select the branch taken in onHandleIntent; ACTION_CANCEL is also inspected earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.action.CANCEL";
    /**
     * Name of the SharedPreferences file that holds the status under PREF_STATUS; getPrefsPrefix
     * exposes it with a trailing dot.
     */
    private static final String PREFS = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static so it outlives any one service instance. A successful load or expand replaces it,
     * setCurrentPlaylist can set it directly, expand copies from it and save writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and read by the worker between steps of a load or expand.
     */
    private volatile boolean cancelRequested;

    public Audio531277_PlaylistManager() {
        super("Audio531277_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent. loadPlaylist applies an age limit only when maxAge > 0,
     * so files loaded through this intent are never reported STALE; the one-day default applies
     * only to load intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and its age is within
     * the limit. Otherwise it returns null and leaves the reason in status: ERROR_LOADING, STALE
     * or NOT_FOUND. A cancel leaves status at LOADING so the caller can report it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // no playlist is produced; a cancel is reported by the caller
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = (now - loader.timestamp);
                    // Example: with maxAge one day (86,400,000 ms), a file stamped 90,000,000 ms
                    // before now has age > maxAge and becomes STALE. A negative age, meaning a
                    // timestamp later than now, is also STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be
                // reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by any instance of this service, falling back to UNKNOWN when there
     * are no prefs or no key. valueOf throws if the stored text is not a constant name; saveStatus
     * always stores name(), so the value round-trips.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getPrefsPrefix() {
        return PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the loader field is replaced by one that wraps the playlist, and while
     * status is SAVING, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the saved preference in step. Static readers such as
     * isExpanding see only the saved copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status can be read from another
                // component as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell a cancel (CANCELLED_LOADING or
     * CANCELLED_EXPANDING) from an ERROR_ status. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the saved status, not the live field. It therefore
     * reports the last status written, which stays at LOADING, EXPANDING or SAVING if that work
     * never reached a later status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created before any intent is handled; every broadcast method relies
        // on it being set here.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only while it is PENDING or RUNNING, and never during a save,
        // so a save under way is not flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is saved first, so isLoadingOrExpanding returns true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the intent carries no max age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is detected through the flag, the loader state or the expander
                    // state, and any one of them is reported as CANCELLED_LOADING, even if a
                    // playlist was built.
                    if (cancelRequested || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent serviceStatusIntent = new Intent();
                            serviceStatusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            serviceStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            serviceStatusIntent.putExtra(EXTRA_FILENAME, filename);
                            serviceStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(serviceStatusIntent);
                        } else {
                            Intent serviceStatusIntent = new Intent();
                            serviceStatusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            serviceStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist came back: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            serviceStatusIntent.putExtra(EXTRA_STATUS, status.name());
                            serviceStatusIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(serviceStatusIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is read into a local once, so a setCurrentPlaylist call during the
                // expand does not change which playlist is copied.
                Playlist template = currentPlaylist;
                if (template != null) {
                    String id = template.id;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    // Each missing resource id defaults to 0, and all four are passed to
                    // getStringArray below, so an expand intent must carry valid string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename still lets the
                    // save flag be read, and savePlaylist then rejects that null with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings, metadata, description and extras are taken from the
                                // template, while the tracks come from the resource arrays.
                                expander.settings = template.settings;
                                expander.metadata = template.metadata;
                                expander.description = template.description;
                                expander.extras = template.extras;
                                playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes precedence over a built playlist and is
                    // reported as CANCELLED_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if ((playlist != null) || !cancelRequested) {
                        // A cancel that came before expanding is reported above, not as an error.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent serviceStatusIntent = new Intent();
                            serviceStatusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            serviceStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one before the broadcast,
                            // and the optional save that follows writes this new playlist.
                            currentPlaylist = playlist;
                            serviceStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(serviceStatusIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when no playlist was built and there was no cancel: for
                            // example, getResources returned null or build produced null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or changes it to ERROR_SAVING. A null
                // currentPlaylist therefore ends as ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach a load or expand that is blocking the worker.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
