/*
 * Runs queued requests one at a time on a worker thread. Each request reads the cache map file
 * named by FILENAME from the app's private files and hands the result to AudioCacheService. The
 * outcome goes back as a local broadcast carrying the file name and the request's MERGE_AND_DELETE
 * flag, so the receiver knows which file, and what it meant to do with it, the answer is for.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's private files and registers its map
 * under that name with AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String file = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
    String action;
    // getFileStreamPath resolves the name inside the app's private files folder, where
    // AudioCacheMap.save writes. A missing file is reported without trying to read it.
    if (!getFileStreamPath(file).exists()) {
      action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } else {
      try {
        // The map is registered only when the whole file reads. An unreadable file, including an
        // unknown state name turned into IOException by load, gives ERROR and registers nothing.
        AudioCacheService.registerCache(file, AudioCacheMap.load(this, file));
        action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
      } catch (IOException e) {
        action = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
      }
    }
    Intent answer = new Intent(action);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
    // The flag is only passed back, defaulting to false. This service does not act on it.
    answer.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
    // Local broadcasts stay inside this app's process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
