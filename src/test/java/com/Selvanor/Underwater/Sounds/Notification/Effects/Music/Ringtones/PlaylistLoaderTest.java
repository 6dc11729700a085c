/*
 * Checks the playlist file from both sides. Playlist.PlaylistLoader saves a playlist and reads it
 * back, and the manager's load intent is run directly to get the status it records. The stale and
 * broken cases reuse SavedPlaylistTest's file name, extra prefix and saveFile helper.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SavedPlaylistTest.FILE;
import static com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SavedPlaylistTest.HOUR;
import static com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SavedPlaylistTest.saveFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The playlist file's rules: what a save keeps, and which files the manager's load refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit builds a new test instance for each method, so every test gets a freshly created
     * manager.
     */
    private final Audio531277_PlaylistManager manager = Robolectric.buildService(Audio531277_PlaylistManager.class).create().get();

    private PlaylistStatus load(long maxAge)
    {
        Intent intent = Audio531277_PlaylistManager.createLoadIntent(this.app, FILE);
        // onHandleIntent runs on the test thread, so the status is recorded before readStatus
        // reads it.
        this.manager.onHandleIntent(intent.putExtra(SavedPlaylistTest.EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return Audio531277_PlaylistManager.readStatus(this.app);
    }

    @Test
    public void saveAndLoadKeepEverySavedField() throws Exception
    {
        Playlist playlist = new Playlist();
        playlist.id = "reef";
        playlist.name = "Reef";
        playlist.owner = "Diver";
        playlist.folder = "sea";
        playlist.loadMode = Playlist.LoadMode.MANUAL;
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.expandState = Playlist.PlaylistExpander.ExpandState.FROM_ARRAYS;
        AudioItem first = new AudioItem("http://sea/a.mp3", "A", "About A", AudioItem.Source.URL);
        first.artist = "Ann";
        first.album = "Deep";
        first.year = "2001";
        playlist.items.add(first);
        // An asset item with a null title, which must come back null.
        playlist.items.add(new AudioItem("b.wav", null, "", AudioItem.Source.ASSET));
        playlist.currentIndex = 1;
        // Taken before the save, so the stored timestamp can be checked to fall between two clock
        // readings.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(this.app, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.app, FILE);
        // The Playlist is built from the fields the loader read.
        Playlist loaded = new Playlist(loader, this.app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Every scalar field is joined into one string, so a mismatch shows which field differs.
        assertEquals("reef Reef Diver sea MANUAL SHUFFLE ONE_TRACK FROM_ARRAYS 1", loaded.id + " " + loaded.name + " " + loaded.owner + " " + loaded.folder + " "
                + loaded.loadMode + " " + loaded.mode + " " + loaded.repeatMode + " " + loaded.expandState + " " + loaded.currentIndex);
        // The items come back equal to the originals, in the same order.
        assertEquals(playlist.items, loaded.items);
        assertEquals("Ann Deep 2001", loaded.items.get(0).artist + " " + loaded.items.get(0).album + " " + loaded.items.get(0).year);
        assertNull(loaded.items.get(1).title);
    }

    /**
     * A day's limit is shown by the screen's loads; these are the limit's other ends.
     */
    @Test
    public void aFileFromTheFutureIsStaleAndNoMaxAgeTakesAnyAge() throws Exception
    {
        saveFile(this.app, -HOUR, "A", "B");
        assertEquals(PlaylistStatus.STALE, this.load(HOUR));
        assertEquals(PlaylistStatus.FRESH, this.load(0));
    }

    @Test
    public void missingOrBrokenFilesAreNotLoaded() throws Exception
    {
        // Before any save there is no file to load.
        assertEquals(PlaylistStatus.NOT_FOUND, this.load(0));
        saveFile(this.app, 0, "A", "B");
        File file = new File(this.app.getFilesDir(), FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Cut short, and with a mode that does not exist.
        for (String broken : new String[] {text.substring(0, text.length() / 2), text.replace("SEQUENTIAL", "RANDOM")})
        {
            // Each broken text overwrites the whole file. For example, a 400-character file is cut
            // to its first 200 characters.
            Files.write(file.toPath(), broken.getBytes(StandardCharsets.UTF_8));
            assertEquals(PlaylistStatus.ERROR_LOADING, this.load(0));
        }
    }
}
