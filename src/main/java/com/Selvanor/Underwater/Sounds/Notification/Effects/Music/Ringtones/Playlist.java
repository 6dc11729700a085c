/*
 * Keeps tracks in list order with a current index. In shuffle mode it also keeps a permutation of
 * list indexes, and next and previous walk that permutation instead of the list. PlaylistLoader
 * reads and writes the playlist as JSON in private storage, and the constructor that takes a
 * loader adopts what it read. PlaylistExpander builds a playlist from parallel string arrays. The
 * state fields of the loader and expander are volatile, so a cancel set on one thread is seen by
 * the thread doing the work.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and repeat and shuffle modes.
 */
public class Playlist
{
    public enum PlaylistMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        MANUAL, AUTOMATIC
    }

    /**
     * Who moves to another track: the user, or the player at the end of a track.
     */
    public enum TrackChangeSource
    {
        MANUAL, AUTOMATIC
    }

    /**
     * Compared by matches; a null id never matches anything.
     */
    String id;

    String name;

    String owner;

    /**
     * Asset folder that the asset tracks sit in, or null for the top of the assets.
     */
    String folder;

    String description;

    String settings;

    String metadata;

    Bundle extras;

    LoadMode loadMode = LoadMode.AUTOMATIC;

    PlaylistMode mode = PlaylistMode.SEQUENTIAL;

    RepeatMode repeatMode = RepeatMode.OFF;

    PlaylistExpander.ExpandState expandState;

    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Every index in currentIndex and shuffledItems refers to a position in this list.
     */
    List<AudioItem> items = new ArrayList<>();

    /**
     * Play order in shuffle mode: the track indexes in the order they are played.
     */
    List<Integer> shuffledItems;

    /**
     * The value -1 means no current track; getItem and getCurrentItem then return null.
     */
    int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context)
    {
        // The loader must have loaded a playlist, or this dereferences null. The items list is
        // taken over, not copied, so the loader and this playlist share it.
        this.id = loader.playlist.id;
        this.name = loader.playlist.name;
        this.owner = loader.playlist.owner;
        this.folder = loader.playlist.folder;
        this.loadMode = loader.playlist.loadMode;
        this.mode = loader.playlist.mode;
        this.repeatMode = loader.playlist.repeatMode;
        this.expandState = loader.playlist.expandState;
        this.items = loader.playlist.items;
        this.currentIndex = loader.playlist.currentIndex;
        if (this.mode == PlaylistMode.SHUFFLE)
        {
            // The shuffled order is never saved, so each loaded shuffle playlist gets a fresh one.
            this.shuffle();
        }
    }

    /**
     * Must be called on the main thread, where the playlists of the screen and the service are
     * changed.
     */
    static void checkState()
    {
        // A thread without a looper has a null myLooper, which differs from the main looper, so it
        // throws too.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * Returns true when the screen of this context keeps its playlist in the playlist manager's
     * file, as the audio screen does, whether or not the file has been written yet.
     */
    static boolean isSaved(Context context)
    {
        // Decided only by the context's type; nothing on disk is checked.
        return context instanceof Audio531277;
    }

    /**
     * Returns true when the other playlist is the same playlist, by its id.
     */
    boolean matches(Playlist other)
    {
        // Two playlists that both have null ids do not match.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    int size()
    {
        return this.items.size();
    }

    boolean isValid(int index)
    {
        return index >= 0 && index < this.items.size();
    }

    AudioItem getItem(int index)
    {
        return this.isValid(index) ? this.items.get(index) : null;
    }

    String getUri(int index)
    {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return this.currentIndex;
    }

    void setCurrentIndex(int index)
    {
        // An index out of range is ignored, so this can never set -1 or a stale index.
        if (this.isValid(index))
        {
            this.currentIndex = index;
        }
    }

    AudioItem getCurrentItem()
    {
        return this.getItem(this.currentIndex);
    }

    boolean isCurrentTrack(int index)
    {
        // The value -1 is never the current track, even when currentIndex is -1.
        return index != -1 && index == this.currentIndex;
    }

    /**
     * Makes a new random play order.
     */
    void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++)
        {
            order.add(i);
        }
        // Uses the default random source. For example, 3 tracks give [0, 1, 2] shuffled to an
        // order such as [2, 0, 1].
        Collections.shuffle(order);
        this.shuffledItems = order;
    }

    /**
     * Returns the play order in force: the shuffled one in shuffle mode, else the list's own.
     */
    private List<Integer> getOrder()
    {
        if (this.mode == PlaylistMode.SHUFFLE)
        {
            // Rebuilt when tracks were added or removed since the last shuffle, because a stale
            // order would skip tracks or name missing ones. The old order is lost.
            if (this.shuffledItems == null || this.shuffledItems.size() != this.items.size())
            {
                this.shuffle();
            }
            return this.shuffledItems;
        }
        // Sequential mode builds the identity order on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++)
        {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in the play order. At the end of a track, repeating one track stays
     * on it, and the last track wraps round to the first only when all tracks repeat. A user's move
     * always wraps round.
     * @return The new current index, or -1 when there is no next track.
     */
    int next(TrackChangeSource source)
    {
        if (this.items.isEmpty())
        {
            return -1;
        }
        // Repeating one track applies only at the end of a track; a user's move still goes on.
        if (source == TrackChangeSource.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.isValid(this.currentIndex))
        {
            return this.currentIndex;
        }
        List<Integer> order = this.getOrder();
        // indexOf gives -1 when the current index is -1 or absent, so the walk starts at position
        // 0. For example, in shuffle order [2, 0, 1] with current track 1, the position is 3,
        // which is past the end.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size())
        {
            if (source == TrackChangeSource.AUTOMATIC && this.repeatMode != RepeatMode.ALL_TRACKS)
            {
                // Returns before changing currentIndex, so the last track stays current when
                // playback ends. For example, with 3 tracks, current 2 and repeat OFF, an
                // automatic move gives -1, while a manual move gives 0.
                return -1;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the previous track in the play order, wrapping round from the first to the last.
     * @return The new current index, or -1 for an empty playlist.
     */
    int previous()
    {
        if (this.items.isEmpty())
        {
            return -1;
        }
        List<Integer> order = this.getOrder();
        // Repeat mode is not consulted. From the first position, or from -1 (indexOf gives -1,
        // minus 1 gives -2), the walk goes to the last position.
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0)
        {
            position = order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Reads and writes a playlist file in the app's private files, as JSON.
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel set from another thread stops the read loop.
         */
        volatile LoadState state = LoadState.PENDING;

        /**
         * Time of the save, in milliseconds since the epoch.
         */
        long timestamp;

        Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a broken one IOException.
         */
        void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts returns without touching its state or playlist.
            if (this.isCancelled())
            {
                return;
            }
            this.state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                String line;
                // Line breaks are dropped as lines are joined. JSON needs none between tokens, and
                // save writes one line in which any newline inside a value is escaped.
                while ((line = reader.readLine()) != null && !this.isCancelled())
                {
                    text.append(line);
                }
            }
            // A cancel during reading returns before parsing, leaving the earlier playlist in
            // place.
            if (this.isCancelled())
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // timestamp, loadMode, mode, repeatMode, tracks and currentIndex are required; a
                // missing one throws JSONException. The optional strings fall back to null, and
                // they match what save writes, because putting a null value drops the key.
                this.timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.owner = json.optString("owner", null);
                loaded.folder = json.optString("folder", null);
                // An unknown enum name throws IllegalArgumentException, which the catch below also
                // turns into FAILED.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.mode = PlaylistMode.valueOf(json.getString("mode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                String expandState = json.optString("expandState", null);
                loaded.expandState = expandState != null ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null), track.optString("description", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // Taken as saved without a range check; getItem treats an out-of-range value as no
                // track.
                loaded.currentIndex = json.getInt("currentIndex");
                // Assigned only after the whole file has parsed, so a failure leaves the loader's
                // earlier playlist untouched.
                this.playlist = loaded;
                this.state = LoadState.LOADED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                this.state = LoadState.FAILED;
                // Both parse failures become one IOException, with the original kept as its cause.
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist with the time of the save as its timestamp.
         */
        void save(Context context, String filename) throws IOException
        {
            // A playlist must be set, through the one-argument constructor or a load, before
            // saving.
            this.state = LoadState.RUNNING;
            try
            {
                JSONObject json = new JSONObject();
                // The stored time is that of this save, so a later load gives back when the file
                // was last written.
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("owner", this.playlist.owner);
                json.put("folder", this.playlist.folder);
                json.put("loadMode", this.playlist.loadMode.name());
                json.put("mode", this.playlist.mode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                // Left out when null, and load then reads it back as null.
                if (this.playlist.expandState != null)
                {
                    json.put("expandState", this.playlist.expandState.name());
                }
                json.put("currentIndex", this.playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only once the stream has closed without error.
                this.state = LoadState.SAVED;
            }
            catch (JSONException e)
            {
                this.state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from the string arrays of track files, titles, descriptions and types.
     */
    static class PlaylistExpander
    {
        enum ExpandState
        {
            PENDING, RUNNING, EXPANDED, CANCELLED, FROM_ARRAYS
        }

        /**
         * Volatile, so a cancel from another thread stops addTracks between tracks.
         */
        volatile ExpandState state = ExpandState.PENDING;

        String id;

        String name;

        String owner;

        String description;

        String settings;

        String metadata;

        Bundle extras;

        LoadMode loadMode = LoadMode.AUTOMATIC;

        PlaylistMode mode = PlaylistMode.SEQUENTIAL;

        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * How the built playlist was made, kept in the playlist.
         */
        ExpandState expandState;

        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context)
        {
        }

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            this.state = ExpandState.CANCELLED;
        }

        boolean isCancelled()
        {
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track for each file. A missing title, description or type is left empty.
         */
        void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The file array drives the count, and the other arrays may be shorter. For example,
            // with 3 files and 2 titles, the third track gets an empty title and a null type,
            // which is passed to Source.fromType. All four arrays must be non-null.
            for (int i = 0; i < files.length && !this.isCancelled(); i++)
            {
                this.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < trackTypes.length ? trackTypes[i] : null)));
            }
        }

        /**
         * Replaces the tracks with those of the arrays.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Setting RUNNING replaces any earlier CANCELLED, so a cancel has effect only after
            // this call.
            this.state = ExpandState.RUNNING;
            // Earlier tracks are dropped, so calling this again does not append.
            this.items.clear();
            this.addTracks(files, titles, descriptions, trackTypes);
            // Returns this, so build can follow in one expression.
            return this;
        }

        /**
         * Returns the playlist, with the first track current, or null when cancelled.
         */
        Playlist build()
        {
            // A cancelled expander gives null and stays CANCELLED.
            if (this.isCancelled())
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.owner = this.owner;
            playlist.description = this.description;
            playlist.settings = this.settings;
            playlist.metadata = this.metadata;
            playlist.extras = this.extras;
            playlist.loadMode = this.loadMode;
            playlist.mode = this.mode;
            playlist.repeatMode = this.repeatMode;
            playlist.expandState = this.expandState;
            // Copied, so tracks added to the expander later do not change a playlist already
            // built.
            playlist.items = new ArrayList<>(this.items);
            // The first track in list order is current even in shuffle mode; next then moves to
            // the track after index 0 in the shuffled order.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            if (playlist.mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            // Set only on a successful build, so EXPANDED means a playlist was returned.
            this.state = ExpandState.EXPANDED;
            return playlist;
        }
    }
}
