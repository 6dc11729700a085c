package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs, run from the screen's track menu and the cache service's intents,
 * with the tracks served from this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.";

    private static final String[] PATHS = {"/sea.wav", "/page.html", "/stall.wav"};

    private final byte[] sound = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();

    private final CountDownLatch stalled = new CountDownLatch(1);

    private final CountDownLatch resume = new CountDownLatch(1);

    private final List<String> requests = new ArrayList<>();

    private final List<String> heard = new ArrayList<>();

    private HttpServer server;

    private Host host;

    private AudioCacheService cache;

    @Before
    public void serve() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(this.sound, (byte)7);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            this.requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, this.sound.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(this.sound, 0, 1000);
                out.flush();
                if (path.equals(PATHS[2]))
                {
                    this.stalled.countDown();
                    this.resume.await(60, TimeUnit.SECONDS);
                }
                out.write(this.sound, 1000, this.sound.length - 1000);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        });
        this.server.start();
    }

    @After
    public void stop()
    {
        this.resume.countDown();
        this.server.stop(0);
        for (String file : new String[] {"audio_cache.dat", "Audio531277_cache.dat", "old.dat"})
        {
            AudioCacheService.registerCache(file, null);
        }
    }

    private String uri(int track)
    {
        return "http://" + this.server.getAddress().getAddress().getHostAddress() + ":" + this.server.getAddress().getPort() + PATHS[track];
    }

    /**
     * Starts the screen on the asset playlist, or on a saved playlist of the served tracks, and
     * listens to the downloader's answers and the cache service's DELETED and ERROR.
     */
    private void start(boolean served) throws IOException
    {
        if (served)
        {
            Playlist playlist = new Playlist();
            playlist.id = "Audio531277/playlist_0";
            for (int i = 0; i < PATHS.length; i++)
            {
                playlist.items.add(new AudioItem(this.uri(i), PATHS[i], "", AudioItem.Source.URL));
            }
            new Playlist.PlaylistLoader(playlist).save(this.app, "Audio531277_playlist.json");
        }
        this.host = new Host();
        this.cache = this.host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR"})
        {
            filter.addAction(PREFIX + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS"))
                {
                    Notification shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    name += " " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                if (name.equals("ERROR"))
                {
                    // The message of a delete, or the one of a download under FILE.
                    String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                    name = message != null ? message : intent.getStringExtra(PREFIX + "extra.FILE");
                }
                heard.add(name);
            }
        }, filter);
    }

    private void choose(int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        this.host.activity().onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(int track)
    {
        return new File(this.cache.getCachedFilePath(this.uri(track)));
    }

    @Test
    public void downloadFromTheMenuKeepsTheTrackAndSavesTheCache() throws IOException
    {
        this.start(true);
        this.choose(12, 0);
        this.host.settle();
        CacheItem item = this.cache.getCacheItem(this.uri(0));
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertArrayEquals(this.sound, Files.readAllBytes(this.file(0).toPath()));
        assertEquals("DOWNLOADING", this.heard.get(0));
        assertEquals(Arrays.asList("PROGRESS 20000/20000", "DOWNLOADED"), this.heard.subList(this.heard.size() - 2, this.heard.size()));
        assertTrue(AudioCacheMap.load(this.app, "audio_cache.dat").isCached(this.uri(0)));
        this.heard.clear();
        this.choose(12, 1);
        this.host.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, this.cache.getCacheItem(this.uri(1)).state);
        assertFalse(this.file(1).exists());
        assertEquals(Arrays.asList(PATHS[0] + " audio/*", PATHS[1] + " audio/*"), this.requests);
        assertTrue(this.heard.get(0).startsWith("Unacceptable type text/html"));
    }
}
