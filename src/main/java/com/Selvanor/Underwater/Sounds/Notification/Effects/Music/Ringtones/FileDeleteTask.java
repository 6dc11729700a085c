/*
 * Runs the deletions on the AsyncTask's background thread and hands one combined result to the
 * callback.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all of them
 * are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onFinished(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A path counts as gone if delete succeeds or the file no longer exists, so a path that was
      // already missing does not fail. The compound assignment always evaluates its right side, so
      // every path is tried even after a failure.
      success &= file.delete() || !file.exists();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onFinished(success);
  }
}
