/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a status name is kept in private shared
 * preferences so other components can poll it through readStatus and the is helpers. A load reads
 * a Playlist.PlaylistStore from a named file and can reject it by age. An expand rebuilds the
 * static current playlist from four string-array resources and may then save it, and a save writes
 * the current playlist to a private file. Cancel intents are caught on the main thread in
 * onStartCommand, which flags the store and expander the worker is using.
 */
package com.dalvofen.music.muslime;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads or expands a Playlist, optionally saving Playlists after computing them.
 */
public class PlaylistManager extends IntentService {
    /**
     * Broadcast names are appended to SHARED_PREF_FILENAME + BROADCAST_PREFIX, so the loaded
     * broadcast's action is
     * "com.dalvofen.music.muslime.Audio533287.PlaylistManager.broadcast.PLAYLIST_LOADED".
     * Receivers must build the same string.
     */
    private static final String
            BROADCAST_PREFIX = ".broadcast.",
            PLAYLIST_LOADED = "PLAYLIST_LOADED",
            PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED",
            PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED",
            PLAYLIST_SAVED = "PLAYLIST_SAVED",
            ERROR= "ERROR";

    //Shared preferences file and key used for storing the current Playlist's status
    private final static String
            SHARED_PREF_FILENAME = "com.dalvofen.music.muslime.Audio533287.PlaylistManager",
            STATUS = "STATUS";
    /**
     * Actions are the shared preference file name plus ".action." plus the action name, so a load
     * request uses "com.dalvofen.music.muslime.Audio533287.PlaylistManager.action.LOAD". Extras
     * use a separate prefix, so the file name extra key is
     * "com.dalvofen.music.muslime.PlaylistManager.extra.FILENAME".
     */
    private static final String
            ACTION_PREFIX = SHARED_PREF_FILENAME + ".action.",
            EXTRA_PREFIX = "com.dalvofen.music.muslime.PlaylistManager.extra.",
            //Intent Actions
            ACTION_LOAD = "LOAD",
            ACTION_SAVE = "SAVE",
            ACTION_EXPAND = "EXPAND",
            ACTION_CANCEL = "CANCEL",
            //Intent Extras
            FILENAME = "FILENAME",
            FILES_RES_ID = "FILES_RES_ID",
            TITLES_RES_ID = "TITLES_RES_ID",
            DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID",
            TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID",
            MAX_AGE_EXTRA = "MAX_AGE_MILLISECS",
            STATUS_EXTRA = "STATUS",
            PLAYLIST_ID = "PLAYLIST_ID",
            SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening.
     * It is used when a load intent carries no max age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Set in onCreate; every broadcast in this class goes through it, so nothing may broadcast
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist, while the
     * main thread reads it in onStartCommand and onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written only by onStartCommand on the main thread and read by the worker in onHandleIntent
     * between steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast read it to tell receivers which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; expand and save requests act only on the
     * playlist held here.
     */
    private static Playlist currentPlaylist = null;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Returns "com.dalvofen.music.muslime.Audio533287.PlaylistManager.", to which callers can
     * append "broadcast." and a broadcast name to match the actions sent here.
     */
    public static String getActionPrefix() {
        return SHARED_PREF_FILENAME + ".";
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist skip its
     * staleness test, so any stored playlist of any age is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + FILENAME,filename);
        intent.putExtra(EXTRA_PREFIX + MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null without touching the status when the store is invalid or FAILED, leaving it at
     * LOADING. The caller's cancel check then reports such a store as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before the file is read, so slow reading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistStore.load(this,filename);
                if (!playlistStore.isValid() || (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED)){
                    return playlist;
                }
                long age = now - playlistStore.timestamp;
                // The age test applies only when maxAgeMillis is positive. With one day
                // (86,400,000) and a store written 90,000,000 ms ago, the age exceeds the limit
                // and the result is STALE. A timestamp later than now gives a negative age, which
                // is also treated as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(playlistStore, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist as
                // current and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status of this IntentService
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_FILENAME,MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS) ) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, and isSaving counts it as saving too, because an expand can
        // end in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast. On success the
     * status moves SAVING to SAVED and PLAYLIST_SAVED is broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);

        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.SAVING;
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistStore.write(dos);
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.SAVED;
            } catch (IOException e) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
                // The exception is rethrown so the outer catch sets ERROR_SAVING and broadcasts,
                // after the store has been marked FAILED.
                throw e;
            } finally {
                if (dos != null) {
                    // Flush and close are nested so the stream is closed even when the flush
                    // throws.
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SHARED_PREF_FILENAME + BROADCAST_PREFIX + PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of this IntentService in memory, along with opening the
     * shared preference file and synchronously writing the status to disk for potential multithreaded access.
     *
     * @param aStatus the new status to use
     */
    private void setStatus(PlaylistStatus aStatus) {
        // commit() writes synchronously, so a readStatus call from another component sees the new
        // value as soon as this returns.
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME ,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS, aStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SHARED_PREF_FILENAME + BROADCAST_PREFIX + ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers of the single ERROR action tell a failed load, expand or
        // save from a cancelled one.
        broadcastIntent.putExtra(EXTRA_PREFIX + STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is being saved is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING&&playlistStore != null) {
            if (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.LOADING || playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.SAVING) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only an expander that has not finished is cancelled; completed or already cancelled
            // ones are left as they are.
            if (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    //Listen for load, expand and save requests
       if (intent != null) {
           final String action = intent.getAction();
           int filesResId, titlesResId, descriptionsResId, typesResId;
           String filename;
           long maxAgeMillis;
           if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
               setStatus(PlaylistStatus.LOADING);
               filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
               // A missing max age falls back to one day, but buildLoadIntent always sends 0,
               // which disables the age test.
               maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLIS);
               if (filename == null || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename,null);
                   return;
               }
               //Do the load works, return the Playlist here
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               //Cancelled while loading
               if (cancelled || ((playlistStore != null && !playlistStore.isValid()) || (expander != null && expander.isCancelled()))) {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(filename,null);
                   return;
               }
               // Sends success broadcast
               if (playlist != null) {
                   Intent broadcastIntent = null;
                   if (playlist != null) {
                       broadcastIntent = new Intent();
                       broadcastIntent.setAction(SHARED_PREF_FILENAME + BROADCAST_PREFIX + PLAYLIST_LOADED);
                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       // The loaded playlist becomes current before the broadcast, so receivers
                       // can read it through getCurrentPlaylist.
                       setCurrentPlaylist(playlist);
                       broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
                       broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.playlistId);
                   }
                   broadcaster.sendBroadcast(broadcastIntent);
               } else {
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction(SHARED_PREF_FILENAME + BROADCAST_PREFIX + PLAYLIST_NOT_LOADED);
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING,
                   // depending on where loadPlaylist stopped.
                   broadcastIntent.putExtra(EXTRA_PREFIX + STATUS_EXTRA, status.name());
                   broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
                   broadcaster.sendBroadcast(broadcastIntent);
               }
           } else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
               //expands the current Playlist and then optionally saves it
               setStatus(PlaylistStatus.EXPANDING);
               Playlist playlist = null;
               Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
               boolean save = false;
               String playlistId = null;
               if (currentPlaylist != null) {
                   playlistId = currentPlaylist.playlistId;
                   //Read expansion details
                   filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID, 0);
                   titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID, 0);
                   descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID, 0);
                   typesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID, 0);
                   filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
                   // Saving needs the flag and a file name that is not empty. A null name with the
                   // flag set still makes save true, and savePlaylist then rejects it with
                   // ERROR_SAVING.
                   save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING, false);

                   //Do expansion work here, return the expanded Playlist
                   if (cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null,currentPlaylist.playlistId);
                       return;
                   } else if (currentPlaylist != null) {
                       Resources res = getResources();
                       if (res != null) {
                           expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId,currentPlaylist.title);
                           if (expander != null) {
                               String[] files = res.getStringArray(filesResId);
                               String[] titles = res.getStringArray(titlesResId);
                               String[] descriptions = res.getStringArray(descriptionsResId);
                               String[] types = res.getStringArray(typesResId);
                               // Metadata is copied from the current playlist, so only the tracks
                               // come from the resource arrays.
                               expander.fileName = currentPlaylist.fileName;
                               expander.subtitle = currentPlaylist.subtitle;
                               expander.description = currentPlaylist.description;
                               expander.trackTypes = currentPlaylist.trackTypes;
                               playlist = expander.withResources(files, titles, descriptions, types).build();
                           }
                       }}} else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null,null);
                   return;
               }
               // Checked after building, because onStartCommand can cancel the expander from the
               // main thread while it runs.
               if (expander != null && expander.isCancelled()) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null,playlistId);
                   return;
               }
               if (playlist != null) {
                   setStatus(PlaylistStatus.EXPANDED);
                   // AudioService gets the expanded playlist before it becomes current and before
                   // the EXPANDED broadcast.
                   AudioService.onPlaylistExpanded(playlist);
                   // Sends success broadcast if playlist exists
                   if (playlist != null) {
                       Intent broadcastIntent = new Intent();
                       broadcastIntent.setAction(SHARED_PREF_FILENAME + BROADCAST_PREFIX + PLAYLIST_EXPANDED);
                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       setCurrentPlaylist(playlist);
                       broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.playlistId);
                       broadcaster.sendBroadcast(broadcastIntent);
                   }
                   if (save) {
                       // The save runs after the EXPANDED broadcast, so the status goes on to
                       // SAVING and then SAVED or ERROR_SAVING.
                       savePlaylist(playlist, filename);
                   }
               } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, playlistId);
               }
           } else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
               setStatus(PlaylistStatus.SAVING);
               // Saves whatever playlist is current; if none has been loaded or expanded,
               // savePlaylist reports ERROR_SAVING.
               savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_PREFIX+FILENAME));
           } else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
               // Cancelling is handled in onStartCommand
           }
       }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still inside an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
