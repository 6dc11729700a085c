/*
 * Declares the callback through which a client is told of each cache item's change of state.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache service as its clients see it.
 */
public interface CacheServiceApi {
  /**
   * Told of each change of a cache item, with the item's key and its state after the change.
   */
  interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheItemState status);
  }
}
