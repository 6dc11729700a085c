package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Deletes files in the background. Compiling body only: finished by the cache issue.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onFinished(boolean success);
  }

  FileDeleteTask(DeleteCallback callback) {
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return false;
  }
}
