/*
 * Holds, per track uri, the download cache's record for that track: its file name, whether it is
 * pinned, its state, size and position. A LinkedHashMap in access order keeps the records, and
 * every change goes through put, which evicts. Every read and change runs under the map's own
 * lock. save and load store the map in the app's private files, while the audio files themselves
 * live in a folder on shared storage. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater move
 * maps between files and AudioCacheService.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's map of tracks, keyed by the track's uri. Setters create the item they
 * change, and each change is told to statusListener. Past maxSize items, the least recently used
 * item that is not pinned is dropped and its file deleted, which is told to deleteListener. All
 * methods may be called from any thread.
 */
public class AudioCacheMap {
  interface DeleteListener {
    void onDeleted(String fromUri, String path, boolean success);
  }

  /**
   * With a maxSize of 0, each put drops every unpinned item except the one just put. Putting key B
   * after an unpinned A leaves only B, plus any pinned items.
   */
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  CacheServiceApi.StatusListener statusListener;
  DeleteListener deleteListener;

  private final int maxSize;
  /**
   * The third argument turns on access order. Every get or put moves that entry to the end, so
   * iteration runs from least to most recently used. Even the getters below count as a use.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /**
   * The same uri always gives the same name: a hash of the uri and its last path segment, with
   * only file name characters kept.
   */
  String createFileName(String key) {
    String segment = Uri.parse(key).getLastPathSegment();
    if (segment == null) {
      segment = "track";
    }
    // The hash prefix keeps two uris that end in the same segment apart. The replaceAll keeps only
    // letters, digits, dot, underscore and hyphen.
    return Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * The app's cache folder on the shared storage.
   */
  String getDirectory() {
    // Unlike the map file, which save writes to private storage, the audio files are looked up
    // here. put and getFilePath both resolve file names against this folder.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones/cache/audio")
        .getAbsolutePath();
  }

  synchronized String getFileName(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.fileName : "";
  }

  /**
   * Returns "" for an item with no file name.
   */
  String getFilePath(String key) {
    String fileName = getFileName(key);
    // An item with no file name, or no item at all, gives "" instead of a path to the folder
    // itself.
    return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
  }

  /**
   * Returns a copy, or an empty item for an unknown key.
   */
  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // A copy is returned so callers cannot change the record held here without going through the
    // setters.
    return item != null ? item.copy() : CacheItem.empty();
  }

