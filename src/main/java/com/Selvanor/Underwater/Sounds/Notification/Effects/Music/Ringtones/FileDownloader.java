package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * Compiling body only: finished by the cache issue.
 */
public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
