/*
 * Handles download requests one at a time on the IntentService worker thread. A request with an
 * unchanged TO_PATH never exposes a partial file there, because bytes go to a ".part" sibling that
 * is renamed only at the end. Every answer is a local broadcast that carries all the request's
 * extras, so a receiver can match it to its request. Cancellation state is a concurrent map
 * written on the main thread in onStartCommand and read by the worker. The worker checks it before
 * connecting, before every read, after the last read and on failure.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request (FROM_URI to TO_PATH), one after another, and answers
 * with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. The file is written beside TO_PATH and moved there once complete. A CANCEL is taken in
 * onStartCommand, so it reaches a queued request before the request is handled, and a running one
 * stops at its next read.
 */
public class FileDownloader extends IntentService {
  /**
   * Time of the last CANCEL for each uri. A request made at or before it is cancelled.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  /**
   * The name is given to the IntentService's worker thread.
   */
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Runs on the main thread as each intent arrives, ahead of the worker's queue. This is why a
   * cancel can be recorded while earlier requests are still being handled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String uri = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      if (uri != null) {
        // With no TIMESTAMP the cancel time is now, so every request for the uri made up to this
        // moment counts as cancelled.
        cancelTimes.put(uri, intent.getLongExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis()));
      }
    }
    // The cancel intent is still queued like any other, and onHandleIntent drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
    // A request without TIMESTAMP has time 0. Any recorded cancel for its uri, whose time is at
    // least 0, cancels it.
    long requestTime = intent.getLongExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
    File file = new File(toPath);
    File partFile = new File(toPath + ".part");
    // Not told to overwrite, a complete file already in place is taken as the download.
    if (!intent.getBooleanExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false) && file.exists()) {
      broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent);
      return;
    }
    try {
      // Checked before connecting, so a request cancelled while queued makes no network call.
      if (isCancelled(fromUri, requestTime)) {
        broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent);
        return;
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // The response code opens the connection. Anything but 200, redirects not followed included,
      // becomes an IOException and ends as ERROR with the part file removed.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + fromUri);
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        // Drops parameters and case. For example "Audio/MPEG; charset=x" becomes "audio/mpeg", so
        // the entries in the list must be lower case to match. Locale.US keeps the lowering the
        // same on every device.
        String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptable.contains(mimeType)) {
          connection.disconnect();
          throw new IOException("Unacceptable type " + mimeType + " " + fromUri);
        }
      }
      // Is -1 when the server sends no length. Then done never equals total, and progress goes out
      // only on the timer.
      long total = connection.getContentLengthLong();
      broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING", intent);
      long done = 0;
      // Starting at 0 makes the first chunk always send a progress broadcast.
      long lastProgressTime = 0;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(partFile)) {
        byte[] buffer = new byte[8192];
        int count;
        // The cancel check comes before each read, so a cancelled download stops after at most one
        // more buffer of 8192 bytes. The try block closes both streams either way.
        while (!isCancelled(fromUri, requestTime) && (count = in.read(buffer)) >= 0) {
          out.write(buffer, 0, count);
          done += count;
          long now = System.currentTimeMillis();
          // Sends at most one progress broadcast per 500 milliseconds, plus one when the byte
          // count reaches a known total. For example, with a total of 20000, a final chunk that
          // brings done to 20000 is always reported.
          if (now - lastProgressTime >= 500 || done == total) {
            lastProgressTime = now;
            Intent progress = new Intent();
            progress.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", done);
            progress.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
            broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS", intent, progress);
          }
        }
      }
      // Checked again because the loop also ends on a cancel. Without this, a stopped download's
      // part file would be renamed into place as if complete.
      if (isCancelled(fromUri, requestTime)) {
        partFile.delete();
        broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent);
      } else if (partFile.renameTo(file)) {
        broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent);
      } else {
        throw new IOException("Unable to write " + toPath);
      }
    } catch (IOException e) {
      // The part file is removed on any I/O failure. A failure that comes after a cancel is
      // reported as CANCELLED, not ERROR.
      partFile.delete();
      if (isCancelled(fromUri, requestTime)) {
        broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent);
      } else {
        Intent error = new Intent();
        error.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", e.getMessage());
        broadcast("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR", intent, error);
      }
    }
  }

  private boolean isCancelled(String uri, long requestTime) {
    Long cancelTime = cancelTimes.get(uri);
    // The comparison is at least, so a cancel stamped with the same millisecond as the request
    // cancels it.
    return cancelTime != null && cancelTime >= requestTime;
  }

  private void broadcast(String action, Intent request) {
    broadcast(action, request, new Intent());
  }

  /**
   * Sends the answer with the request's extras and those of the given intent.
   */
  private void broadcast(String action, Intent request, Intent answer) {
    answer.setAction(action);
    // LocalBroadcastManager matches intent categories against the filter's categories, so a
    // receiver's IntentFilter must list CATEGORY_DEFAULT to get these broadcasts.
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras are added after the answer's own, so on a shared key the request's
    // value wins.
    answer.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
