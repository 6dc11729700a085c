/*
 * Runs the app's download cache end to end under Robolectric. A local HTTP server hands out
 * fixed-size tracks, the screen's track menu starts downloads, deletes and cancels, and Host
 * delivers the intents those choices start to the real services. A receiver reduces every download
 * and cache broadcast to a short word in heard, and the server logs each request with its Accept
 * header. Each test can then check what went over the wire, what was announced, and what ended up
 * on disk and in the cache map. The stalled and resume latches hold one track's response
 * half-sent, so a cancel can arrive mid-download.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/**
 * The download cache's jobs, from the screen's track menu and the cache service's intents, with
 * the tracks served from this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private static final String P = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.";
  private static final String[] PATHS = {"/sea.wav", "/page.html", "/stall.wav"};
  /**
   * Body of every served track. The server declares all 20000 bytes as Content-Length, so a
   * finished download's progress ends at 20000/20000.
   */
  private final byte[] sound = new byte[20000];
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Opened once any response has flushed its first 1000 bytes. The cancel test waits on it to know
   * the stalled download is under way.
   */
  private final CountDownLatch stalled = new CountDownLatch(1);
  /**
   * Released by the cancel test, and by stop() so that a handler still waiting does not sit out
   * its full 60 seconds.
   */
  private final CountDownLatch resume = new CountDownLatch(1);
  /**
   * Filled from the server's pool threads, one "path Accept" entry per request.
   */
  private final List<String> requests = new ArrayList<>();
  /**
   * Broadcasts in the order heard, each cut to its last action word plus the details the receiver
   * adds.
   */
  private final List<String> heard = new ArrayList<>();
  private HttpServer server;
  private Host host;
  private AudioCacheService cache;

  @Before
  public void serve() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port on the loopback address; uri() reads it back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Without an executor the server runs handlers on its own single thread; a pool lets other
    // requests be answered while the stalled one waits.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
      // Only a path ending in .html is served as text/html, which is what /page.html is refused
      // for.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
      exchange.sendResponseHeaders(200, sound.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Every response sends and flushes its first 1000 bytes, so the client is already reading
        // before any stall.
        out.write(sound, 0, 1000);
        out.flush();
        stalled.countDown();
        // Other paths get the remaining 19000 bytes at once. The stalled path waits for resume;
        // once resumed, its response closes after only 1000 of the declared 20000 bytes, and only
        // a 60-second timeout sends the rest.
        if (!path.equals(PATHS[2]) || !resume.await(60, TimeUnit.SECONDS)) {
          out.write(sound, 1000, sound.length - 1000);
        }
      } catch (InterruptedException e) {
        // HttpHandler.handle may only throw IOException, so the interruption is wrapped in one.
        throw new IOException(e);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    // Frees a stalled handler before the server stops.
    resume.countDown();
    server.stop(0);
    // The broadcast manager outlives the test: its receivers go with the screen and the service.
    host.controller.pause().stop().destroy();
    cache.onDestroy();
    // Clears the map a test registered under this name, so it does not carry over to the next
    // test.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  private String uri(int track) {
    // Built from the server's bound address and chosen port, so it only resolves while the server
    // runs; track 2 ends in /stall.wav.
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATHS[track];
  }

  /**
   * Starts the screen on its asset tracks, or on a saved playlist of the served ones, and hears
   * the downloader's answers and the cache service's DELETED and ERROR.
   */
  private void start(boolean served) throws IOException {
    if (served) {
      Playlist playlist = new Playlist();
      for (int i = 0; i < PATHS.length; i++) {
        // Each served path becomes a URL item titled by its path, so rows 0 to 2 are the three
        // served tracks.
        playlist.items.add(new AudioItem(uri(i), PATHS[i], "", AudioItem.Source.URL));
      }
      new Playlist.PlaylistLoader(playlist).save(app, "Audio531277_playlist.json");
    }
    host = new Host();
    // The same instance Host delivers cache intents to, so the test reads the state the app
    // changes.
    cache = host.service(AudioCacheService.class);
    IntentFilter filter = new IntentFilter();
    // A filter with a category matches both intents that carry the default category and intents
    // that carry none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
        "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR"}) {
      filter.addAction(P + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The greedy .* strips everything up to the last dot, so P +
        // "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
        String name = intent.getAction().replaceAll(".*\\.", "");
        if (name.equals("PROGRESS")) {
          // Reads the download notification as it stands when the broadcast arrives, so the last
          // one gives "PROGRESS 20000/20000".
          Bundle shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
              .getNotification(R.id.audio_download_notification).extras;
          name += " " + shown.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.getInt(Notification.EXTRA_PROGRESS_MAX);
        } else if (name.equals("ERROR")) {
          // a delete's message, or a download's under FILE
          name = intent.getStringExtra(P + "extra.ERROR_MESSAGE") + intent.getStringExtra(P + "extra.FILE");
        }
        heard.add(name);
      }
    }, filter);
  }

  private void choose(int group, int track) {
    // findGroupIndex gives the index of the group's first item, or -1 if the menu lacks the group,
    // so choose always takes a group's first entry.
    ContextMenuBuilder menu = host.contextMenu(track);
    host.activity().onContextItemSelected(menu.getItem(menu.findGroupIndex(group)));
    // Only the main looper runs here. Services the choice started stay queued until a test calls
    // settle or takes them itself, as the cancel test does.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private File file(int track) {
    // The path the cache assigns to the track's URL, whether or not a file is there yet.
    return new File(cache.getCachedFilePath(uri(track)));
  }

  @Test
  public void downloadKeepsTheTrackAndSavesTheCacheButRefusesAPage() throws IOException {
    start(true);
    choose(12, 0);
    host.settle();
    CacheItem item = cache.getCacheItem(uri(0));
    assertTrue(item.pinned && item.state == CacheItem.CacheItemState.DOWNLOADED);
    assertArrayEquals(sound, Files.readAllBytes(file(0).toPath()));
    assertEquals("DOWNLOADING", heard.get(0));
    // Progress broadcasts can repeat, so only the first broadcast and the last two are pinned
    // down.
    assertEquals(Arrays.asList("PROGRESS 20000/20000", "DOWNLOADED"), heard.subList(heard.size() - 2, heard.size()));
    // Loading the cache file afresh shows the download was saved, not just held in memory.
    assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(uri(0)));
    // After the download, neither group 11 nor group 12 remains in track 0's menu.
    assertEquals(Arrays.asList(-1, -1), Arrays.asList(host.contextMenu(0).findGroupIndex(11), host.contextMenu(0).findGroupIndex(12)));
    heard.clear();
    choose(12, 1);
    host.settle();
    assertEquals(CacheItem.CacheItemState.ERROR, cache.getCacheItem(uri(1)).state);
    assertFalse(file(1).exists());
    assertEquals(Arrays.asList(PATHS[0] + " audio/*", PATHS[1] + " audio/*"), requests);
    // A null ERROR_MESSAGE concatenates as "null", ahead of the text under FILE.
    assertEquals(Arrays.asList("nullUnacceptable type text/html " + uri(1)), heard);
  }

  @Test
  public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws IOException {
    start(true);
    List<DataSource> played = new ArrayList<>();
    // Set after start(), so it replaces Host's provider and records each data source the player
    // opens.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(500, 0);
    });
    choose(11, 0);
    Intent play;
    // Delivers each earlier start until the PLAY intent comes up; that one is checked before it is
    // delivered.
    while (!(P + "audio.action.PLAY").equals((play = shadowOf(app).getNextStartedService()).getAction())) {
      host.deliver(play);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
    assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    host.deliver(play);
    host.settle();
    AudioService player = host.service(AudioService.class);
    assertTrue(player.isPlaying() && !player.isStreaming());
    // The last source the player opened is the cached file's path, not the URL.
    assertEquals(DataSource.toDataSource(file(0).getAbsolutePath()), played.get(played.size() - 1));
  }

  @Test
  public void cancelStopsTheRunningDownloadAndDropsThePartialFile() throws Exception {
    start(true);
    choose(12, 2);
    // choose only queued the download; taking it here lets the worker thread deliver it.
    Intent download = shadowOf(app).getNextStartedService();
    // Created now and kept in Host's map, so the worker's delivery and the cancel below reach this
    // same instance.
    FileDownloader downloader = host.service(FileDownloader.class);
    // The download blocks on the stalled response, so it must run off the test thread.
    Thread worker = new Thread(() -> host.deliver(download));
    worker.start();
    assertTrue(stalled.await(10, TimeUnit.SECONDS));
    // Up to 500 rounds of 10 ms. The DOWNLOADING broadcast only reaches heard as the main looper
    // is idled here.
    for (int i = 0; i < 500 && !heard.contains("DOWNLOADING"); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    choose(13, 2);
    // Android hands a CANCEL to onStartCommand on the main thread while the worker downloads.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    // The stalled response now closes short, ending the worker's read.
    resume.countDown();
    // Bounded at 10000 ms, so a hung download fails the test instead of blocking it.
    worker.join(10000);
    assertFalse(worker.isAlive());
    host.settle();
    assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getCacheItem(uri(2)).state);
    // Neither the finished file name nor the partial ".part" file is left.
    assertFalse(file(2).exists() || new File(file(2) + ".part").exists());
  }

  @Test
  public void deleteRemovesTheFileOrSaysWhyNot() throws IOException {
    start(true);
    choose(12, 0);
    host.settle();
    File file = file(0);
    // The download is moved aside and restored later, so the second delete finds the real file.
    File kept = new File(file + ".kept");
    // a folder that is not empty cannot be deleted
    assertTrue(file.renameTo(kept) && new File(file, "in").mkdirs());
    heard.clear();
    choose(19, 0);
    host.settle();
    // The failed delete broadcasts the localized message with the path, and the track stays
    // cached.
    assertEquals(Arrays.asList(app.getString(R.string.unable_to_delete_file, file.getPath()) + uri(0)), heard);
    assertTrue(cache.isCached(uri(0)));
    // Removes the folder and puts the download back.
    assertTrue(new File(file, "in").delete() && file.delete() && kept.renameTo(file));
    heard.clear();
    choose(19, 0);
    host.settle();
    assertEquals(Arrays.asList("DELETED"), heard);
    CacheItem item = cache.getCacheItem(uri(0));
    // A successful delete unpins the item and returns it to READY.
    assertFalse(file.exists() || item.pinned);
    assertEquals(CacheItem.CacheItemState.READY, item.state);
  }

  @Test
  public void withoutNetworkNothingIsDownloadedNorDeleted() throws IOException {
    start(true);
    choose(12, 0);
    host.settle();
    // A null active network is how the shadow reports no connection.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    choose(12, 1);
    host.settle();
    // no download runs, so no download notification stays up
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification));
    // Track 1 gets no cache entry, and the delete of track 0's file returns false.
    assertFalse(cache.hasItem(uri(1)) || cache.deleteCachedFile(uri(0)));
    host.settle();
    // The single request is track 0's, made before the network went away.
    assertEquals(1, requests.size());
    assertTrue(file(0).exists());
  }

  @Test
  public void bindingMergesTheScreensCacheAndTheCacheIsSavedAndLoaded() throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setCached("a", true);
    // Saved under the screen's cache name, so the bind has something to merge.
    map.save(app, "Audio531277_cache.dat");
    map = new AudioCacheMap(10, null);
    map.setState("b", CacheItem.CacheItemState.QUEUED);
    // The service's own cache file, holding a different entry.
    map.save(app, "audio_cache.dat");
    start(false);
    // After binding, the service holds both maps' entries and the screen's file is gone.
    assertTrue(cache.isCached("a") && cache.hasItem("b"));
    assertFalse(app.getFileStreamPath("Audio531277_cache.dat").exists());
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.ONLY_IF_CHANGED", true);
    // The first save writes the merged cache, "a" included, to the service's file.
    host.deliver(save);
    host.settle();
    assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached("a"));
    // nothing changed since
    host.deliver(save);
    assertNull(shadowOf(app).getNextStartedService());
    // map still holds "b", so the file now holds "b" and "c" but not "a".
    map.setCached("c", true);
    map.save(app, "audio_cache.dat");
    host.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
    host.settle();
    // The load adds "c" and keeps "a", which the file no longer has, so a load merges into the
    // cache rather than replacing it.
    assertTrue(cache.isCached("c") && cache.isCached("a"));
  }

  @Test
  public void aDownloadForAFormerCacheFileIsStoredInThatFile() throws IOException {
    start(true);
    choose(12, 0);
    // The cache is switched while the download is still queued, before settle delivers it.
    cache.switchCurrentCache("old.dat", false);
    host.settle();
    assertFalse(cache.hasItem(uri(0)));
    AudioCacheMap stored = AudioCacheMap.load(app, "audio_cache.dat");
    // The finished download was stored in the cache that was current when it was queued.
    assertTrue(stored.isCached(uri(0)) && stored.getItemState(uri(0)) == CacheItem.CacheItemState.DOWNLOADED);
  }

  @Test
  public void syncUnpinsTracksWhoseFilesAreGoneAndMarksThePlayingOneAndRewindResetsThePosition() throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    // Both tracks are pinned with a stored file name and a position of 5000, but only whale_song's
    // file is created below.
    for (String track : new String[] {"ocean_waves.wav", "whale_song.wav"}) {
      map.setCached(track, true);
      map.setFileName(track, "cached_" + track);
      map.setPosition(track, 5000);
    }
    File kept = new File(map.getDirectory(), "cached_whale_song.wav");
    assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
    // Registered under the service's cache name; stop() clears it.
    AudioCacheService.registerCache("audio_cache.dat", map);
    start(false);
    // the sync runs as the cache service connects: back on the screen, the playlist is there and
    // the first track plays
    host.controller.pause().stop().restart().start().resume();
    host.settle();
    // ocean_waves has no file, so it is unpinned; whale_song's file exists, so it stays pinned.
    assertFalse(cache.isCached("ocean_waves.wav"));
    assertTrue(cache.isCached("whale_song.wav"));
    assertEquals(CacheItem.CacheItemState.PLAYING, cache.getCacheItem("ocean_waves.wav").state);
    // an asset row has no download entries
    assertEquals(-1, host.contextMenu(1).findGroupIndex(12));
    choose(18, 1);
    // The choice resets only the chosen track's position; the other track keeps 5000.
    assertEquals(0, cache.getCacheItem("whale_song.wav").position);
    assertEquals(5000, cache.getCacheItem("ocean_waves.wav").position);
  }
}
