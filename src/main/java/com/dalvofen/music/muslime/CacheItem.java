package com.dalvofen.music.muslime;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, whether that file
 * holds the download, its state and its progress.
 */
public class CacheItem {
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean cached;
    ItemState state = ItemState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
