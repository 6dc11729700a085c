package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.os.Bundle;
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
import java.util.*;
import java.util.concurrent.*;

/**
 * The download cache's jobs, from the screen's track menu and the cache service's intents, with
 * the tracks served from this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String P = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.";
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
                this.stalled.countDown();
                if (path.equals(PATHS[2]) && this.resume.await(60, TimeUnit.SECONDS))
                {
                    return;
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
        // The broadcast manager outlives the test: its receivers go with the screen and the service.
        this.host.controller.pause().stop().destroy();
        this.cache.onDestroy();
        for (String file : new String[] {"audio_cache.dat", "Audio531277_cache.dat"})
        {
            AudioCacheService.registerCache(file, null);
        }
    }

    private String uri(int track)
    {
        return "http://" + this.server.getAddress().getAddress().getHostAddress() + ":" + this.server.getAddress().getPort() + PATHS[track];
    }

    /**
     * Starts the screen on its asset tracks, or on a saved playlist of the served ones, and hears
     * the downloader's answers and the cache service's DELETED and ERROR.
     */
    private void start(boolean served) throws IOException
    {
        if (served)
        {
            Playlist playlist = new Playlist();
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
            filter.addAction(P + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String name = intent.getAction().replaceAll(".*\\.", "");
                if (name.equals("PROGRESS"))
                {
                    Bundle shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification).extras;
                    name += " " + shown.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                else if (name.equals("ERROR"))
                {
                    // a delete's message, or a download's under FILE
                    name = intent.getStringExtra(P + "extra.ERROR_MESSAGE") + intent.getStringExtra(P + "extra.FILE");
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
    public void downloadKeepsTheTrackAndSavesTheCacheButRefusesAPage() throws IOException
    {
        this.start(true);
        this.choose(12, 0);
        this.host.settle();
        CacheItem item = this.cache.getCacheItem(this.uri(0));
        assertTrue(item.pinned && item.state == CacheItem.CacheItemState.DOWNLOADED);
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
        assertEquals(Arrays.asList("nullUnacceptable type text/html " + this.uri(1)), this.heard);
    }

    @Test
    public void downloadAndPlayHandsTheTrackToThePlaybackService() throws IOException
    {
        this.start(true);
        this.choose(11, 0);
        Intent play;
        while (!(P + "audio.action.PLAY").equals((play = shadowOf(this.app).getNextStartedService()).getAction()))
        {
            this.host.deliver(play);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(this.file(0).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() throws Exception
    {
        this.start(true);
        this.choose(12, 2);
        Intent download = shadowOf(this.app).getNextStartedService();
        FileDownloader downloader = this.host.service(FileDownloader.class);
        Thread worker = new Thread(() -> this.host.deliver(download));
        worker.start();
        assertTrue(this.stalled.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && !this.heard.contains("DOWNLOADING"); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        this.choose(13, 2);
        // Android hands a CANCEL to onStartCommand on the main thread while the worker downloads.
        downloader.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 1);
        worker.join(10000);
        assertFalse(worker.isAlive());
        this.host.settle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, this.cache.getCacheItem(this.uri(2)).state);
        assertFalse(this.file(2).exists() || new File(this.file(2) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws IOException
    {
        this.start(true);
        this.choose(12, 0);
        this.host.settle();
        File file = this.file(0);
        File kept = new File(file + ".kept");
        // a folder that is not empty cannot be deleted
        assertTrue(file.renameTo(kept) && new File(file, "in").mkdirs());
        this.heard.clear();
        this.choose(19, 0);
        this.host.settle();
        assertEquals(Arrays.asList(this.app.getString(R.string.unable_to_delete_file, file.getPath()) + this.uri(0)), this.heard);
        assertTrue(this.cache.isCached(this.uri(0)));
        assertTrue(new File(file, "in").delete() && file.delete() && kept.renameTo(file));
        this.heard.clear();
        this.choose(19, 0);
        this.host.settle();
        assertEquals(Arrays.asList("DELETED"), this.heard);
        CacheItem item = this.cache.getCacheItem(this.uri(0));
        assertFalse(file.exists() || item.pinned);
        assertEquals(CacheItem.CacheItemState.READY, item.state);
    }

    @Test
    public void withoutNetworkNothingIsDownloadedNorDeleted() throws IOException
    {
        this.start(true);
        this.choose(12, 0);
        this.host.settle();
        shadowOf((ConnectivityManager)this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        this.choose(12, 1);
        this.host.settle();
        assertFalse(this.cache.hasItem(this.uri(1)) || this.cache.deleteCachedFile(this.uri(0)));
        this.host.settle();
        assertEquals(1, this.requests.size());
        assertTrue(this.file(0).exists());
    }

    @Test
    public void bindingMergesTheScreensCacheAndTheCacheIsSavedAndLoaded() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("a", true);
        map.save(this.app, "Audio531277_cache.dat");
        map = new AudioCacheMap(10, null);
        map.setState("b", CacheItem.CacheItemState.QUEUED);
        map.save(this.app, "audio_cache.dat");
        this.start(false);
        assertTrue(this.cache.isCached("a") && this.cache.hasItem("b"));
        assertFalse(this.app.getFileStreamPath("Audio531277_cache.dat").exists());
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, this.app, AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        this.host.deliver(save);
        this.host.settle();
        assertTrue(AudioCacheMap.load(this.app, "audio_cache.dat").isCached("a"));
        // nothing changed since
        this.host.deliver(save);
        assertNull(shadowOf(this.app).getNextStartedService());
        map.setCached("c", true);
        map.save(this.app, "audio_cache.dat");
        this.host.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, this.app, AudioCacheService.class));
        this.host.settle();
        assertTrue(this.cache.isCached("c") && this.cache.isCached("a"));
    }

    @Test
    public void aDownloadForAFormerCacheFileIsStoredInThatFile() throws IOException
    {
        this.start(true);
        this.choose(12, 0);
        this.cache.switchCurrentCache("old.dat", false);
        this.host.settle();
        assertFalse(this.cache.hasItem(this.uri(0)));
        AudioCacheMap stored = AudioCacheMap.load(this.app, "audio_cache.dat");
        assertTrue(stored.isCached(this.uri(0)) && stored.getItemState(this.uri(0)) == CacheItem.CacheItemState.DOWNLOADED);
    }

    @Test
    public void syncUnpinsTracksWhoseFilesAreGoneAndRewindResetsThePosition() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String track : new String[] {"ocean_waves.wav", "whale_song.wav"})
        {
            map.setCached(track, true);
            map.setFileName(track, track);
            map.setPosition(track, 5000);
        }
        File kept = new File(map.getDirectory(), "whale_song.wav");
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        AudioCacheService.registerCache("audio_cache.dat", map);
        this.start(false);
        assertFalse(this.cache.isCached("ocean_waves.wav"));
        assertTrue(this.cache.isCached("whale_song.wav"));
        this.choose(18, 0);
        assertEquals(0, this.cache.getCacheItem("ocean_waves.wav").position);
        assertEquals(5000, this.cache.getCacheItem("whale_song.wav").position);
    }
}
