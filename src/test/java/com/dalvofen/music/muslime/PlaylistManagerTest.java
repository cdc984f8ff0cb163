/*
 * Drives PlaylistManager as a started service through load, expand, save and cancel requests, and
 * checks each local broadcast it sends against the status stored in preferences. setUp clears the
 * shared current playlist and registers one receiver for the five broadcast actions, whose intents
 * pile up in got. send reuses a single ServiceController and gives each request a fresh start id.
 * expect waits for the next unread broadcast and advances seen, so broadcasts must be consumed in
 * arrival order. tearDown then fails on any broadcast that no expect call consumed.
 */
package com.dalvofen.music.muslime;

import static com.dalvofen.music.muslime.PlaylistManager.*;
import static com.dalvofen.music.muslime.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataOutputStream;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the service actions and B the broadcast actions, while X is the extras prefix
     * written out in full rather than derived from P.
     */
    static final String P = getActionPrefix(), B = P + "broadcast.",
            X = "com.dalvofen.music.muslime.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * got keeps every broadcast received, seen is the index of the next one expect consumes, and n
     * counts start ids across send calls.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver rx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    ServiceController<PlaylistManager> sc;
    int n, seen;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so it is reset before each one.
        setCurrentPlaylist(null);
        IntentFilter f = new IntentFilter();
        // The default category is added so that broadcasts carrying it still match this filter.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_NOT_LOADED PLAYLIST_SAVED ERROR".split(" ")) {
            f.addAction(B + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(rx, f);
    }

    /** No broadcast beyond those expected. */
    @After
    public void tearDown() throws Exception {
        // Background work may broadcast late, so the test waits briefly and drains the main looper
        // before checking for leftovers.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rx);
        // The subList holds only unconsumed broadcasts and prints as "[]" when there are none.
        assertEquals("unexpected broadcasts", "[]", got.subList(seen, got.size()).toString());
    }

    static Playlist pl() {
        return new Playlist.PlaylistExpander("id", "title").withResources(new String[] {"f1", "f2"},
                new String[] {"t1", "t2"}, new String[] {"d1", "d2"}, new String[] {"y1", "y2"}).build();
    }

    /**
     * Flattens a playlist so two playlists compare by content; pl() gives
     * id/title|f1,t1,d1,y1|f2,t2,d2,y2.
     */
    static String str(Playlist p) {
        String s = p.playlistId + "/" + p.title;
        for (Playlist.Track t : p.tracks) {
            s += "|" + t.file + "," + t.title + "," + t.description + "," + t.type;
        }
        return s;
    }

    Intent req(String action) {
        return new Intent(P + "action." + action, null, app, PlaylistManager.class);
    }

    /**
     * One framework string array serves as the files, titles, descriptions and track types, so
     * each track's fields come from the same strings.
     */
    Intent expandReq() {
        Intent i = req("EXPAND");
        for (String e : "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")) {
            i.putExtra(X + e + "_RES_ID", android.R.array.emailAddressTypes);
        }
        return i;
    }

    PlaylistManager send(Intent i) {
        // The first call builds and creates the service, and later calls only swap in the new
        // intent on the same instance.
        sc = sc == null ? Robolectric.buildService(PlaylistManager.class, i).create() : sc.withIntent(i);
        sc.startCommand(0, ++n);
        return sc.get();
    }

    /** Next broadcast: name, STATUS extra (errors only), stored status. */
    Intent expect(String name, PlaylistStatus st) {
        Await.until(() -> got.size() > seen);
        Intent i = got.get(seen++);
        assertEquals(B + name, i.getAction());
        if (st != null) {
            // The STATUS extra is expected only on ERROR and PLAYLIST_NOT_LOADED broadcasts and
            // must be absent otherwise. A null st skips both checks.
            assertEquals(name.matches("ERROR|PLAYLIST_NOT_LOADED") ? st.name() : null, i.getStringExtra(X + "STATUS"));
            assertEquals(st, readStatus(app));
        }
        return i;
    }

    @Test
    public void load() throws Exception {
        assertEquals(UNKNOWN, readStatus(app));
        // Writes pl() to the private file "a" so the load below has something to read.
        try (DataOutputStream o = new DataOutputStream(app.openFileOutput("a", 0))) {
            new Playlist.PlaylistStore(pl()).write(o);
        }
        send(buildLoadIntent(app, "a"));
        Intent i = expect("PLAYLIST_LOADED", FRESH);
        assertEquals("a", i.getStringExtra(X + "FILENAME"));
        assertEquals("id", i.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(str(pl()), str(getCurrentPlaylist()));
        // AudioService got it: the soundboard plays its first track
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("f1"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals("t1", Robolectric.buildService(SoundboardService.class, new Intent(SoundboardService.ACTION_PLAY))
                .create().startCommand(0, 1).get().getTrackTitle());
        // After sleeping 5 ms, a one-millisecond max age makes file "a" too old, so it is reported
        // STALE instead of loaded.
        Thread.sleep(5);
        send(buildLoadIntent(app, "a").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("a", expect("PLAYLIST_NOT_LOADED", STALE).getStringExtra(X + "FILENAME"));
        // File "b" was never written, giving NOT_FOUND. The empty name below fails as
        // ERROR_LOADING instead.
        send(buildLoadIntent(app, "b"));
        expect("PLAYLIST_NOT_LOADED", NOT_FOUND);
        send(buildLoadIntent(app, ""));
        expect("ERROR", ERROR_LOADING);
        assertFalse(isLoading(app));
    }

    @Test
    public void expand() {
        // With no current playlist, expanding fails.
        send(expandReq());
        expect("ERROR", ERROR_EXPANDING);
        setCurrentPlaylist(pl());
        send(expandReq());
        assertEquals("id", expect("PLAYLIST_EXPANDED", EXPANDED).getStringExtra(X + "PLAYLIST_ID"));
        assertFalse(isExpanding(app) || isLoading(app) || isSaving(app));
        String[] e = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist p = getCurrentPlaylist();
        assertEquals(e.length, p.tracks.size());
        assertEquals(e[e.length - 1], p.tracks.get(e.length - 1).type);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(e[0], Robolectric.buildService(SoundboardService.class, new Intent(SoundboardService.ACTION_PLAY))
                .create().startCommand(0, 1).get().getTrackTitle());
        // Saving after expanding yields two broadcasts. The first carries no stored-status check
        // because the status has already moved on to SAVED.
        send(expandReq().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "e"));
        expect("PLAYLIST_EXPANDED", null);
        assertEquals("e", expect("PLAYLIST_SAVED", SAVED).getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("e").exists());
    }

    @Test
    public void save() {
        // A save fails without a playlist, then fails again without a filename, and succeeds only
        // when it has both.
        send(req("SAVE").putExtra(X + "FILENAME", "s"));
        expect("ERROR", ERROR_SAVING);
        setCurrentPlaylist(pl());
        send(req("SAVE"));
        expect("ERROR", ERROR_SAVING);
        send(req("SAVE").putExtra(X + "FILENAME", "s"));
        assertEquals("s", expect("PLAYLIST_SAVED", SAVED).getStringExtra(X + "FILENAME"));
        assertFalse(isSaving(app));
        setCurrentPlaylist(null);
        send(buildLoadIntent(app, "s"));
        expect("PLAYLIST_LOADED", FRESH);
        assertEquals(str(pl()), str(getCurrentPlaylist()));
        // The preferences file is named by P without its trailing dot, and the status is kept
        // under the key "STATUS". EXPANDING counts as loading, saving and expanding, while SAVING
        // counts only as saving.
        SharedPreferences.Editor ed = app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit();
        ed.putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
        ed.putString("STATUS", "SAVING").commit();
        assertTrue(isSaving(app) && !isLoading(app) && !isExpanding(app));
    }

    @Test
    public void cancel() {
        setCurrentPlaylist(pl());
        // The service is created without an intent so that its worker looper can be paused before
        // any request is queued.
        sc = Robolectric.buildService(PlaylistManager.class).create();
        // Worker held: IntentService's own stopSelf(startId) must not be what we see.
        Looper worker = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // The CANCEL request stops the service by itself even while the worker is held.
        assertTrue(shadowOf(send(req("CANCEL"))).isStoppedBySelf());
        shadowOf(worker).unPause();
        // Once the worker resumes, the following load and expand requests each report a cancelled
        // error.
        send(buildLoadIntent(app, "a"));
        expect("ERROR", CANCELLED_LOADING);
        send(expandReq());
        expect("ERROR", CANCELLED_EXPANDING);
    }
}
