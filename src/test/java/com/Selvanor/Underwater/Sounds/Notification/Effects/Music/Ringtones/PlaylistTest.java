/*
 * Checks Playlist navigation on three-track lists. next() and previous() return the index to play,
 * or -1 when there is none. Repeat mode governs only automatic advances at the end of the list,
 * and manual moves wrap in every mode. In shuffle, navigation follows shuffledItems as an order of
 * item indices. matches() pairs playlists by id alone.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * The navigation rules that playback rests on: next and previous under each repeat and shuffle
 * mode, and when two playlists are the same.
 */
public class PlaylistTest
{
    /**
     * Builds tracks a.wav, b.wav and c.wav at indices 0 to 2 under the fixed id "list", which
     * matchesById relies on; the current index is set directly rather than reached through next().
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int current)
    {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (String uri : new String[] { "a.wav", "b.wav", "c.wav" })
        {
            playlist.items.add(new AudioItem(uri, uri, "", AudioItem.Source.ASSET));
        }
        playlist.repeatMode = repeatMode;
        playlist.currentIndex = current;
        return playlist;
    }

    @Test
    public void trackEndFollowsRepeatMode()
    {
        // With repeat off, the end of index 2 gives -1 while index 1 advances to 2; ONE_TRACK
        // replays 1, and ALL_TRACKS wraps 2 round to 0.
        assertEquals(-1, playlist(Playlist.RepeatMode.OFF, 2).next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(2, playlist(Playlist.RepeatMode.OFF, 1).next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(1, playlist(Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(0, playlist(Playlist.RepeatMode.ALL_TRACKS, 2).next(Playlist.TrackChangeSource.AUTOMATIC));
    }

    @Test
    public void userMovesWrapRoundInEveryRepeatMode()
    {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
        {
            assertEquals(0, playlist(mode, 2).next(Playlist.TrackChangeSource.MANUAL));
            assertEquals(2, playlist(mode, 1).next(Playlist.TrackChangeSource.MANUAL));
            assertEquals(2, playlist(mode, 0).previous());
            assertEquals(0, playlist(mode, 1).previous());
        }
        // An empty playlist has no index to wrap to, so previous() gives -1 here too.
        assertEquals(-1, new Playlist().previous());
    }

    @Test
    public void shuffleFollowsItsOrder()
    {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, 2);
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        // With order 2, 0, 1 and current 2, automatic steps give 0, then 1, then -1 at the end of
        // the order, and the -1 leaves the current track at 1. So the manual next wraps to 2, the
        // first in the order, and previous from 2 wraps back to 1. With ALL_TRACKS, the automatic
        // step from 1 wraps to 2.
        playlist.shuffledItems = Arrays.asList(2, 0, 1);
        assertEquals(0, playlist.next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.TrackChangeSource.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.TrackChangeSource.MANUAL));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.next(Playlist.TrackChangeSource.AUTOMATIC));
    }

    @Test
    public void matchesById()
    {
        Playlist first = playlist(Playlist.RepeatMode.OFF, 0);
        Playlist second = new Playlist();
        second.id = "list";
        assertTrue(first.matches(second));
        second.id = "other";
        assertFalse(first.matches(second));
        assertFalse(first.matches(null));
        // Neither playlist has an id set, so even two fresh playlists do not match each other.
        assertFalse(new Playlist().matches(new Playlist()));
    }
}
