/*
 * Drives the track info action of a track's context menu under Robolectric, start to end. Each
 * test saves a playlist, builds the Host so the app loads it, picks the menu item and settles. It
 * then reads the sections of the shown info dialog through shown. Tags come from
 * ShadowMediaMetadataRetriever, keyed by asset, path or address. Live stream status comes from an
 * HttpServer on loopback, whose page and request count sit in statusPage and pageRequests. The
 * last test calls UrlInfoTask.parse7Html directly.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info entry of a track's context menu, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest
{
    /**
     * The host's activity keeps dialogs by id in its own map: it never dismisses a removed one and
     * does not save them with the activity's state. This gives the activity Android's own managed
     * dialogs back.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity
    {
        @ForType(Activity.class)
        interface Android
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        /**
         * Sends the call to Activity's own showDialog. onCreateDialog and onPrepareDialog then run
         * as on a device, and the dialog is kept with the activity's managed dialogs.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // A plain call here would come back into this shadow and recurse; the @Direct
            // reflector avoids that.
            return reflector(Android.class, this.realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            // Android's removeDialog dismisses the managed dialog and drops it, so a later
            // showDialog with the same id creates it anew.
            reflector(Android.class, this.realActivity).removeDialog(id);
        }
    }

    /**
     * Stays null in tests that never call serve, which is why stopServer checks it.
     */
    private HttpServer server;

    /**
     * The status page the test server sends, or null for a failing server.
     */
    private volatile String statusPage;

    /**
     * Counts hits on the status page. It is volatile because the handler runs on the server's
     * thread, not the test's.
     */
    private volatile int pageRequests;

    @After
    public void stopServer()
    {
        if (this.server != null)
        {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            this.server.stop(0);
        }
    }

    /**
     * Serves the status page from the loopback address and returns the server's address.
     */
    private String serve() throws IOException
    {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The live stream tests expect the app to fetch /7.html on the stream's own server.
        // failedStatusFetchIsNotRepeated relies on that to count exactly one request.
        this.server.createContext("/7.html", exchange ->
        {
            this.pageRequests++;
            byte[] body = this.statusPage != null ? this.statusPage.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // With no page, the server answers 404. A length of -1 sends no body at all, since 0
            // would switch the response to chunked encoding.
            exchange.sendResponseHeaders(this.statusPage != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        this.server.start();
        // Stream addresses are built from this, so the app reaches the same loopback port the
        // server took.
        return "http://" + this.server.getAddress().getHostString() + ":" + this.server.getAddress().getPort();
    }

    /**
     * Saves the playlist that the app loads at its start.
     */
    private static void savePlaylist(AudioItem... items) throws IOException
    {
        Playlist playlist = new Playlist();
        playlist.id = "Audio531277/playlist_0";
        for (AudioItem item : items)
        {
            playlist.items.add(item);
        }
        // The file name and id must match what the app reads at its start. Every test therefore
        // saves before it builds its Host.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio531277_playlist.json");
    }

    private static void chooseTrackInfo(Host host, int trackIndex)
    {
        // onContextItemSelected is called directly, so no menu is inflated. The item's id carries
        // the track index.
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(6);
        host.activity().onContextItemSelected(item);
    }

    /**
     * Returns the text of a section of the shown info dialog, or null when it is hidden.
     */
    private static String shown(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and must not be the progress one. A progress dialog
        // left open fails the test here.
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        TextView view = (TextView)dialog.findViewById(id);
        // Any visibility other than VISIBLE, gone or invisible, counts as a hidden section.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() throws IOException
    {
        // No playlist is saved, so track 0 is the app's own first track. Its description below
        // comes from that playlist, not from the file's tags.
        Host host = new Host();
        // The host reads no tags from a file: it is given those that ocean_waves.wav holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source;
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("ocean_waves.wav"))
        {
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ocean Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reef Recordings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Under the Sea");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        chooseTrackInfo(host, 0);
        // The progress dialog appears at once, before the background fetch runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        // The first dialog shown, the progress one, must be closed once the info dialog is up.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Ocean Waves", shown(R.id.title_text));
        assertEquals("Reef Recordings", shown(R.id.artist_text));
        assertEquals("Under the Sea", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("Waves rolling over the reef.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void webAddressTrackShowsTheTagsAtItsAddress() throws IOException
    {
        String uri = this.serve() + "/whale_song.wav";
        // The description is empty, so the description section below is expected hidden, not shown
        // blank.
        savePlaylist(new AudioItem(uri, "Whale", "", AudioItem.Source.URL));
        Host host = new Host();
        // Tags are keyed by the address string itself, so the server needs no context for this
        // path.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Whale Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reef Recordings");
        chooseTrackInfo(host, 0);
        host.settle();
        assertEquals("Whale Song", shown(R.id.title_text));
        assertEquals("Reef Recordings", shown(R.id.artist_text));
        // Album and year were never added for this address, so their sections stay hidden.
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException
    {
        String uri = this.serve() + "/stream";
        // Fields in order: current listeners 12, status 1, peak 20, max 100, total 15, bitrate
        // 128, then the text. Status 1 reads as online, and the listeners line shows current of
        // total, 12 of 15.
        this.statusPage = "<html><body>12,1,20,100,15,128,Deep Blue</body></html>";
        savePlaylist(new AudioItem(uri, "Sea FM", "Live from the reef", AudioItem.Source.LIVE));
        Host host = new Host();
        chooseTrackInfo(host, 0);
        host.settle();
        // The item's title, a blank line, then the text that follows the sixth comma.
        assertEquals("Sea FM\n\nDeep Blue", shown(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 of 15\nPeak listeners: 20\nMax listeners: 100\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Live from the reef", shown(R.id.description_text));
    }

    @Test
    public void failedStatusFetchIsNotRepeated() throws IOException
    {
        String uri = this.serve() + "/stream";
        // statusPage stays null, so every status fetch gets a 404 with no body.
        savePlaylist(new AudioItem(uri, "Sea FM", "Live from the reef", AudioItem.Source.LIVE));
        Host host = new Host();
        for (int i = 0; i < 2; i++)
        {
            chooseTrackInfo(host, 0);
            host.settle();
            assertEquals("Sea FM", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("Live from the reef", shown(R.id.description_text));
            // Dismissing makes the second pass read a new dialog, not the first one still open.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Two choices but one request: the failed address is kept in lastBadHtml and not fetched
        // again.
        assertEquals(1, this.pageRequests);
        assertEquals(uri, host.activity().lastBadHtml);
    }

    @Test
    public void unopenableAssetShowsAnErrorNamingTheTrack() throws IOException
    {
        // The title is empty, so the error must name the asset path instead.
        savePlaylist(new AudioItem("missing.wav", "", "Lost at sea", AudioItem.Source.ASSET));
        Host host = new Host();
        chooseTrackInfo(host, 0);
        host.settle();
        // Only the progress dialog was ever shown, and it is closed. The failure reaches the user
        // as a toast.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(host.activity().getString(R.string.error_track_info, "missing.wav"), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void progressWithoutPendingTrackSaysThereIsNoTrackInfo()
    {
        Host host = new Host();
        // As when the progress dialog is brought back after its fetch has ended.
        host.activity().showDialog(Audio531277.DIALOG_GETTING_TRACK_INFO);
        host.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(host.activity().getString(R.string.no_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch()
    {
        Host host = new Host();
        // The fetch is held back as if it were still running on its thread.
        List<Runnable> running = new ArrayList<>();
        // Background work is queued in the list instead of run, so the fetch is still pending when
        // the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        chooseTrackInfo(host, 1);
        host.settle();
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // The held fetch ends only after the cancel. Its result must then not open an info dialog,
        // which the count of one checks.
        running.forEach(Runnable::run);
        host.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationKeepsTheShownInfoAndItsScroll() throws IOException
    {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/whale_song.wav";
        // Forty lines give the description enough height to scroll.
        savePlaylist(new AudioItem(path, "Whale", "A humpback calling\n".repeat(40), AudioItem.Source.FILE));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Whale Song");
        Host host = new Host();
        chooseTrackInfo(host, 0);
        host.settle();
        ScrollView scroll = (ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 60);
        // The new qualifier makes recreate a real configuration change. The activity is rebuilt
        // from its saved state, managed dialogs included.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.recreate();
        host.settle();
        assertEquals("Whale Song", shown(R.id.title_text));
        assertEquals("A humpback calling\n".repeat(40), shown(R.id.description_text));
        // The scroll offset of 60 must survive as well as the texts.
        assertEquals(60, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParsing()
    {
        // The text holds a comma. Everything after the sixth comma is kept whole, giving "Tides,
        // Part 2".
        TrackInfo info = UrlInfoTask.parse7Html("<html><body>3,0,9,50,7,64,Tides, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.totalListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Tides, Part 2", info.getInfoText());
        // Six fields with no text give null.
        assertNull(UrlInfoTask.parse7Html("<html><body>3,1,9,50,7,64</body></html>"));
        // A status that is not a number also gives null.
        assertNull(UrlInfoTask.parse7Html("<html><body>3,up,9,50,7,64,Tides</body></html>"));
    }
}
