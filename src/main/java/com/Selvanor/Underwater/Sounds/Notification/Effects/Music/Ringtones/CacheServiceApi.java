package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache service as its clients see it. Compiling body only: finished by the cache issue.
 */
public interface CacheServiceApi {
  interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheItemState status);
  }
}
