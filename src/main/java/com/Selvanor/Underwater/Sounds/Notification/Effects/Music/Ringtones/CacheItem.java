package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One track in the download cache. Compiling body only: finished by the cache issue.
 */
public class CacheItem {
  public enum CacheItemState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  String fileName = "";
  boolean pinned;
  CacheItemState state = CacheItemState.NONE;

  static CacheItem empty() {
    return new CacheItem();
  }
}
