/*
 * Keeps an in-memory table from download URL to CacheItem and moves it to and from an app-private
 * file with DataInput and DataOutput streams. load builds a fresh map from an int count followed
 * by, per entry, the key, file name, cached flag, state name and progress; save writes those
 * fields in the same order, so the two must change together. The setters create a missing entry
 * through getOrAdd, while getItem never adds one. merge folds another map into this one and hands
 * file deletions to FileDeleteTask, reporting each outcome through deleteCallback.
 */
package com.dalvofen.music.muslime;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps download URLs (the keys) to CacheItems. Every state change is told to statusListener. A
 * map is stored in an app-private file: the entry count, then each key with its item.
 */
public class AudioCacheMap {
    /**
     * Told, on the main thread by way of FileDeleteTask, of each file that merge tried to delete:
     * the key, the full path and whether File.delete succeeded.
     */
    interface MapDeleteCallback {
        void onDeleted(String key, String filename, boolean isSuccess);
    }

    /**
     * One shared instance with no delete callback; its entries and listener are shared by every
     * holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the loader, saver and updater threads read and write maps beside the main thread
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * May be null, in which case merge deletes replaced files without reporting.
     */
    MapDeleteCallback deleteCallback;
    /**
     * Called only by setState, and only when the state really changes; null means nobody is told.
     */
    AudioCacheManager.StatusListener statusListener;

    AudioCacheMap(final MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * A missing file surfaces as the FileNotFoundException from openFileInput, which the loader
     * and updater tell apart from other IOExceptions.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count comes first; a count of 2 means two key-plus-item records follow, and zero
            // or less yields an empty map.
            for(int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is no ItemState
                // constant; the catch below turns it into an IOException so callers handle one
                // failure type.
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }catch(IllegalArgumentException e) {
            throw new IOException("Unknown item state in " + filename, e);
        }
        return map;
    }

    void save(final Context context, final String filename) throws IOException {
        // Copying first keeps the count written below equal to the entries written, even while
        // other threads change the live map.
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().cached);
                // The state is stored by name, so renaming a constant makes files already written
                // fail to load.
                out.writeUTF(entry.getValue().state.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }

    /**
     * Null is checked first because ConcurrentHashMap rejects null keys.
     */
    boolean contains(final String key) {
        return key != null && items.containsKey(key);
    }

    // An unknown key gives an empty item.
    CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An unknown key gets a default item: empty file name, not cached, READY, progress 0.
     */
    private CacheItem getOrAdd(final String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isCached(final String key) {
        return getItem(key).cached;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "muslime").getPath();
    }

    String getPath(final String key) {
        return new File(getDirectory(), getItem(key).fileName).getPath();
    }

    /**
     * The key is not used; each call returns a fresh random UUID string, so one key gets a new
     * name every time.
     */
    String createFileName(final String key) {
        return UUID.randomUUID().toString();
    }

    void setFileName(final String key, final String fileName) {
        getOrAdd(key).fileName = fileName;
    }

    void setCached(final String key, final boolean cached) {
        getOrAdd(key).cached = cached;
    }

    void setProgress(final String key, final int progress) {
        getOrAdd(key).progress = progress;
    }

    /**
     * Setting DOWNLOADED twice notifies once; the listener runs on whichever thread calls
     * setState.
     */
    void setState(final String key, final CacheItem.ItemState state) {
        final CacheItem item = getOrAdd(key);
        if(item.state != state) {
            item.state = state;
            if(statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Takes the other map's entries that this one lacks or holds uncached. Where both hold a key
     * cached under different files, this entry stays and the other's file is deleted.
     */
    void merge(final AudioCacheMap other) {
        // Example: other holds K cached as a.mp3; if this map lacks K or holds it uncached,
        // other's item object itself is put here, not a copy; if this map holds K cached as b.mp3,
        // b.mp3 stays and a.mp3 is deleted.
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem mine = items.get(key);
            if(mine == null || !mine.cached) {
                items.put(key, entry.getValue());
            }else if(entry.getValue().cached && !mine.fileName.equals(entry.getValue().fileName)) {
                // Built from other's item, so it names the file this map does not keep.
                final String path = other.getPath(key);
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(final boolean isSuccess) {
                        if(deleteCallback != null) {
                            deleteCallback.onDeleted(key, path, isSuccess);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
