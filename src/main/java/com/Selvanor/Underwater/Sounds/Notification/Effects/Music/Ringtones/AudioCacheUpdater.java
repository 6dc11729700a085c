/*
 * Records a finished download in a saved cache map, as the foreground notification shows. The map
 * is the one registered under AUDIO_CACHE_FILENAME, or else the one read from that file, or else a
 * new empty one. The track KEY is set to the name of PATH, pinned and marked DOWNLOADED, and then
 * the whole map is written back to the file. The result goes out as a local broadcast that repeats
 * every extra of the request.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: stores a finished download (KEY, PATH) as pinned and DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME, which is not the service's current one: into its registered map if
 * there is one, else into the file's own map, and saves the file. Answers SAVED or ERROR with all
 * the request's extras. Started as a foreground service, it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_work_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name)).build());
    String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
    String path = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
    String action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    try {
      AudioCacheMap cache = AudioCacheService.getCache(file);
      if (cache == null) {
        // With no registered map, an existing file is loaded and a missing one starts a new empty
        // map. Either one is only saved here, never registered.
        cache = getFileStreamPath(file).exists() ? AudioCacheMap.load(this, file)
            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      }
      // Only the last part of PATH is kept. getFilePath later joins it with the map's own cache
      // folder. For "/x/cache/audio/t.mp3", "t.mp3" is stored.
      cache.setFileName(key, new File(path).getName());
      // Each setter may notify a registered map's status listener, in this order: name, pin, then
      // state.
      cache.setCached(key, true);
      cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
      // The whole map is rewritten, not only this item.
      cache.save(this, file);
    } catch (IOException e) {
      // Any IOException from load or save gives ERROR. A registered map will already hold the
      // changes when save fails.
      action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
    }
    Intent answer = new Intent(action);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request, including KEY and PATH, is copied, so the receiver can match the
    // answer to its request.
    answer.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
