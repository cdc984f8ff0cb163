package com.dalvofen.music.muslime;

import android.app.PendingIntent;

/**
 * What a bound client reaches through ServiceBinder: the audio cache's items, keyed by download
 * URL.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }

    boolean download(String downloadKey, boolean force, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String urlString);

    boolean deleteItem(String itemKey);

    CacheItem getItem(String key);

    boolean isStored(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    void setItemState(String key, CacheItem.ItemState state);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    // The client's listener is told of every state change of the live map; null removes it.
    void setStatusListener(StatusListener listener);
}
