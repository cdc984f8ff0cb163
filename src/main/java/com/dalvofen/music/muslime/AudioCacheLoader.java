package com.dalvofen.music.muslime;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * start intent's extras (MERGE_AND_DELETE among them) go back with the answer.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
        String answer = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        }catch(FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        }catch(IOException e) {
            answer = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.dalvofen.music.muslime.AudioCacheLoader.broadcast." + answer);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
