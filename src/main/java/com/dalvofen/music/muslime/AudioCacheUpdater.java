/*
 * Runs in the foreground like AudioCacheSaver and handles one start intent at a time on its worker
 * thread. When the cache is registered with AudioCacheService it writes into that live map, so the
 * change reaches the map's other users and its status listener at once; otherwise it works on a
 * private copy read from the file.
 */
package com.dalvofen.music.muslime;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file), saves it and answers SAVED with the start
 * intent's extras; ERROR on failure.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Distinct from the ids 1 and 2 used by AudioService and AudioCacheSaver.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if(intent == null || !"com.dalvofen.music.muslime.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheName = intent.getStringExtra("com.dalvofen.music.muslime.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalvofen.music.muslime.extra.KEY");
        final String path = intent.getStringExtra("com.dalvofen.music.muslime.extra.PATH");
        String answer = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            // A missing file is not an error: the first download starts a fresh map, which save
            // then creates.
            if(cache == null) {
                try {
                    cache = AudioCacheMap.load(this, cacheName);
                }catch(FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Only the last name segment is kept and getPath rebuilds the full path from the map's
            // fixed directory, so PATH must lie in that directory for the file to be found again.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // setState tells the map's status listener, on this worker thread, if the state was
            // not already DOWNLOADED.
            cache.setState(key, CacheItem.ItemState.DOWNLOADED);
            // The whole map is written, including changes other threads made to a registered map.
            cache.save(this, cacheName);
        }catch(IOException e) {
            answer = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast." + answer);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