  synchronized CacheItem.CacheItemState getItemState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheItemState.NONE;
  }

  synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /**
   * True for a pinned item, one whose file is kept.
   */
  synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned;
  }

  /**
   * Takes the other map's items that this one lacks, and its pinned items over unpinned ones here.
   */
  void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> otherItems;
    // The other map is copied under its own lock, and that lock is let go before this map's lock
    // is taken. The two locks are never held together, so two maps merging into each other at once
    // cannot deadlock.
    synchronized (other) {
      otherItems = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
        CacheItem item = items.get(entry.getKey());
        // An item both maps have is replaced only when the other's is pinned and this one's is
        // not. If both are pinned or both unpinned, this map's version stays.
        if (item == null || (!item.pinned && entry.getValue().pinned)) {
          // Copies go in through put, so merging can evict unpinned items that are older here.
          put(entry.getKey(), entry.getValue().copy());
        }
      }
    }
  }

  synchronized void setCached(String key, boolean cached) {
    CacheItem item = items.get(key);
    // A missing item is created even when the value matches the default, but the listener hears
    // only of a creation or a real change. The other setters follow the same pattern.
    if (item == null || item.pinned != cached) {
      item = item(key);
      item.pinned = cached;
      changed(key, item);
    }
  }

  synchronized void setFileName(String key, String fileName) {
    CacheItem item = items.get(key);
    if (item == null || !item.fileName.equals(fileName)) {
      item = item(key);
      item.fileName = fileName;
      changed(key, item);
    }
  }

  synchronized void setSize(String key, int size) {
    CacheItem item = items.get(key);
    if (item == null || item.size != size) {
      item = item(key);
      item.size = size;
      changed(key, item);
    }
  }

  synchronized void setPosition(String key, int position) {
    CacheItem item = items.get(key);
    if (item == null || item.position != position) {
      item = item(key);
      item.position = position;
      changed(key, item);
    }
  }

  synchronized void setSizeAndState(String key, int size, CacheItem.CacheItemState state) {
    CacheItem item = items.get(key);
    // Size and state change together under one lock, with a single notice to the listener.
    if (item == null || item.size != size || item.state != state) {
      item = item(key);
      item.size = size;
      item.state = state;
      changed(key, item);
    }
  }

  synchronized void setState(String key, CacheItem.CacheItemState state) {
    CacheItem item = items.get(key);
    if (item == null || item.state != state) {
      item = item(key);
      item.state = state;
      changed(key, item);
    }
  }

  /**
   * Reads a map that save wrote to the app's private file.
   */
  static AudioCacheMap load(Context context, String file) throws IOException {
    // The loaded map has the default size and no delete listener.
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (DataInputStream in =
             new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
      // A count of zero or less gives an empty map. Items go straight into the table instead of
      // through put, so loading never evicts or deletes files, even when the file holds more than
      // maxSize items.
      for (int count = in.readInt(); count > 0; count--) {
        String key = in.readUTF();
        CacheItem item = new CacheItem();
        item.fileName = in.readUTF();
        item.pinned = in.readBoolean();
        // An unknown state name throws IllegalArgumentException, which is rethrown as IOException.
        // A file that ends early already fails with an IOException from the reads.
        item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
        item.size = in.readInt();
        item.position = in.readInt();
        cache.items.put(key, item);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("Unreadable cache file " + file, e);
    }
    return cache;
  }

  /**
   * Writes the items, least recently used first, to the app's private file.
   */
  synchronized void save(Context context, String file) throws IOException {
    // The format is the item count, then for each item the key, file name, pinned flag, state
    // name, size and position, in the order load reads them. MODE_PRIVATE replaces the whole file.
    try (DataOutputStream out = new DataOutputStream(
        new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
      out.writeInt(items.size());
      // Iterating the entries does not reorder them. The file lists items least recently used
      // first, and load puts them back in that order, so recency order is kept.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.fileName);
        out.writeBoolean(item.pinned);
        out.writeUTF(item.state.name());
        out.writeInt(item.size);
        out.writeInt(item.position);
      }
    }
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      // A new item goes in through put, so creating it through a setter can evict older unpinned
      // items.
      put(key, item);
    }
    return item;
  }

  private void put(String key, CacheItem item) {
    items.put(key, item);
    // Eviction starts at the least recently used entry and stops once size is within maxSize or
    // the entries run out. Pinned items and the key just put are passed over, so the map can stay
    // above maxSize. With maxSize 2, A unpinned and B pinned, putting C removes A and leaves 2.
    Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
    while (items.size() > maxSize && eldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = eldest.next();
      if (!entry.getValue().pinned && !entry.getKey().equals(key)) {
        // Removing through the iterator is what allows removal during the loop.
        eldest.remove();
        String fileName = entry.getValue().fileName;
        if (fileName.length() > 0) {
          File file = new File(getDirectory(), fileName);
          // The delete listener is told only when a file existed, along with whether delete
          // succeeded. The record is removed either way.
          if (file.exists()) {
            boolean deleted = file.delete();
            if (deleteListener != null) {
              deleteListener.onDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
            }
          }
        }
      }
    }
  }

  private void changed(String key, CacheItem item) {
    if (statusListener != null) {
      // The listener is told the key and state only, even when the change was to the name, size,
      // position or pin.
      statusListener.onStatusChanged(key, item.state);
    }
  }
}
