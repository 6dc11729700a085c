package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The download cache's map of tracks. Compiling body only: finished by the cache issue.
 */
public class AudioCacheMap {
  interface DeleteListener {
    void onDeleted(String fromUri, String path, boolean success);
  }

  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  CacheServiceApi.StatusListener statusListener;
  DeleteListener deleteListener;

  AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  String createFileName(String key) { return ""; }
  String getDirectory() { return ""; }
  String getFileName(String key) { return ""; }
  String getFilePath(String key) { return ""; }
  CacheItem getItem(String key) { return CacheItem.empty(); }
  CacheItem.CacheItemState getItemState(String key) { return CacheItem.CacheItemState.NONE; }
  boolean hasItem(String key) { return false; }
  boolean isCached(String key) { return false; }
  void mergeFrom(AudioCacheMap other) { }
  void setCached(String key, boolean cached) { }
  void setFileName(String key, String fileName) { }
  void setSize(String key, int size) { }
  void setPosition(String key, int position) { }
  void setSizeAndState(String key, int size, CacheItem.CacheItemState state) { }
  void setState(String key, CacheItem.CacheItemState state) { }
}
