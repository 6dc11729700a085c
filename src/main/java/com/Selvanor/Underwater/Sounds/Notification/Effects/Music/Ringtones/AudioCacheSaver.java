/*
 * Writes a registered cache map back to its file in the app's private files on a worker thread,
 * one request at a time. The map is found through AudioCacheService by the FILENAME extra. The
 * result goes back as a local broadcast carrying the file name. Each request first puts the
 * service in the foreground with a download notification, which keeps it running while the file is
 * written.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files. Answers SAVED or ERROR with FILENAME, or CANCELLED when no map is registered
 * under the name any more. Started as a foreground service, it shows a notification while it
 * works.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // startForeground runs at the start of each request, before any file work, under the
    // "audio_cache" notification channel.
    startForeground(R.id.audio_cache_work_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name)).build());
    String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
    // A name with no registered map gives CANCELLED, and nothing is written.
    AudioCacheMap cache = AudioCacheService.getCache(file);
    String action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    if (cache != null) {
      try {
        // save holds the map's lock while writing, so changes from other threads wait until the
        // file is complete.
        cache.save(this, file);
        action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {
        action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
      }
    }
    Intent answer = new Intent(action);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // Only FILENAME is echoed, unlike AudioCacheUpdater, which copies every extra.
    answer.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
