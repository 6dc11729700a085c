/*
 * Runs the playlist manager's jobs through a real start of the screen. Each job is checked by the
 * broadcasts it sends, the playlist file, the rows shown and the status the manager keeps in its
 * shared preferences. A receiver logs each broadcast into events as its name plus an optional
 * status. Tests clear events just before the step they check, so broadcasts from earlier jobs do
 * not count. saveFile and readFile give direct access to the file, and cancelWhen injects CANCEL
 * when the manager records a given status.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The saved playlist jobs, each from the screen's start with the real playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest
{
    /**
     * The same file name the loader writes and the manager loads at start.
     */
    static final String FILE = "Audio531277_playlist.json";

    /**
     * One hour in milliseconds, 60 × 60 × 1000.
     */
    static final long HOUR = 3600000;

    /**
     * Prefix of the manager's broadcast actions and its CANCEL action, and also the name of its
     * shared preferences.
     */
    static final String MANAGER = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.Audio531277.PlaylistManager";

    static final String EXTRA = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

    /**
     * The three default titles as shown() renders them, with the first one current.
     */
    private static final String ARRAYS = "*Ocean Waves Whale Song Deep Bubbles";

    private final Context app = RuntimeEnvironment.getApplication();

    private String events = "";

    /**
     * Kept in a field so the listener stays reachable for as long as it is registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener canceller;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix plus the eleven characters of .broadcast., so an ERROR action with
            // status ERROR_EXPANDING is logged as ERROR ERROR_EXPANDING;.
            events += intent.getAction().substring(MANAGER.length() + 11) + (status != null ? " " + status : "") + ";";
        }
    };

    /**
     * Records the manager's broadcasts. Each test starts from a clean install, with no playlist
     * file.
     */
    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(MANAGER + ".broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    @After
    public void finish()
    {
        // Unregisters the receiver that listen() registered, then closes every host before the
        // next test.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        Host.closeAll();
    }

    /**
     * Writes the playlist file with the app's own loader: the titles as tracks, the second one
     * current, saved the given time ago.
     */
    static void saveFile(Context context, long age, String... titles) throws Exception
    {
        // Passes the titles for all four arrays that setTracks takes, and marks the second track
        // current before saving.
        Playlist playlist = new Playlist.PlaylistExpander("Audio531277/playlist_0", "Saved").setTracks(titles, titles, titles, titles).build();
        playlist.currentIndex = 1;
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        JSONObject json = readFile(context);
        // Rewrites the saved timestamp as timestamp minus age, so a file saved now reads as saved
        // that long ago; for example, 25 * HOUR makes it 25 hours old.
        Files.write(new File(context.getFilesDir(), FILE).toPath(), json.put("timestamp", json.getLong("timestamp") - age).toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject readFile(Context context) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
    }

    private Host start()
    {
        return this.start(new Intent(Intent.ACTION_MAIN));
    }

    private Host start(Intent launch)
    {
        return new Host(launch);
    }

    /**
     * The titles that the list shows, the current one starred.
     */
    private static String shown(Host host)
    {
        RecyclerView list = (RecyclerView)host.activity().findViewById(R.id.recycler);
        String text = "";
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView row = (TextView)list.getChildAt(i);
            // A row counts as current when its background colour is not zero. The leading space is
            // trimmed, giving for example Ocean Waves *Whale Song Deep Bubbles.
            text += (((ColorDrawable)row.getBackground()).getColor() != 0 ? " *" : " ") + row.getText();
        }
        return text.trim();
    }

    private static MenuItem refreshItem(Host host)
    {
        return ((Toolbar)host.activity().findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Sends CANCEL to the manager through onStartCommand, as Android does, once it says it is busy.
     */
    private void cancelWhen(Host host, PlaylistStatus status)
    {
        Intent cancel = new Intent(MANAGER + ".action.CANCEL", null, this.app, Audio531277_PlaylistManager.class);
        this.canceller = (prefs, key) ->
        {
            if (status.name().equals(prefs.getString(key, null)))
            {
                // The listener runs on every preference change. When the changed value is the
                // status name, the manager receives CANCEL while that job is under way.
                host.service(Audio531277_PlaylistManager.class).onStartCommand(cancel, 0, 1);
            }
        };
        this.app.getSharedPreferences(MANAGER, 0).registerOnSharedPreferenceChangeListener(this.canceller);
    }

    @Test
    public void cleanInstallExpandsTheArraysAndSavesThem() throws Exception
    {
        Host host = this.start();
        // On a clean install the load finds no file (NOT_FOUND), so the playlist is expanded from
        // the arrays and saved, with three tracks in all.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;PLAYLIST_EXPANDED;PLAYLIST_SAVED;", this.events);
        assertEquals(ARRAYS, shown(host));
        assertEquals(3, readFile(this.app).getJSONArray("tracks").length());
        assertNotNull(refreshItem(host));
    }

    @Test
    public void stopSavesTheCurrentTrackAndTheNextStartLoadsItWithThePreferredModes() throws Exception
    {
        Host host = this.start();
        ((RecyclerView)host.activity().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // After row 1 is tapped to make Whale Song current, the shuffle indicator switches the
        // mode to SHUFFLE before the stop saves it.
        host.activity().findViewById(R.id.indicator_shuffle).performClick();
        host.settle();
        this.events = "";
        // Taken before the stop, so the saved timestamp must be at least this value.
        long stopped = System.currentTimeMillis();
        host.controller.pause().stop();
        host.settle();
        assertEquals("PLAYLIST_SAVED;", this.events);
        JSONObject saved = readFile(this.app);
        assertEquals("SHUFFLE 1 Whale Song", saved.getString("mode") + " " + saved.getInt("currentIndex") + " " + saved.getJSONArray("tracks").getJSONObject(1).getString("title"));
        assertTrue(saved.getLong("timestamp") >= stopped);

        // Preferences under the activity's name override the modes saved in the file. The file
        // says SHUFFLE, yet the loaded playlist ends up SEQUENTIAL with ALL_TRACKS, while current
        // index 1 comes from the file.
        this.app.getSharedPreferences(this.app.getPackageName() + ".AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SEQUENTIAL").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        this.events = "";
        // Opened from the notification, so no autoplay moves the current track.
        Host next = this.start(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        // A fresh file is loaded instead of expanded, and is saved again after loading.
        assertEquals("PLAYLIST_LOADED;PLAYLIST_SAVED;", this.events);
        assertEquals("Ocean Waves *Whale Song Deep Bubbles", shown(next));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, Audio531277_PlaylistManager.getCurrentPlaylist().mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio531277_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void staleFileIsReplacedByThePlaylistFromTheArrays() throws Exception
    {
        // A file 25 hours old is reported STALE and replaced by the playlist from the arrays, so
        // its two tracks are gone from the file.
        saveFile(this.app, 25 * HOUR, "First", "Second");
        Host host = this.start();
        assertEquals("PLAYLIST_NOT_LOADED STALE;PLAYLIST_EXPANDED;PLAYLIST_SAVED;", this.events);
        assertEquals(ARRAYS, shown(host));
        assertEquals(3, readFile(this.app).getJSONArray("tracks").length());
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception
    {
        Host host = this.start();
        MenuItem refresh = refreshItem(host);
        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the job runs and collapses once the
        // host settles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ARRAYS, shown(host));

        // The manager has no playlist to expand from.
        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        // Cleared after the click but before settling, so the job finds nothing when it runs. The
        // manager broadcasts ERROR_EXPANDING, and the progress view still collapses.
        Audio531277_PlaylistManager.setCurrentPlaylist(null);
        this.events = "";
        host.settle();
        assertEquals("ERROR ERROR_EXPANDING;", this.events);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsALoadOrAnExpansionInProgress() throws Exception
    {
        Host host = this.start();
        // CANCEL arrives once the status reads EXPANDING; the manager then records
        // CANCELLED_EXPANDING, which readStatus returns.
        this.cancelWhen(host, PlaylistStatus.EXPANDING);
        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        this.events = "";
        host.settle();
        assertEquals("ERROR CANCELLED_EXPANDING;", this.events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio531277_PlaylistManager.readStatus(host.activity()));

        // A stopped manager is made anew by the next start.
        host.controller.pause().stop();
        // The second host is stopped before the canceller is set, so only the load on restart
        // meets it, giving CANCELLED_LOADING.
        Host other = this.start();
        other.controller.pause().stop();
        other.settle();
        this.cancelWhen(other, PlaylistStatus.LOADING);
        this.events = "";
        other.controller.restart();
        other.settle();
        assertEquals("ERROR CANCELLED_LOADING;", this.events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio531277_PlaylistManager.readStatus(other.activity()));
    }

    @Test
    public void restartLoadsASavedOrExpandsAnExpandedPlaylist() throws Exception
    {
        Host host = this.start();
        host.controller.pause().stop();
        host.settle();
        this.events = "";
        host.controller.restart();
        host.settle();
        // With a saved playlist, restart loads it and saves it again rather than expanding.
        assertEquals("PLAYLIST_LOADED;PLAYLIST_SAVED;", this.events);

        host.controller.stop();
        host.settle();
        // As the manager leaves it between expanding and saving.
        this.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDED").commit();
        this.events = "";
        host.controller.restart();
        host.settle();
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", this.events);
        assertEquals(ARRAYS, shown(host));
    }
}
