/*
 * Runs an Android service that owns the in-memory audio cache map for the current cache file. It
 * starts loader, saver, downloader and updater services by intent and hears back from them through
 * local broadcasts. A download marks its item QUEUED, starts FileDownloader and moves the service
 * to the foreground. FileDownloaderReceiver then updates the item state, re-sends each event under
 * AudioCache actions, and counts finished downloads down; at zero it saves any changes and leaves
 * the foreground. Maps are shared by file name through the static cacheMaps registry. savingFile
 * and loadingFile block a second save or load of the same file, and lastChangeTime against
 * lastSaveTime decides whether anything is unsaved.
 */
package com.dalvofen.music.muslime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind through onBind or send actions to onStartCommand; both routes work on the same
 * currentCache and the same static registry.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * SharedPreferences file that holds one boolean flag for each cache file marked as not found.
     */
    private static final String PREFS_NOT_FOUND = "AudioCacheService";
    /**
     * A flag's key is this prefix plus the cache file name, so "a.cache" is stored under
     * "notfound_a.cache".
     */
    private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static, so the registry outlives any single service instance; it stays null until the first
     * putCache, and until then getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Installed on every map the service adopts; it turns a deletion the map reports into a
     * DELETED broadcast or an ERROR broadcast with a localized message.
     */
    private final AudioCacheMap.MapDeleteCallback deleteCallback = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onDeleted(String key, String filename, boolean isSuccess) {
            if(isSuccess) {
                broadcastDeleted(key, filename);
            }else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    // name of the current cache file
    String currentFile = "";
    /**
     * Assigned in onCreate; every broadcast helper and both listener objects use it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * This initializer runs before statusForwarder further down is assigned, so the map starts
     * without a status listener; onCreate attaches one.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);
    /**
     * Name of a cache file to load once the running save ends; the saver receiver starts it, and
     * loadFile clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Name of the file the loader is working on; loadFile will not start it again, and the loader
     * receiver clears it on LOADED, CANCELLED, ERROR or FILE_NOT_FOUND for that name.
     */
    private String loadingFile;
    /**
     * Name of the file the saver is writing; startSaver will not start it again until the saver
     * receiver clears it.
     */
    private String savingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads started here or reported as downloading; created lazily by addPending and
     * set back to null whenever its last key is removed.
     */
    private Set<String> pendingDownloads;
    private AudioCacheManager.StatusListener clientListener;
    /**
     * Set by every status change and after each load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of the file named in savingFile.
     */
    private long lastSaveTime;
    /**
     * Number of downloads that keep the service in the foreground; raised in download, lowered by
     * the finish handlers, and clamped at zero there.
     */
    private int activeDownloads;
    /**
     * Attached as the status listener of the current map; it stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the key and state name, and then calls the client listener if one is set.
     */
    private final AudioCacheManager.StatusListener statusForwarder = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, final CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if(clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    // registers or removes a shared map under its cache file name
    public static void putCache(final String cacheName, final AudioCacheMap cache) {
        // An empty or null name is neither stored nor removed.
        if(cacheName == null || cacheName.length() <= 0) {
            return;
        }
        // Created on first use; ConcurrentHashMap accepts neither null keys nor null values, and
        // the checks around the put keep both away.
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps == null) {
            return;
        }
        // Passing a null map removes the entry under that name instead of storing it.
        if(cache != null) {
            cacheMaps.put(cacheName, cache);
        }else {
            cacheMaps.remove(cacheName);
        }
    }

    /**
     * Returns true only after markNotFound has stored the flag for this name; an empty name always
     * gives false, and the name must not be null.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if(filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NOT_FOUND, Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                return sharedPreferences.getBoolean(PREFS_NOT_FOUND_PREFIX + filename, false);
            }
        }

        return false;
    }

    /**
     * Starts a save of the current map under currentFile only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Skips an empty name, a null map, and a save of the file that is already being saved; any
     * other name may start a save even while another one runs.
     */
    private void startSaver(final String cacheName, final AudioCacheMap cache) {
        if(cacheName == null || cacheName.length() <= 0
                || cache == null || cacheName.equals(savingFile)) {
            return;
        }
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered under that name
        // first, where getCache can find it.
        putCache(cacheName, cache);
        saverIntent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", cacheName);
        // Set before the service starts so a second call for the same name is refused until the
        // saver replies.
        savingFile = cacheName;
        // startForegroundService is needed on newer platforms to start a service while the app is
        // in the background.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Looks up a map by cache file name; gives null for an empty name, before the registry exists,
     * or when nothing is stored under the name.
     */
    public static AudioCacheMap getCache(final String name) {
        if(name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }

        return null;
    }

    /**
     * Stores the not-found flag for one cache file; apply writes to disk in the background but the
     * value can be read at once.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NOT_FOUND, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putBoolean(PREFS_NOT_FOUND_PREFIX + filename, true);
            editor.apply();
        }
    }

    /**
     * Example: a status change at 1000 ms and the last confirmed save at 900 ms gives true; once a
     * SAVED reply stamps lastSaveTime at 1200 ms it gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every progress update changes this same builder; its channel id
     * must match the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice leaves one entry.
     */
    private void addPending(final String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Sends a general ERROR with an empty FILE extra and no message, for failures that have no
     * item key.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always saves the current map, whatever name is passed, so saving under a name other than
     * currentFile writes the current items into that file.
     */
    void saveCache(final String cacheName) {
        startSaver(cacheName, currentCache);
    }

    /**
     * Does nothing once onDestroy has cleared currentCache; the same holds for the other setters
     * below.
     */
    public void setItemProgress(final String key, final int progress) {
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setItemState(final String key, final CacheItem.ItemState state) {
        if(currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * Tells listeners that the file for this key is now at the given path.
     */
    void broadcastDownloaded(final String downloadKey, final String downloadPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FROM_URI", downloadKey);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.TO_PATH", downloadPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * When no map is registered under the name, a new empty map becomes current, is registered,
     * and the loader is started to fill it; otherwise the registered map is adopted.
     */
    void switchCache(final String filename, final boolean mergeWithCurrent) {
        final AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusListener = statusForwarder;
            putCache(filename, currentCache);
            loadFile(filename);
        }else {
            // The registered map may have been filled by the loader or held by an earlier
            // instance, so both callbacks are set again here to point at this service.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusForwarder;
            // The map that was current until now is passed to merge on the registered map, and
            // only when it is a different object, so a map is never merged into itself.
            if(mergeWithCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // currentFile changes in both branches; in the first one the loader has already been
        // started, and its LOADED reply is matched against this name.
        currentFile = filename;
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file on
     * disk, or when a download starts; returns false for an empty key, a missing map, or no
     * connection.
     */
    public boolean download(final String downloadKey, final boolean force, final boolean autoplay, final PendingIntent pendingIntent) {
        // Checked before the key is validated; isPending gives false for a null key, so a null key
        // falls through and fails below.
        if(isPending(downloadKey)) {
            return true;
        }

        if(currentCache != null && downloadKey != null && downloadKey.length() > 0) {
            // force skips this shortcut, so a cached item is downloaded again.
            if(!force && currentCache.isCached(downloadKey)) {
                final String downloadPath = currentCache.getPath(downloadKey);
                // trust cache state if file exists
                final File fileCheck = new File(downloadPath);
                // If the map says the item is cached but the file is gone, the code falls through
                // and downloads it again.
                if(fileCheck.exists()) {
                    currentCache.setState(downloadKey, CacheItem.ItemState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FROM_URI", downloadKey);
                    broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.TO_PATH", downloadPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // ConnectivityChecker is set up in onCreate; without a connection nothing is queued
            // and the method returns false.
            if(ConnectivityChecker.isAvailable()) {
                currentCache.setState(downloadKey, CacheItem.ItemState.QUEUED);
                final File parentDir = new File(currentCache.getDirectory());
                // mkdirs returns false when the folder already exists; the result is not needed
                // here.
                parentDir.mkdirs();
                // The new file name is stored before getPath is called below, so TO_PATH points to
                // the new file.
                final String downloadName = currentCache.createFileName(downloadKey);
                currentCache.setFileName(downloadKey, downloadName);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.FROM_URI", downloadKey);
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.TO_PATH", currentCache.getPath(downloadKey));
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, which lets the receiver tell whether a
                // reply belongs to the file that is current by then.
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null) {
                    downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // OVERWRITE is always false on this route, whatever force was.
                downloaderIntent.putExtra("com.dalvofen.music.muslime.extra.OVERWRITE", false);
                // responses of these types are not accepted
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.dalvofen.music.muslime.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The text starts empty; progress broadcasts fill it with the file name.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Only a download that is really started counts one active download and puts the
                // service in the foreground. The finish handlers in the receivers count it back
                // down and leave the foreground when it reaches zero.
                ++activeDownloads;
                // Uses the same id as the progress notifications, so later updates replace this
                // one instead of adding a second notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                // Marked pending after the start, so a repeat request for this key returns true at
                // the top without a second download.
                addPending(downloadKey);
                return true;
            }
        }

        return false;
    }

    /**
     * Ignores an empty name and a file that is already being loaded; otherwise it starts the
     * loader and marks the name as loading.
     */
    void loadFile(final String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        // already loading this file
        if(filename.equals(loadingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // A queued load of this file is now running, so the queue entry is dropped and the saver
        // receiver will not start it again.
        if(filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Also sent by deleteCallback when the map itself deletes a file.
     */
    void broadcastDeleted(final String downloadKey, final String downloadPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FROM_URI", downloadKey);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.TO_PATH", downloadPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public void setItemFlag(final String key, final boolean flag) {
        if(currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * Carries both the item key and a message that a user can read.
     */
    void broadcastErrorFor(final String downloadKey, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILE", downloadKey);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null key or a missing set counts as not pending.
     */
    boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as download without force, without autoplay and without an autoplay intent.
     */
    public boolean queueDownload(final String urlString) {
        return download(urlString, false, false, null);
    }

    /**
     * Needs a connection and an item flagged as cached; it returns true in that case even when the
     * path is empty or the later deletion fails, and false otherwise.
     */
    public boolean deleteItem(final String itemKey) {
        if(currentCache != null && itemKey != null && itemKey.length() > 0 && ConnectivityChecker.isAvailable()) {
            if(currentCache.isCached(itemKey)) {
                final String filePath = currentCache.getPath(itemKey);
                if(filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if(file.exists()) {
                        // Deletion runs in FileDeleteTask. The entry changes only when the task
                        // reports success, in the map that held it, which outlives this service.
                        final AudioCacheMap cache = currentCache;
                        final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(final boolean isSuccess) {
                                if (isSuccess) {
                                    cache.setCached(itemKey, false);
                                    cache.setState(itemKey, CacheItem.ItemState.READY);
                                    broadcastDeleted(itemKey, filePath);
                                }else {
                                    broadcastErrorFor(itemKey, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        fileDeleteTask.execute(filePath);
                    }else {
                        currentCache.setCached(itemKey, false);
                        currentCache.setState(itemKey, CacheItem.ItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no current map, an empty item is returned instead of null.
     */
    public CacheItem getItem(final String key) {
        if(currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Only one client listener is kept; a new one replaces the old, and null stops forwarding.
     */
    public void setStatusListener(final AudioCacheManager.StatusListener listener) {
        clientListener = listener;
    }

    /**
     * True for any key the map holds, whether or not its file has been downloaded; isCached below
     * checks the cached flag instead.
     */
    public boolean isStored(final String key) {
        if(currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public boolean isCached(final String key) {
        if(currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Gives an empty string instead of null when there is no current map.
     */
    public String getItemPath(final String key) {
        if(currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Sent after a load replaces the current map or after a merge load finishes.
     */
    void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the saver or the loader reports that it cancelled work on this file.
     */
    void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions the channel id in
        // the builder is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Keeps the notification off the lock screen; low importance and no lights, vibration
            // or badge keep it quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map cleared by onDestroy, or the shared EMPTY map, is replaced so the service never
        // writes into EMPTY.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        // Needed because the field initializer created currentCache before statusForwarder was
        // assigned.
        currentCache.statusListener = statusForwarder;
        // Each receiver is created and registered only when it is not already there, so every one
        // is registered once.
        if(downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dalvofen.music.muslime.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.dalvofen.music.muslime.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.dalvofen.music.muslime.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.dalvofen.music.muslime.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.dalvofen.music.muslime.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, broadcastFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Any earlier save state is cleared when the saver receiver is registered, so a
                // new save is not blocked.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // Likewise clears any earlier loading state, so loadFile can start again.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final save below start even if a save of the same
            // file was running.
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves under currentFile only if there are unsaved changes; the map stays in the static
        // registry for the saver to read.
        saveIfChanged();
        if(currentCache != null) {
            // The map outlives the service in the registry, so its callbacks are detached to stop
            // it calling into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With no current map, the public getters and setters become no-ops or return empty
        // values.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action.equals("com.dalvofen.music.muslime.AudioCache.action.START")) {

        } else if(action.equals("com.dalvofen.music.muslime.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFile when no name is given; if both are empty, startSaver
            // ignores the empty name.
            String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes;
            // without it the save is forced.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.dalvofen.music.muslime.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Loads the named file, or currentFile when none is given, unless that file is already
            // loading.
            loadFile(filename);
        } else if(action.equals("com.dalvofen.music.muslime.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.dalvofen.music.muslime.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed on as force, so it skips the check for an item that is
            // already cached.
            final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
            final boolean autoplay = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.AUTOPLAY", false);
            final boolean overwrite = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.OVERWRITE", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvofen.music.muslime.extra.AUTOPLAY_INTENT");
            download(downloadKey, overwrite, autoplay, pendingIntent);
        } else if(action.equals("com.dalvofen.music.muslime.AudioCache.action.DELETE")) {
            final String itemKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
            deleteItem(itemKey);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only replies whose file name equals savingFile are handled; replies for other names are
     * ignored and savingFile stays as it is.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                if(filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Recorded only on a confirmed save, so a cancelled or failed save leaves the
                // changes counted as unsaved.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // clear saving state
                savingFile = "";

                // handle queued tasks
                if(queuedFile != null && queuedFile.length() > 0) {
                    // A load that waited for this save starts only now.
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }else if("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // A cancel for any name other than savingFile changes nothing.
                final String cacheName = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                if(cacheName != null && cacheName.equals(savingFile)) {
                    broadcastCancelled(cacheName);

                    // clear saving state
                    savingFile = "";

                    // handle queued tasks
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            }else if ("com.dalvofen.music.muslime.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Sends a general error with no key; after it, the queued load runs just as on
                    // success.
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes: a plain load replaces the current map, and a
     * MERGE_AND_DELETE load folds another file into it and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                if(cacheName == null || cacheName.length() <= 0) {
                    return;
                }

                // When the loader sends no flag, the load is treated as a plain load.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    // A load for a file that is not current only ends that load; the loader has
                    // registered its map under its name.
                    if(cacheName.equals(currentFile)) {
                        // switchCache finds the map the loader registered and merges into it what
                        // the service had gathered in the meantime.
                        switchCache(cacheName, true);

                        if(cacheName.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // The merged map differs from the file on disk, so it is marked changed
                        // and saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheName);
                        loadingFile = "";
                    }else if(cacheName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    return;
                }

                // merge the loaded map into the current one, then drop its file
                boolean merged = false;
                // Merging runs only for a file other than the current one; a merge request for
                // currentFile does nothing and sends no broadcast.
                if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentFile))
                {
                    // The loader has registered the map it read under this name; if none is there,
                    // nothing is merged.
                    final AudioCacheMap loadedMap = getCache(cacheName);
                    if (loadedMap != null) {
                        loadedMap.deleteCallback = deleteCallback;
                        loadedMap.statusListener = statusForwarder;
                        if (loadedMap != currentCache && currentCache != null) {
                            loadedMap.merge(currentCache);
                        }
                        // The loaded map takes the place of the current one and keeps the items
                        // merged from it.
                        currentCache = loadedMap;
                        // Re-registered under the current name, so saving currentFile writes the
                        // merged result.
                        putCache(currentFile, currentCache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // folder.
                        final File fileToDelete = getFileStreamPath(cacheName);
                        final String filePath = fileToDelete.getAbsolutePath();
                        if (fileToDelete.exists()) {
                            final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(final boolean isSuccess) {}
                            });
                            fileDeleteTask.execute(filePath);
                        }

                        // Flags the source file so isNotFound reports it and a later merge of it
                        // is not needed.
                        markNotFound(AudioCacheService.this, cacheName);
                        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
                            // The source name no longer has its own map; the map now lives only
                            // under currentFile.
                            cacheMaps.remove(cacheName);
                        }

                        merged = true;
                    }
                }
                // Broadcast and change stamp happen only when a merge really took place.
                if (merged) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheName);
                }
            }else if("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                // Only a cancel for the file now loading is reported.
                if(cacheName != null && cacheName.equals(loadingFile)) {
                    broadcastCancelled(cacheName);
                    loadingFile = "";
                }
            }else if("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing source file just records the flag, with no error
                // broadcast; a plain load of the current loading file reports a general error.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }else if ("com.dalvofen.music.muslime.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.dalvofen.music.muslime.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored, so loadingFile is not cleared
                // for them.
                if(mergeAndDelete) {
                    return;
                }

                if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Matches each downloader reply to the cache file it was started for; replies for another file
     * still change the current map when it holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheName = intent.getStringExtra("com.dalvofen.music.muslime.extra.AUDIO_CACHE_FILENAME");
            // True only when the reply names the file that is current now; currentFile may have
            // changed since the download started.
            boolean cacheEqualsCurrent = (cacheName != null && cacheName.equals(currentFile));
            if("com.dalvofen.music.muslime.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                // A reply that belongs to another file and whose key is absent from the current
                // map is ignored here.
                if(!cacheEqualsCurrent && !currentCache.contains(downloadKey)) {
                    return;
                }
                final String downloadPath = intent.getStringExtra("com.dalvofen.music.muslime.extra.TO_PATH");
                currentCache.setState(downloadKey, CacheItem.ItemState.DOWNLOADING);
                // Downloads started outside this service become pending as well, so their finish
                // handlers count them.
                addPending(downloadKey);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FROM_URI", downloadKey);
                broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.TO_PATH", downloadPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The DOWNLOADING action never matches the tests below, so starting this chain with a
            // plain if does not run two branches.
            if("com.dalvofen.music.muslime.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
                if(downloadKey == null || downloadKey.length() == 0) {
                    return;
                }
                // The cached flag and DOWNLOADED state are set only for the current file or for a
                // key the current map holds.
                if(cacheEqualsCurrent || currentCache.contains(downloadKey)) {
                    final String downloadPath = intent.getStringExtra("com.dalvofen.music.muslime.extra.TO_PATH");
                    currentCache.setCached(downloadKey, true);
                    currentCache.setState(downloadKey, CacheItem.ItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.AUTOPLAY", false);
                    if(autoplay) {
                        // The autoplay intent is fired once the file is on disk; if its sender has
                        // cancelled it, the error is ignored.
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvofen.music.muslime.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }catch(PendingIntent.CanceledException exc)
                            {}
                        }
                    }

                    // Worked out before the key leaves pendingDownloads, because isPending would
                    // be false after the removal.
                    boolean updateActiveCounter = cacheEqualsCurrent || isPending(downloadKey);

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Sent before the counter drops, so listeners hear of the file before the
                    // foreground notification goes away.
                    broadcastDownloaded(downloadKey, downloadPath);

                    if(updateActiveCounter) {
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save is started before leaving the foreground;
                            // stopForeground(true) also removes the progress notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download that belongs to another cache file, AudioCacheUpdater is started
                // to record the result in that file; its reply comes back to
                // AudioCacheUpdaterReceiver.
                if(!cacheEqualsCurrent) {
                    // update related cache log file
                    final String downloadPath = intent.getStringExtra("com.dalvofen.music.muslime.extra.TO_PATH");
                    if(cacheName != null && !cacheName.isEmpty() && downloadKey != null && !downloadKey.isEmpty() && downloadPath != null && !downloadPath.isEmpty()) {
                        final Intent cacheUpdaterIntent = new Intent("com.dalvofen.music.muslime.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all of the downloader's extras, so autoplay and its intent
                            // travel with the request.
                            cacheUpdaterIntent.putExtras(intent.getExtras());
                        }
                        cacheUpdaterIntent.putExtra("com.dalvofen.music.muslime.extra.AUDIO_CACHE_FILENAME", cacheName);
                        cacheUpdaterIntent.putExtra("com.dalvofen.music.muslime.extra.KEY", downloadKey);
                        cacheUpdaterIntent.putExtra("com.dalvofen.music.muslime.extra.PATH", downloadPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                    }
                }
            }else if("com.dalvofen.music.muslime.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                // Progress for a download that belongs to another file and is absent from the
                // current map is not shown.
                if(!cacheEqualsCurrent && !currentCache.contains(downloadKey)) {
                    return;
                }
                final long writtenBytes = intent.getLongExtra("com.dalvofen.music.muslime.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.dalvofen.music.muslime.extra.TOTAL_BYTES", 0);
                final String downloadPath = intent.getStringExtra("com.dalvofen.music.muslime.extra.TO_PATH");
                String pureFileName = "";
                if(downloadPath != null) {
                    // Takes the part after the last slash, or after the last backslash if there is
                    // no slash: "/files/a.mp3" gives "a.mp3", and a path with neither sign is used
                    // whole.
                    int offsetToPath = downloadPath.lastIndexOf('/');
                    if(offsetToPath < 0) {
                        offsetToPath = downloadPath.lastIndexOf('\\');
                    }
                    pureFileName = offsetToPath >= 0 ? downloadPath.substring(offsetToPath + 1) : downloadPath;
                }
                // The byte counts are cast to int because the notification progress bar takes int
                // values.
                Notification notification = getNotificationBuilder().setContentText(pureFileName)
                        .setProgress((int)totalBytes,(int)writtenBytes, false)
                        .build();
                // Reuses the foreground notification id, so this update replaces the notification
                // that download started.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }else if("com.dalvofen.music.muslime.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                if(!cacheEqualsCurrent && !currentCache.contains(downloadKey)) {
                    return;
                }
                // The item is marked CANCELLED whether or not the download counts toward
                // activeDownloads.
                currentCache.setState(downloadKey, CacheItem.ItemState.CANCELLED);
                // As with DOWNLOADED, this is worked out before the key is removed from the
                // pending set.
                boolean updateActiveCounter = cacheEqualsCurrent || isPending(downloadKey);
                if(updateActiveCounter) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }else if("com.dalvofen.music.muslime.FileDownloader.broadcast.ERROR".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                if(!cacheEqualsCurrent && !currentCache.contains(downloadKey)) {
                    return;
                }
                // The message from the downloader is forwarded when there is one; without it a
                // general error with no key is sent.
                currentCache.setState(downloadKey, CacheItem.ItemState.ERROR);
                final String errorMessage = intent.getStringExtra("com.dalvofen.music.muslime.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvofen.music.muslime.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.dalvofen.music.muslime.extra.FILE", downloadKey);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }else {
                    broadcastError();
                }
                // A failed download ends the same way as a cancelled one: the key leaves the
                // pending set and the counter may drop to zero.
                boolean updateActiveCounter = cacheEqualsCurrent || isPending(downloadKey);
                if(updateActiveCounter) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads in a cache file other than
     * the current one; only keys still pending lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.KEY");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                final String downloadPath = intent.getStringExtra("com.dalvofen.music.muslime.extra.PATH");
                // Autoplay is fired here as well, once the other cache file has recorded the
                // download.
                boolean autoplay = intent.getBooleanExtra("com.dalvofen.music.muslime.extra.AUTOPLAY", false);
                if(autoplay) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvofen.music.muslime.extra.AUTOPLAY_INTENT");
                    if(pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }catch(PendingIntent.CanceledException exc)
                        {}
                    }
                }
                // A pending key is removed and counted down; a key that is not pending only gets
                // the DOWNLOADED broadcast.
                if(isPending(downloadKey)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(downloadKey, downloadPath);
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }else {
                    broadcastDownloaded(downloadKey, downloadPath);
                }
            }else if("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.KEY");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                // A cancelled update ends the pending download without a DOWNLOADED broadcast.
                if(isPending(downloadKey)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }else if("com.dalvofen.music.muslime.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.dalvofen.music.muslime.extra.KEY");
                if(downloadKey == null || downloadKey.length() <= 0) {
                    return;
                }
                // A failed update is counted down the same way, and no error broadcast is sent.
                if(isPending(downloadKey)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
