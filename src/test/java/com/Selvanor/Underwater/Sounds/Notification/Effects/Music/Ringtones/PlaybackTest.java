/*
 * Drives playback as a user would, through clicks, row taps, menu items and intents, while Host
 * delivers every started service. The main looper's clock is moved forward to make tracks end.
 * Each check reads either the real AudioService, through playing(), or the screen's views and
 * saved preferences. The asset rows in order are Ocean Waves, Whale Song and Deep Bubbles. Tracks
 * last 500 ms unless longTracks() makes later ones 3000 ms, and a default screen auto-plays Ocean
 * Waves, so a 600 ms wait crosses a short track's end.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback jobs, each from the screen's start through the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final String X = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.";

    @After
    public void close()
    {
        Host.closeAll();
    }

    private static void longTracks()
    {
        // Only data sources set after this call get 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static View view(Host host, int id)
    {
        return host.activity().findViewById(id);
    }

    private static void click(Host host, int id)
    {
        view(host, id).performClick();
        host.settle();
    }

    private static void tap(Host host, int track)
    {
        ((RecyclerView)view(host, R.id.recycler)).findViewHolderForAdapterPosition(track).itemView.performClick();
        host.settle();
    }

    private static void menu(Host host, int id)
    {
        host.activity().onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    /**
     * Moves the main looper's clock forward by millis, runs whatever comes due, then settles.
     */
    private static void wait(Host host, long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static String text(Host host, int id)
    {
        return ((TextView)view(host, id)).getText().toString();
    }

    private static String playing(Host host)
    {
        AudioService service = host.service(AudioService.class);
        // Gives the title while playing, otherwise the state's name, such as "Paused" or
        // "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    private static String saved(Host host, String key)
    {
        // The screen's preferences, named by the package prefix plus AudioActivity.
        return host.app.getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tapPlaysTrack()
    {
        Host host = new Host();
        // Called after the Host is built, so only the tapped track lasts 3000 ms.
        longTracks();
        tap(host, 1);
        assertEquals("Whale Song", playing(host));
        assertEquals("Whale Song", text(host, R.id.track_title));
        // The seek bar's maximum is the track's 3000 ms duration.
        assertEquals(3000, ((SeekBar)view(host, R.id.seekbar)).getMax());
        wait(host, 1500);
        // At 1500 ms the time reads 0:01, in whole seconds.
        assertEquals("0:01", text(host, R.id.time_current));
        assertEquals(View.VISIBLE, view(host, R.id.pause).getVisibility());
        assertEquals(View.GONE, view(host, R.id.play).getVisibility());
    }

    @Test
    public void playPauseStop()
    {
        // With fromNotification set, the service is still Preparing after setup rather than
        // playing.
        Host host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        assertEquals("Preparing", playing(host));
        longTracks();
        click(host, R.id.play);
        assertEquals("Ocean Waves", playing(host));
        click(host, R.id.pause);
        assertEquals("Paused", playing(host));
        wait(host, 600);
        // Once paused for 600 ms, the current time is hidden.
        assertEquals(View.INVISIBLE, view(host, R.id.time_current).getVisibility());
        click(host, R.id.play);
        assertEquals("Ocean Waves", playing(host));
        // This wait ends inside the 3000 ms track, so it is still playing when stopped.
        wait(host, 1200);
        menu(host, R.id.stop);
        assertEquals("Stopped", playing(host));
        // Stopping clears the title and resets the time.
        assertEquals("", text(host, R.id.track_title));
        assertEquals("0:00", text(host, R.id.time_current));
    }

    @Test
    public void previousAndNext()
    {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        click(host, R.id.next);
        assertEquals("Whale Song", playing(host));
        // From Whale Song, prev goes to Ocean Waves, and the second prev wraps from the first
        // track to the last.
        click(host, R.id.prev);
        click(host, R.id.prev);
        assertEquals("Deep Bubbles", playing(host));
        Playlist mine = service.getPlaylist();
        Playlist other = new Playlist();
        other.id = "other";
        // The service now holds a different, empty playlist.
        service.setPlaylist(other);
        click(host, R.id.next);
        // The screen's next still moves mine from 2 round to 0, while the service, holding other,
        // keeps playing Deep Bubbles.
        assertEquals(0, mine.getCurrentIndex());
        assertEquals("Deep Bubbles", playing(host));
    }

    @Test
    public void shuffle()
    {
        Host host = new Host();
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // Kept to check that turning shuffle on changes the icon's tint.
        ColorFilter tint = ((ImageView)view(host, R.id.indicator_shuffle)).getColorFilter();
        click(host, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved(host, "PLAYLIST_MODE"));
        assertNotEquals(tint, ((ImageView)view(host, R.id.indicator_shuffle)).getColorFilter());
        List<Integer> order = playlist.shuffledItems;
        // The track after current index 0 in the shuffled order, wrapping round. With order [2, 0,
        // 1], 0 sits at 1 and the next is order[2] = 1, Whale Song.
        int expected = order.get((order.indexOf(0) + 1) % 3);
        click(host, R.id.next);
        assertEquals(playlist.getItem(expected).title, playing(host));
        menu(host, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", saved(host, "PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.mode);
    }

    @Test
    public void repeatAtTrackEnd()
    {
        Host host = new Host();
        // The first click sets ONE_TRACK; the second sets repeat of all tracks.
        click(host, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", saved(host, "REPEAT_MODE"));
        // Past its 500 ms end, Ocean Waves starts again.
        wait(host, 600);
        assertEquals("Ocean Waves", playing(host));
        click(host, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(host, 2);
        // Deep Bubbles is the last track, so its end wraps round to Ocean Waves.
        wait(host, 600);
        assertEquals("Ocean Waves", playing(host));
        menu(host, R.id.repeat_mode_off);
        assertEquals("OFF", saved(host, "REPEAT_MODE"));
        tap(host, 1);
        wait(host, 600);
        // With repeat off, Whale Song's end moves on to Deep Bubbles, and Deep Bubbles' end stops
        // playback.
        assertEquals("Deep Bubbles", playing(host));
        wait(host, 600);
        assertEquals("Stopped", playing(host));
    }

    @Test
    public void autoPlayOnStart()
    {
        assertEquals("Ocean Waves", playing(new Host()));
        // AutoPlayTrack picks the index to start with, here 2.
        assertEquals("Deep Bubbles", playing(new Host(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2))));
    }

    @Test
    public void broadcastsSeekAndErrors()
    {
        Host host = new Host();
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "STATE_CHANGED POSITION_CHANGED NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED ERROR".split(" "))
        {
            filter.addAction(X + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the action's last part, then appends the value of each listed extra the
                // intent carries, in a fixed order.
                String heardText = intent.getAction().replace(X + "broadcast.", "");
                for (String extra : "STATE NOW_PLAYING_TEXT ERROR_MESSAGE SEEK_POSITION".split(" "))
                {
                    heardText += intent.hasExtra(X + "extra." + extra) ? " " + intent.getExtras().get(X + "extra." + extra) : "";
                }
                heard.add(heardText);
            }
        }, filter);
        tap(host, 2);
        SeekBar seekBar = (SeekBar)view(host, R.id.seekbar);
        // Calls the listener directly, as a user drag would with fromUser true, seeking to 300 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.settle();
        assertEquals(300, host.service(AudioService.class).getPosition());
        // With this folder track 0 cannot be played: the receiver hears Stopped and an ERROR
        // naming the track.
        host.service(AudioService.class).getPlaylist().folder = "missing";
        tap(host, 0);
        // The seek gives one POSITION_CHANGED, and the failed start goes from Preparing to Stopped
        // with no Playing in between.
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Deep Bubbles, STATE_CHANGED Playing, POSITION_CHANGED 300,"
                + " TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Ocean Waves, STATE_CHANGED Stopped, ERROR Unable to play Ocean Waves.]",
                heard.toString());
        assertEquals("Unable to play Ocean Waves.", text(host, R.id.track_title));
        // Restores the folder so the next track loads, then makes every track fail 100 ms in.
        host.service(AudioService.class).getPlaylist().folder = null;
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(host, 1);
        // 200 ms passes the error scheduled at 100 ms.
        wait(host, 200);
        assertEquals("Unable to play Whale Song.", text(host, R.id.track_title));
    }

    @Test
    public void playIntentWaitsForItsPlaylist()
    {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.id = "other";
        // The intent a PLAY hands over so that the playlist it names can be fetched.
        Intent load = Audio531277_PlaylistManager.createLoadIntent(host.app, "Audio531277_playlist.json");
        // The first finds no saved playlist, so the screen expands one; the second loads it.
        host.app.deleteFile("Audio531277_playlist.json");
        // Runs for track 2, then track 1.
        for (int track = 2; track > 0; track--)
        {
            // Reset each round, so the PLAY's playlist id never matches the service's.
            service.setPlaylist(other);
            Intent play = new Intent(X + "audio.action.PLAY", null, host.app, AudioService.class);
            play.putExtra(X + "extra.TRACK_INDEX", track);
            play.putExtra(X + "extra.PLAYLIST_ID", "Audio531277/playlist_0");
            // Request codes 2 and 1 keep the two PendingIntents distinct.
            play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, track, load, PendingIntent.FLAG_IMMUTABLE));
            host.app.startService(play);
            host.settle();
            assertEquals("Audio531277/playlist_0", service.getPlaylist().id);
            // Each round ends with the service on the requested playlist, playing the requested
            // index.
            assertEquals(service.getPlaylist().getItem(track).title, playing(host));
        }
        // The last round played track 1.
        assertEquals("Whale Song", text(host, R.id.track_title));
    }
}
