/*
 * Runs an Android service that keeps the live audio cache map for one named cache file and hands
 * the slow work to helper services: a saver, a loader, a file downloader and an updater for other
 * files' maps. Requests arrive as start-command actions or as direct calls on the bound
 * CacheServiceApi methods. Helper results come back as local broadcasts to four inner receivers,
 * which update the map, the set of pending download uris and the foreground count, then
 * rebroadcast AudioCache events. savingFile and loadingFile keep one save and one load per name in
 * flight, and lastChangeTime compared with lastSaveTime decides whether a save is needed. A static
 * registry maps cache file names to maps, so maps can be found again by name.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheServiceApi methods forward to the live map and return a neutral value (false, an empty
 * string or CacheItem.empty()) when the map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Wall-clock millisecond stamps compared by hasRecentChanges: a save is due only when the last
   * change is newer than the last confirmed save. Both start at 0, so nothing counts as changed
   * before the first change.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Download keys that this service has queued or seen start. The field is set to null instead of
   * holding an empty set, so every reader checks for null first; isPendingDownload does this.
   */
  private Set<String> pendingUris;

  /**
   * Set in onCreate. It carries the helper services' results to the receivers below and also sends
   * this service's own AudioCache broadcasts.
   */
  LocalBroadcastManager broadcaster;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the cache file whose save is in flight, or empty. A second save of the same name is
   * refused, and the saver receiver ignores results for any other name.
   */
  private String savingFile;
  /**
   * Name of the cache file whose load is in flight, or empty. loadCache refuses a repeat of this
   * name, and the loader's cancel and error results only count when they match it.
   */
  private String loadingFile;
  /**
   * Name of the file the live map belongs to. It is empty until switchCurrentCache sets it. It
   * fills in a missing FILENAME extra and is stamped on each download as that download's cache
   * file.
   */
  String currentFile = "";
  /**
   * A load held back until the current save ends: after any saver result for savingFile, a
   * non-empty value is loaded and cleared.
   */
  private String pendingFile = "";
  private int activeCount;

  /**
   * When non-null, statusForwarder calls it after sending its broadcast.
   */
  private CacheServiceApi.StatusListener externalListener;

  /**
   * Given to every map this service adopts, so the map's deletions become DELETED broadcasts. A
   * failed deletion becomes an ERROR broadcast carrying the localized unable-to-delete text with
   * the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
          if (success) {
            broadcastDeleted(fromUri, path);
          } else {
            String message = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(fromUri, message);
          }
        }
      };

  /**
   * Field initializers run in declaration order, so deleteListener is already set here.
   * statusForwarder is declared further down and is still null, which is why onCreate attaches it.
   * onDestroy sets this field to null, and each accessor checks for that.
   */
  AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  /**
   * Process-wide map from cache file name to its map, created on first use by registerCache.
   * startSaving registers a map before it starts the saver, and the loader paths read maps back
   * through getCache.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Size given to every AudioCacheMap created in this class.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder that wraps this instance.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcaster has to exist before the receivers are registered below and before
    // statusForwarder can send anything.
    broadcaster = LocalBroadcastManager.getInstance(this);
    // downloadFile and deleteCachedFile ask NetworkChecker.isAvailable before they start work.
    NetworkChecker.setContext(this);

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. The id "audio_cache" must match the channel id
    // in getNotificationBuilder, or the progress notification has no channel on those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel =
          new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, and no badge, lights or vibration, so download
      // progress stays quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already built a map. This step only replaces a null map or the shared
    // EMPTY_MAP placeholder.
    if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    // Every status change in the live map now stamps lastChangeTime and is rebroadcast.
    cache.statusListener = statusForwarder;

    // Each receiver is registered only while its field is null, and onDestroy unregisters it and
    // sets the field back to null, so it is never registered twice. Each filter lists exactly the
    // actions its handler tests. The default category is added so that intents carrying it still
    // match.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // A fresh receiver starts with no save in flight, so the first startSaving is not blocked.
        // loadingFile is reset the same way below.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    // The updater reports on downloads saved into a map other than the current one;
    // FileDownloaderReceiver starts it.
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The action selects one of four requests. Any other action does nothing.
    String action = intent.getAction();
    if (action.equals("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache and
      // loadCache ignore the empty name.
      if ((file == null || file.length() == 0) && currentFile != null
          && currentFile.length() > 0) {
        file = currentFile;
      }
      // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last save.
      // For example, lastChangeTime 5000 and lastSaveTime 7000 means there is nothing to save.
      boolean checkTime =
          intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
      if (!checkTime || hasRecentChanges()) {
        saveCache(file);
      }
    } else if (action.equals("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
      if ((file == null || file.length() == 0) && currentFile != null
          && currentFile.length() > 0) {
        file = currentFile;
      }
      loadCache(file);
    } else {
      if (action.equals("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
        // DOWNLOAD passes the source uri, the overwrite and autoplay flags, and the optional
        // PendingIntent that is sent once the file arrives.
        downloadFile(intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"),
            intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false),
            (PendingIntent) intent
                .getParcelableExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
      } else if (action.equals("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
        deleteCachedFile(intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
      }
    }
    // START_NOT_STICKY: if the process is killed, the system does not restart the service to
    // redeliver these commands.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so no helper result arrives while the map is being
    // detached.
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs before cache is set to null because startSaving needs the map. savingFile was just
    // reset, so an in-flight save of the same name does not block this final one.
    saveIfPending();

    // clear listeners
    if (cache != null) {
      // The map can still be reached through cacheRegistry. Detaching the listeners stops it from
      // calling back into this destroyed service.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again later.
    return true;
  }

  /**
   * Handles loader results. A plain LOADED for the current file adopts the loaded map. A LOADED
   * with MERGE_AND_DELETE folds another file's map into the live one and deletes that file. Cancel
   * and error results only matter when they match loadingFile; a merge source that is not found is
   * only marked.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (file != null && file.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
          boolean success = false;
          if (mergeAndDelete) {
            // A file is never merged into itself, and the loaded map must already be in the
            // registry under that name, or nothing happens and nothing is broadcast.
            if (file != null && file.length() > 0 && !file.equals(currentFile)) {
              AudioCacheMap cache = AudioCacheService.getCache(file);
              if (cache != null) {
                success = true;
                // apply listeners
                cache.deleteListener = deleteListener;
                cache.statusListener = statusForwarder;
                // The live map's entries are merged into the loaded map, which then becomes the
                // live map with this service's listeners attached.
                if (cache != AudioCacheService.this.cache
                    && AudioCacheService.this.cache != null) {
                  cache.mergeFrom(AudioCacheService.this.cache);
                }
                AudioCacheService.this.cache = cache;
                // Registered under currentFile, not under the merged file's name, so a later save
                // of currentFile writes the combined map.
                registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                String path;
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The stored file is deleted in the background, and the callback ignores the
                // outcome.
                File mergedFile = getFileStreamPath(file);
                path = mergedFile.getAbsolutePath();
                // delete merged cache file using task
                if (mergedFile.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFinished(boolean success) {
                    }
                  });
                  deleteTask.execute(path);
                }
                // Marking the merged file not found and removing it from the registry means
                // isMarkedNotFound reports it from now on, and getCache no longer returns its map.
                markNotFound(AudioCacheService.this, file);
                if (file != null && file.length() > 0 && cacheRegistry != null) {
                  cacheRegistry.remove(file);
                }
              }
            }
            if (success) {
              // A successful merge counts as a change, so the next save-if-changed writes the
              // merged result.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(file);
            }
          } else {
            // A plain LOADED for a file that is no longer current is ignored, so a late result
            // cannot replace the live map.
            if (file.equals(currentFile)) {
              // Adopts the registered map for this name and merges the previous live map into it.
              // If no map is registered under the name, switchCurrentCache creates an empty one
              // instead.
              switchCurrentCache(file, true);

              if (file.equals(pendingFile)) {
                pendingFile = "";
              }

              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(file);
              loadingFile = "";
            }
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        // A cancel counts only for the load in flight, which is then cleared so the same file can
        // be loaded again.
        if (file != null && file.equals(loadingFile)) {
          broadcastCancelled(file);
          loadingFile = "";
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

        // For a merge source, a missing file is not reported as an error. markNotFound ignores a
        // null or empty name.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, file);
        } else if (file != null && file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

        // Errors while loading a merge source are dropped without a broadcast.
        if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Each result for the save in flight ends that save and then starts the load held in
   * pendingFile, if any. Results for any other name are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (file != null && file.equals(savingFile)) {
          // Stamping lastSaveTime makes hasRecentChanges false until the next change.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(file);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (file != null && file.equals(savingFile)) {
          broadcastCancelled(file);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (file != null && file.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's results. The KEY extra is the source uri that FileDownloaderReceiver put
   * there. A key still in pendingUris releases one foreground slot.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
          boolean autoplay =
              intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
          // A PendingIntent that has been cancelled throws CanceledException; that is ignored and
          // the result is still handled.
          if (autoplay) {
            PendingIntent pendingIntent = (PendingIntent) intent
                .getParcelableExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // nothing to do
              }
            }
          }
          // activeCount is clamped at 0. Reaching 0 saves a changed map and leaves the foreground
          // state; passing true also removes the progress notification.
          if (isPendingDownload(key)) {
            pendingUris.remove(key);
            if (pendingUris.isEmpty()) {
              pendingUris = null;
            }
            broadcastDownloaded(key, path);

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfPending();
              stopForeground(true);
            }
          } else {
            // Keys that are not pending are still rebroadcast as DOWNLOADED but do not change the
            // foreground count.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancel or error from the updater sends no broadcast of its own. It only releases the
        // pending key and its foreground slot.
        String key = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            pendingUris.remove(key);
            if (pendingUris.isEmpty()) {
              pendingUris = null;
            }

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfPending();
              stopForeground(true);
            }
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            pendingUris.remove(key);
            if (pendingUris.isEmpty()) {
              pendingUris = null;
            }

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfPending();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles downloader results. A result updates the live map when the download was stamped with
   * currentFile or the map already holds its uri. A DOWNLOADED stamped with another cache file is
   * also passed to the updater, so one result can take both branches.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFile = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
      // Compared with currentFile when the result arrives. If the current file changed after the
      // download started, the result counts as belonging to another map.
      boolean isCurrent = (cacheFile != null) && cacheFile.equals(currentFile);
      if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUrl = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          // pendingUris is a set, so a key already added by downloadFile is not added twice.
          boolean existing = (isCurrent || cache.hasItem(fromUrl));
          if (existing) {
            String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            cache.setState(fromUrl, CacheItem.CacheItemState.DOWNLOADING);
            addPendingDownload(fromUrl);
            broadcastDownloading(fromUrl, path);
          }
        }
      }
      if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = false;
          boolean existing = (isCurrent || cache.hasItem(fromUrl));
          if (existing) {
            String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            // The item is flagged cached and set to DOWNLOADED before any broadcast, so listeners
            // see the final state.
            cache.setCached(fromUrl, true);
            cache.setState(fromUrl, CacheItem.CacheItemState.DOWNLOADED);
            boolean autoplay =
                intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent =
                  (PendingIntent) intent.getParcelableExtra(
                      "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // nothing to do
                }
              }
            }
            // Worked out before the key is removed below, because after removal isPendingDownload
            // would return false and the foreground slot would never be released.
            pending = isCurrent || isPendingDownload(fromUrl);
            if (pendingUris != null) {
              pendingUris.remove(fromUrl);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            broadcastDownloaded(fromUrl, path);

            if (pending) {
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfPending();
                stopForeground(true);
              }
            }
          }
          // The updater gets all of the downloader's extras plus the cache file name, KEY and
          // PATH, and it reports back to AudioCacheUpdaterReceiver.
          if (!isCurrent) {
            // save to non-current cache via updater
            String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            // Without a cache file name, uri and path there is nothing to update, so no updater is
            // started.
            if (cacheFile != null && !cacheFile.isEmpty()
                && fromUrl != null && !fromUrl.isEmpty()
                && path != null && !path.isEmpty()) {
              Intent updateIntent = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                  cacheFile);
              updateIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUrl);
              updateIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUrl = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean existing = (isCurrent || cache.hasItem(fromUrl));
          if (existing) {
            long currentSize =
                intent.getLongExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
            long totalSize = intent.getLongExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
            // The notification shows the last path segment: for a path ending "/cache/a1.mp3" the
            // text is "a1.mp3". A backslash is tried only when there is no slash, and a null path
            // leaves the text empty.
            String file = "";
            String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            if (path != null) {
              file = path;
              int index = file.lastIndexOf('/');
              if (index < 0) {
                index = file.lastIndexOf('\\');
              }
              if (index >= 0) {
                file = file.substring(index + 1);
              }
            }
            // setProgress takes the maximum first and then the current value, so 300 of 1200 bytes
            // shows a bar one quarter full.
            Notification notification = getNotificationBuilder()
                .setContentText(file)
                .setProgress((int)totalSize, (int)currentSize, false)
                .build();

            // Same id as startForeground, so this updates the foreground notification in place
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = false;
          boolean existing = (isCurrent || cache.hasItem(fromUrl));
          if (existing) {
            // A cancelled download sends no broadcast here. It only marks the item and releases
            // the pending key and its foreground slot.
            cache.setState(fromUrl, CacheItem.CacheItemState.CANCELLED);
            pending = isCurrent || isPendingDownload(fromUrl);
            if (pending) {
              if (pendingUris != null) {
                pendingUris.remove(fromUrl);
                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }

              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfPending();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = false;
          boolean existing = (isCurrent || cache.hasItem(fromUrl));
          if (existing) {
            // The downloader's own message is preferred. The one-argument broadcastErrorMessage
            // sends it; a generic ERROR is sent when there is none.
            cache.setState(fromUrl, CacheItem.CacheItemState.ERROR);
            String message =
                intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              broadcastErrorMessage(message);
            } else {
              broadcastError();
            }

            pending = isCurrent || isPendingDownload(fromUrl);
            if (pending) {
              if (pendingUris != null) {
                pendingUris.remove(fromUrl);
                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }

              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfPending();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Every status change of the live map stamps lastChangeTime, so any item change makes a later
   * save-if-changed write, then goes out as STATUS_CHANGE with the file and the state.
   */
  private StatusListener statusForwarder = new StatusListener() {
    @Override
    public void onStatusChanged(String file, CacheItem.CacheItemState status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sent as the enum constant's name; a receiver gets the constant back with
      // CacheItemState.valueOf.
      intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
      intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
      broadcaster.sendBroadcast(intent);
      if (externalListener != null) {
        externalListener.onStatusChanged(file, status);
      }
    }
  };

  /**
   * Built once and reused, so later calls change only the text and progress. The channel id
   * matches the one created in onCreate, and setOnlyAlertOnce stops repeated progress updates from
   * alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true) // uncancellable
              .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * activeCount counts foreground requests, one per download that downloadFile queues.
   * It is decremented only when a result arrives for a pending key, and at zero the notification
   * is removed.
   */
  private void showForegroundNotification(Notification notification) {
    activeCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Adding a key that is already present changes nothing.
   */
  private void addPendingDownload(String uri) {
    if (pendingUris == null) {
      pendingUris = new ArraySet<>();
    }
    pendingUris.add(uri);
  }

  /**
   * Works for a null uri and a null set alike.
   */
  final boolean isPendingDownload(String uri) {
    return pendingUris != null && uri != null && pendingUris.contains(uri);
  }

  /**
   * True only when the last change is later than the last save. Both are 0 at first, so this
   * starts out false.
   */
  private boolean hasRecentChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Called when the foreground count reaches zero and from onDestroy. It always saves under
   * currentFile.
   */
  private void saveIfPending() {
    if (hasRecentChanges()) {
      saveCache(currentFile);
    }
  }

  /**
   * Saves the live map under the given name, which does not have to be currentFile.
   */
  final void saveCache(String file) {
    startSaving(file, cache);
  }

  /**
   * Reads the flag that markNotFound writes to the private preferences "AudioCacheService" under
   * "notfound_" plus the file name. The length is read without a null check, so file must not be
   * null. An empty name is never marked.
   */
  static boolean isMarkedNotFound(Context context, String file) {
    boolean marked = false;
    if (file.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);
      if (prefs != null) {
        String item = "notfound_" + file;
        marked = prefs.getBoolean(item, false);
      }
    }
    return marked;
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so
   * isMarkedNotFound sees the mark straight away.
   */
  private static void markNotFound(Context context, String file) {
    if (file != null && file.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String item = "notfound_" + file;
          editor.putBoolean(item, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the name first, so getCache(file) returns it while the save runs. A
   * different name replaces savingFile, and results for the earlier name are then ignored.
   */
  private void startSaving(String file, AudioCacheMap cache) {
    if (file != null && file.length() > 0 && cache != null &&
        !file.equals(savingFile)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(file, cache);
      saveIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
      // Set before the saver starts, so a second request for the same name is dropped until a
      // saver result clears it.
      savingFile = file;
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * A load for the name already in loadingFile is refused. Starting a load for the name in
   * pendingFile also clears pendingFile.
   */
  final void loadCache(String file) {
    if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
      loadingFile = file;
      startService(loadIntent);
      if (file.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * A missing map counts as not cached.
   */
  public final boolean isCached(String key) {
    boolean cached = false;
    if (cache != null) {
      cached = cache.isCached(key);
    }
    return cached;
  }

  /**
   * Returns true when the uri is already pending, is answered from the cache, or a download was
   * started. It returns false for a null or empty uri, a missing map, or no network.
   */
  public final boolean downloadFile(String fromUri, boolean overwrite,
                                    boolean autoplay, PendingIntent autoplayPendingIntent) {
    boolean started = false;

    // A uri that is already pending is not queued again, and the caller is told the download is
    // under way.
    if (isPendingDownload(fromUri)) {
      return true;
    }

    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // Without overwrite, a cached entry whose file still exists is set READY and reported
      // ALREADY_IN_CACHE. If the file is gone, the code falls through to a fresh download.
      if (!overwrite && cache.isCached(fromUri)) {
        String path = cache.getFilePath(fromUri);
        File file = new File(path);
        if (file.exists()) {
          cache.setState(fromUri, CacheItem.CacheItemState.READY);
          broadcastAlreadyInCache(fromUri, path);
          started = true;
        }
      }

      // Each queued download adds one to activeCount through showForegroundNotification, and each
      // download result for a pending key takes one away.
      if (!started && NetworkChecker.isAvailable()) {
        // notification
        {
          Notification notification = getNotificationBuilder()
              .setContentText("")
              .build();

          // foreground while the download is queued or runs: its result lowers the count again
          showForegroundNotification(notification);
        }

        // QUEUED is set before the downloader starts, so DOWNLOADING and the later states always
        // follow it.
        cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
        String cacheDir = cache.getDirectory();
        File cacheDirFile = new File(cacheDir);
        // mkdirs also returns false when the directory already exists, so its result is not used.
        cacheDirFile.mkdirs();
        String file = cache.createFileName(fromUri);
        cache.setFileName(fromUri, file);
        String path = cache.getFilePath(fromUri);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // Stamped with currentFile so that FileDownloaderReceiver can tell, when the result
        // arrives, whether the download still belongs to the live map.
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
            currentFile);
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
          downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
              autoplayPendingIntent);
        }
        downloadIntent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra(
            "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);

        // Marking the uri pending makes a repeated request return early at the top.
        addPendingDownload(fromUri);
        started = true;
      }
    }

    return started;
  }

  /**
   * These setters forward to the live map and do nothing once it is null.
   */
  public final void setItemSize(String key, int size) {
    if (cache != null) {
      cache.setSize(key, size);
    }
  }

  public final void setItemSizeAndState(String key, int size,
                                        CacheItem.CacheItemState state) {
    if (cache != null) {
      cache.setSizeAndState(key, size, state);
    }
  }

  public final void setItemState(String key, CacheItem.CacheItemState state) {
    if (cache != null) {
      cache.setState(key, state);
    }
  }

  public final void setItemPinned(String key, boolean pinned) {
    if (cache != null) {
      cache.setCached(key, pinned);
    }
  }

  public final void setItemPosition(String key, int position) {
    if (cache != null) {
      cache.setPosition(key, position);
    }
  }

  /**
   * Download with no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean startDownload(String fromUri) {
    return downloadFile(fromUri, false, false, null);
  }

  /**
   * Returns true once a deletion is under way or already done. It needs a live map, a non-empty
   * uri, an available network and a cached entry; otherwise it returns false.
   */
  public final boolean deleteCachedFile(String fromUri) {
    boolean started = false;

    // delete (async)
    if (cache != null && fromUri != null && fromUri.length() > 0 &&
        NetworkChecker.isAvailable() &&
        cache.isCached(fromUri)) {
      String path = cache.getFilePath(fromUri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onFinished(boolean success) {
              if (success) {
                cache.setCached(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheItemState.READY);
                broadcastDeleted(fromUri, path);
              } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUri, message);
              }
            }
          });
          deleteTask.execute(path);
        } else {
          // A file that is already gone is only marked uncached and READY, and no DELETED
          // broadcast is sent.
          cache.setCached(fromUri, false);
          cache.setState(fromUri, CacheItem.CacheItemState.READY);
        }
      }
      started = true;
    }
    return started;
  }

  /**
   * Returns CacheItem.empty() instead of null when there is no live map.
   */
  public final CacheItem getCacheItem(String key) {
    CacheItem item;
    if (cache != null) {
      item = cache.getItem(key);
    } else {
      item = CacheItem.empty();
    }
    return item;
  }

  public final boolean hasItem(String fromUri) {
    boolean found = false;
    if (cache != null) {
      found = cache.hasItem(fromUri);
    }
    return found;
  }

  public final String getCacheDirectory() {
    String path = "";
    if (cache != null) {
      path = cache.getDirectory();
    }
    return path;
  }

  /**
   * An empty string stands for no map, here and in the two accessors around it.
   */
  public final String getCachedFilePath(String key) {
    String path = "";
    if (cache != null) {
      path = cache.getFilePath(key);
    }
    return path;
  }

  public final String getCachedFileName(String fromUri) {
    String fileName = "";
    if (cache != null) {
      fileName = cache.getFileName(fromUri);
    }
    return fileName;
  }

  /**
   * Each broadcast helper sends through the local broadcaster with the default category, so only
   * receivers in this process with a matching filter get it.
   */
  final void broadcastSaved(String file) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloading(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * A generic error carries an empty FILE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String message) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // the message is sent under the file extra
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", message);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Unlike the one-argument form, the uri goes in FILE and the text goes in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Makes the named file's map the live map and sets currentFile last in both branches. When no
   * map is registered for the name, the old live map is dropped without merging, even if
   * mergeOldCache is true.
   */
  final void switchCurrentCache(String file, boolean mergeOldCache) {
    AudioCacheMap newCache = AudioCacheService.getCache(file);
    if (newCache == null) {
      // A new empty map is registered at once, so later getCache calls for this name return it
      // while the load runs.
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cache.statusListener = statusForwarder;
      registerCache(file, cache);
      loadCache(file);
    } else {
      // apply listeners
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusForwarder;
      // The registered map receives the old live map's entries only when asked to and when the two
      // are different objects.
      if (mergeOldCache) {
        if (cache != null && newCache != cache) {
          newCache.mergeFrom(cache);
        }
      }
      cache = newCache;
    }
    currentFile = file;
  }

  /**
   * Empty or null names are ignored. A null map removes the entry, because ConcurrentHashMap does
   * not accept null values.
   */
  public static void registerCache(String file, AudioCacheMap cache) {
    if (file != null && file.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(file, cache);
        } else {
          cacheRegistry.remove(file);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, an unknown name, or before anything has been
   * registered.
   */
  public static AudioCacheMap getCache(String file) {
    AudioCacheMap cache = null;
    if (file != null && file.length() > 0 && cacheRegistry != null) {
      cache = cacheRegistry.get(file);
    }
    return cache;
  }
}
