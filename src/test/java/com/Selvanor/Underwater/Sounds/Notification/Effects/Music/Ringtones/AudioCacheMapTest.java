/*
 * Robolectric tests of what AudioCacheMap shows from outside: a saved map loads back with the same
 * per-item values, merging keeps local items unless the other map's item is pinned and adds
 * missing ones, and past its item limit the map evicts the least recently used unpinned item and
 * deletes its file.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.*;

/**
 * The rules of the download cache's map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  @Test
  public void savedMapLoadsBackItemForItem() throws IOException {
    // 10 is the item limit here, well above the two items used.
    AudioCacheMap map = new AudioCacheMap(10, null);
    // The query is dropped and the name ends in "_a.mp3", as checked below.
    map.setFileName("a", map.createFileName("http://host/a.mp3?x=1"));
    map.setCached("a", true);
    map.setSizeAndState("a", 1234, CacheItem.CacheItemState.DOWNLOADED);
    map.setPosition("a", 5000);
    map.setState("b", CacheItem.CacheItemState.QUEUED);
    map.save(RuntimeEnvironment.getApplication(), "test.dat");
    AudioCacheMap loaded = AudioCacheMap.load(RuntimeEnvironment.getApplication(), "test.dat");
    CacheItem item = loaded.getItem("a");
    // setCached true shows up on the loaded item as pinned.
    assertTrue(item.fileName.endsWith("_a.mp3") && item.pinned);
    assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
    assertEquals(1234 + 5000, item.size + item.position);
    assertEquals(CacheItem.CacheItemState.QUEUED, loaded.getItemState("b"));
    // b was only queued, never pinned, so it loads as not cached.
    assertFalse(loaded.isCached("b"));
  }

  @Test
  public void mergeAddsMissingItemsAndPrefersPinnedOnes() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setState("kept", CacheItem.CacheItemState.PAUSED);
    map.setFileName("replaced", "old.mp3");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setState("kept", CacheItem.CacheItemState.STOPPED);
    other.setCached("replaced", true);
    other.setFileName("replaced", "new.mp3");
    other.setState("added", CacheItem.CacheItemState.READY);
    map.mergeFrom(other);
    // An item present in both maps keeps this map's state when neither is pinned.
    assertEquals(CacheItem.CacheItemState.PAUSED, map.getItemState("kept"));
    // The other map's pinned item replaces the unpinned local one, file name included.
    assertTrue(map.isCached("replaced") && map.getFileName("replaced").equals("new.mp3"));
    assertEquals(CacheItem.CacheItemState.READY, map.getItemState("added"));
  }

  @Test
  public void pastItsSizeTheLeastUsedUnpinnedItemAndItsFileGo() throws IOException {
    List<String> deleted = new ArrayList<>();
    // A limit of 3 items; the listener records each deleted key with whether its file was removed.
    AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + success));
    File file = new File(map.getDirectory(), "a.mp3");
    // Both calls must return true, so neither the folder nor the file may exist beforehand.
    assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
    map.setCached("pinned", true);
    map.setFileName("a", "a.mp3");
    map.setState("b", CacheItem.CacheItemState.READY);
    // Reading a marks it recently used, leaving b the least used unpinned item.
    map.getItem("a");
    map.setState("c", CacheItem.CacheItemState.READY);
    // With pinned, a and b present, adding c evicts b; b had no file, so the listener hears
    // nothing.
    assertFalse(map.hasItem("b"));
    assertTrue(deleted.isEmpty() && file.exists());
    map.setState("d", CacheItem.CacheItemState.READY);
    // Adding d evicts a, now older than c, and its file is deleted with success true.
    assertEquals(Arrays.asList("a true"), deleted);
    assertFalse(file.exists() || map.hasItem("a"));
    // The pinned item survives both evictions.
    assertTrue(map.isCached("pinned") && map.hasItem("c") && map.hasItem("d"));
  }
}
