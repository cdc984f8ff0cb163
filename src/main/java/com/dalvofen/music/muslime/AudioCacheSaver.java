/*
 * Runs as an IntentService that handles one start intent at a time on its worker thread and enters
 * the foreground when created. Each request looks up the registered map and writes it out; nothing
 * is loaded, so a name with no registered map never touches the file.
 */
package com.dalvofen.music.muslime;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private file
 * and answers SAVED, else ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from the ids 1 and 3 that AudioService and AudioCacheUpdater use, so their
     * notifications do not replace one another.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, so on API 26 and up it enters the foreground at once, on
     * the channel AudioCacheService creates.
     */
    static void startForeground(final Service service, final int id) {
        // Below API 26 nothing is posted and the service runs without a foreground notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the notification is up before the first intent is handled.
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
        // A null result leaves the answer ERROR without writing anything.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String answer = "ERROR";
        if(cache != null) {
            try {
                // An IOException from save is swallowed below and only changes the answer to
                // ERROR.
                cache.save(this, filename);
                answer = "SAVED";
            }catch(IOException ignored) {
            }
        }
        final Intent broadcastIntent = new Intent("com.dalvofen.music.muslime.AudioCacheSaver.broadcast." + answer);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, not the start intent's other extras as in the loader's
        // answer.
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
