/*
 * Exercises SoundboardService's playback actions against Robolectric's media player and audio
 * manager shadows. setUp first expands a playlist from a framework string array through
 * PlaylistManager and waits until it is current with EXPANDED status. It then registers one-minute
 * media info for every track file so the shadow player can prepare them, and sends PLAY. send
 * keeps one controller, bumps the start id and idles the main looper, so each command's effects
 * are visible when it returns. The tests read the service's playbackState, player, focusState and
 * audioFocusRequest fields directly.
 */
package com.dalvofen.music.muslime;

import static com.dalvofen.music.muslime.AudioService.PlaybackState.*;
import static com.dalvofen.music.muslime.SoundboardService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private Application app;
    private ShadowAudioManager audio;
    private List<Playlist.Track> tracks;
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private int startId;

    // Expands a playlist through the playlist manager, then PLAYs its first track
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        String[] none = {};
        // The seed is empty, and the wait below compares against it by identity. A replaced
        // playlist with EXPANDED status therefore shows that the expansion has finished.
        Playlist seed = new Playlist.PlaylistExpander("id", "Board").withResources(none, none, none, none).build();
        PlaylistManager.setCurrentPlaylist(seed);
        String extra = "com.dalvofen.music.muslime.PlaylistManager.extra.";
        int array = android.R.array.emailAddressTypes;
        Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", array).putExtra(extra + "TITLES_RES_ID", array)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", array).putExtra(extra + "TRACK_TYPES_RES_ID", array);
        Robolectric.buildService(PlaylistManager.class, expand).create().startCommand(0, 1);
        Await.until(() -> PlaylistManager.getCurrentPlaylist() != seed
                && PlaylistManager.readStatus(app) == PlaylistStatus.EXPANDED);
        tracks = PlaylistManager.getCurrentPlaylist().tracks;
        // Skipping needs a second track.
        assertTrue(tracks.size() > 1);
        for (Playlist.Track track : tracks) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.file), new MediaInfo(60000, 0));
        }
        send(new Intent(ACTION_PLAY));
        service = controller.get();
    }

    private void send(Intent intent) {
        intent.setClass(app, SoundboardService.class);
        if (controller == null) {
            controller = Robolectric.buildService(SoundboardService.class, intent).create();
        }
        // create does not start the service, so startCommand runs on the first call as well.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) { send(new Intent(action)); }

    private String notificationText() {
        // The notification text reads "<title> (Playing)" while a track plays.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertPlaying(boolean playing) {
        // Checks that the service's own state field and the real player agree.
        assertEquals(playing ? Playing : Paused, service.playbackState);
        assertEquals(playing, service.player.isPlaying());
    }

    /**
     * Advancing the main looper clock by two seconds moves the shadow player's position forward,
     * so it is at least 2000 ms afterwards.
     */
    private void elapse() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    @Test
    public void playPlaysFirstTrackAndRestartsWhenPlaying() {
        assertPlaying(true);
        assertEquals(tracks.get(0).title, service.getTrackTitle());
        assertEquals(DataSource.toDataSource(tracks.get(0).file), shadowOf(service.player).getDataSource());
        assertEquals(tracks.get(0).title + " (Playing)", notificationText());
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        assertSame(service.audioFocusRequest, focus.audioFocusRequest);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        elapse();
        assertTrue(service.player.getCurrentPosition() >= 2000);
        // PLAY while already playing rewinds to 0 and reuses the earlier focus request rather than
        // asking again.
        send(ACTION_PLAY);
        assertSame("focus is requested once", focus, audio.getLastAudioFocusRequest());
        assertEquals(0, service.player.getCurrentPosition());
        assertPlaying(true);
    }

    @Test
    public void pauseAndConditionalActions() {
        send(ACTION_PAUSE);
        assertPlaying(false);
        // The conditional actions act only when their condition holds, so the second
        // PAUSE_IF_PLAYING leaves playback paused.
        send(ACTION_PLAY_IF_PAUSED);
        assertPlaying(true);
        send(ACTION_PAUSE_IF_PLAYING);
        assertPlaying(false);
        send(ACTION_PAUSE_IF_PLAYING);
        assertPlaying(false);
        send(ACTION_STOP);
        // After STOP there is no player, so PLAY_IF_PAUSED does nothing and playback stays
        // stopped.
        send(ACTION_PLAY_IF_PAUSED);
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
    }

    @Test
    public void skipPlaysNextTrackAndRewindGoesBackToStart() {
        send(ACTION_SKIP);
        assertPlaying(true);
        // SKIP loads the second track's file into the player and titles the notification with it.
        assertEquals(DataSource.toDataSource(tracks.get(1).file), shadowOf(service.player).getDataSource());
        assertEquals(tracks.get(1).title + " (Playing)", notificationText());
        elapse();
        send(ACTION_REWIND);
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void stopReleasesPlayerAndFocusAndLeavesForeground() {
        ShadowMediaPlayer player = shadowOf(service.player);
        // STOP releases the player to END, abandons the same focus request that PLAY made, and
        // leaves the foreground.
        send(ACTION_STOP);
        assertEquals(State.END, player.getState());
        assertNull(service.player);
        assertEquals(Stopped, service.playbackState);
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheIntentData() {
        String url = "https://example.com/sound.mp3";
        // The URL needs its own media info for the shadow player to prepare it, and the URL itself
        // becomes the notification title.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
        send(new Intent(ACTION_URL, Uri.parse(url)));
        assertPlaying(true);
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
        assertEquals(url + " (Playing)", notificationText());
    }

    @Test
    public void becomingNoisyAndFocusLossPause() {
        // The noisy-audio broadcast goes through the app, and the looper must idle to deliver it
        // before playback is checked.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(false);
        send(ACTION_PLAY);
        assertPlaying(true);
        // Focus loss reaches the service through the listener held in its last focus request, and
        // it pauses playback and drops focus.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPlaying(false);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void bindingReturnsTheService() {
        // onBind returns a ServiceBinder whose getService yields this very service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class));
        assertSame(service, binder.getService());
    }
}
