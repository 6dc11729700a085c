/*
 * Holds one entry's fields with defaults of an empty name, NONE and zeros, and copy gives a
 * separate object with the same values.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One track in the download cache: the name of its file in the cache directory, whether the file
 * is kept (pinned), its state, its size in bytes and the saved play position in milliseconds.
 */
public class CacheItem {
  public enum CacheItemState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  String fileName = "";
  boolean pinned;
  CacheItemState state = CacheItemState.NONE;
  int size;
  int position;

  static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Copies field by field, so changing the copy leaves the original alone; all the fields are
   * primitives, an enum or an immutable string.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.fileName = fileName;
    item.pinned = pinned;
    item.state = state;
    item.size = size;
    item.position = position;
    return item;
  }
}
