/*
 * Holds a playlist's header fields and ordered tracks and moves them between three forms: an
 * app-private binary file, a PlaylistStore and the string arrays fed to a PlaylistExpander.
 * PlaylistStore.load reads a timestamp, six header strings, an int count and four strings per
 * track; write emits the same sequence, so the two must change together. Both the store and the
 * expander carry a volatile state, and their loops check it for CANCELLED between tracks to stop
 * early.
 */
package com.dalvofen.music.muslime;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. It is read and written through a PlaylistStore and built
 * from string-array resources through a PlaylistExpander.
 */
public class Playlist {
    String playlistId;
    String title;
    String fileName;
    String subtitle;
    String description;
    String trackTypes;
    /**
     * Only the reference is final; the loaders fill the list in place.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    /**
     * Copies the store's header and track list; the Track objects are shared, not copied. The
     * store must already hold a playlist, else this throws NullPointerException.
     */
    public Playlist(PlaylistStore store, Context context) {
        this(store.playlist.playlistId, store.playlist.title);
        fileName = store.playlist.fileName;
        subtitle = store.playlist.subtitle;
        description = store.playlist.description;
        trackTypes = store.playlist.trackTypes;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * One track: its file (a path or URL the player opens), title, description and type.
     */
    static class Track {
        /**
         * All fields are final, so one Track can be shared by several playlists.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads and writes a playlist in an app-private file: the time of saving, the header, then the
     * tracks.
     */
    static class PlaylistStore {
        enum PlaylistStoreState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a write from any thread is seen at the next check in load's loop.
         */
        volatile PlaylistStoreState state = PlaylistStoreState.NEW;
        // the time the file was saved, in milliseconds
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Every state but CANCELLED counts, FAILED and NEW included.
         */
        boolean isValid() {
            return state != PlaylistStoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, which also sets FAILED and is rethrown.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistStoreState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Arguments are evaluated left to right, so the first string read is the id and
                // the second the title, as write orders them.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.fileName = in.readUTF();
                loaded.subtitle = in.readUTF();
                loaded.description = in.readUTF();
                loaded.trackTypes = in.readUTF();
                // When cancelled mid-way the loop stops, the partial playlist is still kept, and
                // the state stays CANCELLED instead of LOADED.
                for (int count = in.readInt(); count > 0 && isValid(); count--) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
                if (isValid()) {
                    state = PlaylistStoreState.LOADED;
                }
            } catch (IOException e) {
                // Any read error, including end of file in a short file, sets FAILED even after a
                // cancel.
                state = PlaylistStoreState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the current time, not the loaded timestamp, so each save renews it; state is not
         * touched and the stream is left open for the caller.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeLong(System.currentTimeMillis());
            writeString(out, playlist.playlistId);
            writeString(out, playlist.title);
            writeString(out, playlist.fileName);
            writeString(out, playlist.subtitle);
            writeString(out, playlist.description);
            writeString(out, playlist.trackTypes);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        // null is written as ""
        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A null field therefore reads back from load as an empty string.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist with the given header and one track per entry of the resource arrays.
     */
    static class PlaylistExpander {
        enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * build moves it from PENDING through RUNNING to DONE; cancel may set CANCELLED at any
         * point.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        String fileName;
        String subtitle;
        String description;
        String trackTypes;
        private final String playlistId;
        private final String title;
        private String[] files, titles, descriptions, types;

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * The arrays are kept by reference; build indexes all four up to files.length, so the
         * others must be at least that long.
         */
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistExpanderState.RUNNING;
            Playlist playlist = new Playlist(playlistId, title);
            playlist.fileName = fileName;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.trackTypes = trackTypes;
            // Cancellation is checked before each track; three files with a cancel after the first
            // add yield null, not a one-track playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistExpanderState.DONE;
            return playlist;
        }

        /**
         * Only sets the flag; a running build notices it at its next check.
         */
        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
