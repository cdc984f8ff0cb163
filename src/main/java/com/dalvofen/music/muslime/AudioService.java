/*
 * Drives one MediaAudioPlayer through Stopped, Preparing, Playing and Paused and keeps the service
 * in the foreground with a notification whose buttons send the subclass's action strings back to
 * it. The playlist and track index are static and volatile, set from another thread, and each
 * method reads the playlist once into a local before use. play, skip and playUrl request focus and
 * then go through prepare, which swaps in a new player and calls prepareAsync, leaving the move
 * out of Preparing to the onPrepared callback. stop and focus loss go the other way, through pause
 * or releasePlayer.
 */
package com.dalvofen.music.muslime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays the tracks of the current playlist (or a URL) in the foreground, with audio
 * focus. Subclasses name the actions, the kinds of player and notification, and handle the focus
 * requests and playback hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocus }

    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    // Set by the playlist manager from its worker thread
    private static volatile Playlist playlist;
    /**
     * skip advances it and prepareTrack takes it modulo the track count, so an index left from a
     * longer playlist still selects a valid track.
     */
    private static volatile int trackIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Null while stopped, after a failed setDataSource, or when getPlayerKind is not 1.
     */
    MediaAudioPlayer player;
    AudioFocusListener focusListener = new AudioFocusListener();
    private String trackTitle;
    private String notificationText;

    abstract AudioFocusRequest getAudioFocusRequest();

    /**
     * Only kind 1 makes createPlayer build a player; any other kind leaves player null and nothing
     * plays.
     */
    abstract int getPlayerKind();

    /**
     * Only kind 2 makes updateNotification post anything.
     */
    abstract int getNotificationKind();

    /**
     * Called before every play, playUrl and skip; abandonAudioFocus is called only from stop.
     */
    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /**
     * Called after setDataSource succeeds and just before preparation starts.
     */
    protected abstract void onTrackChanged(String trackName);

    /**
     * Called from pause with the position reached, in milliseconds.
     */
    protected abstract void onTrackProgress(String trackName, long progressMs);

    protected abstract void onPlaybackReset();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    /**
     * Called only when a player existed and was released.
     */
    protected abstract void onPlayerReleased();

    /**
     * Both callbacks replace the playlist and restart at the first track; a player already running
     * is left alone until the next prepareTrack.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        setPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        setPlaylist(expanded);
    }

    /**
     * The index is reset before the playlist is published; by volatile ordering, a thread that
     * reads the new playlist and then the index sees the reset or a later value.
     */
    private static void setPlaylist(Playlist newPlaylist) {
        trackIndex = 0;
        playlist = newPlaylist;
    }

    /**
     * Media usage and music content type, set on each new player before its data source.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    String getTrackTitle() {
        return trackTitle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; IMPORTANCE_LOW posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player before the service goes away, also calling onPlayerReleased.
        releasePlayer();
        super.onDestroy();
    }

    // Resumes a paused track, or starts the current playlist track when stopped
    void play(Intent playIntent) {
        // Focus is asked for on every call; when already Playing or Preparing, nothing else
        // happens.
        requestAudioFocus();
        if (playbackState == PlaybackState.Paused && player != null) {
            setPlaybackState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Stopped || player == null) {
            prepareTrack();
        }
    }

    void playUrl(Intent urlIntent) {
        // The data string serves as both source and title; a null URL does nothing, not even a
        // focus request.
        String url = urlIntent.getDataString();
        if (url != null) {
            requestAudioFocus();
            prepare(url, url);
        }
    }

    void pause(boolean updateNotification) {
        // During Preparing, Paused or Stopped the call does nothing.
        if (playbackState != PlaybackState.Playing || player == null) {
            return;
        }
        player.pause();
        playbackState = PlaybackState.Paused;
        onTrackProgress(trackTitle, player.getCurrentPosition());
        onPlaybackPaused();
        if (updateNotification) {
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent playIntent) {
        if (playbackState == PlaybackState.Paused) {
            play(playIntent);
        }
    }

    // Plays the next track, wrapping around at the end
    void skip() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        // Example: with 3 tracks, index 2 wraps to 0. skip moves on from any state and always
        // prepares a new player.
        trackIndex = (trackIndex + 1) % current.tracks.size();
        requestAudioFocus();
        prepareTrack();
    }

    void stop() {
        // In every state the player is then released, onPlayerReleased and onPlaybackStopped
        // follow in that order, focus is abandoned and the notification removed.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            player.stop();
        }
        releasePlayer();
        playbackState = PlaybackState.Stopped;
        onPlaybackStopped();
        abandonAudioFocus();
        stopForeground(true);
    }

    void rewind() {
        // A player still preparing cannot seek
        if (player != null && playbackState != PlaybackState.Preparing) {
            player.seekTo(0);
        }
        onPlaybackReset();
    }

    // Setting Playing starts the prepared player
    void setPlaybackState(PlaybackState state) {
        // With a null player, Playing is only recorded and nothing starts.
        playbackState = state;
        if (state == PlaybackState.Playing && player != null) {
            player.start();
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        // Kinds other than 2 post nothing and never enter the foreground through here.
        if (getNotificationKind() != 2) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(notificationText);
        addAction(builder, android.R.drawable.ic_media_play, R.string.audio_action_play, getPlayAction());
        addAction(builder, android.R.drawable.ic_media_pause, R.string.audio_action_pause, getPauseAction());
        addAction(builder, android.R.drawable.ic_menu_close_clear_cancel, R.string.audio_action_stop, getStopAction());
        addAction(builder, android.R.drawable.ic_media_next, R.string.audio_action_skip, getSkipAction());
        addAction(builder, android.R.drawable.ic_media_rew, R.string.audio_action_rewind, getRewindAction());
        // Each call rebuilds the notification with the current text and all five buttons and
        // replaces the previous one under the same id.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void addAction(NotificationCompat.Builder builder, int icon, int titleId, String action) {
        // Every button uses request code 0, so the intents differ only by action;
        // FLAG_UPDATE_CURRENT refreshes an existing one and FLAG_IMMUTABLE keeps senders from
        // altering it. getClass() aims it at the concrete subclass.
        PendingIntent intent = PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(icon, getString(titleId), intent);
    }

    private void prepareTrack() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        // Example: a leftover index 4 with 3 tracks plays the track at index 1.
        Playlist.Track track = current.tracks.get(trackIndex % current.tracks.size());
        prepare(track.file, track.title);
    }

    // Replaces the player with one preparing the source; onPrepared follows
    private void prepare(String source, String title) {
        // The old player is released first, so at most one exists at a time.
        releasePlayer();
        player = createPlayer();
        // State and title stay as they were when the kind gives no player.
        if (player == null) {
            return;
        }
        try {
            player.setDataSource(source);
        } catch (IOException e) {
            releasePlayer();
            playbackState = PlaybackState.Stopped;
            return;
        }
        // Set only once the source is accepted, so getTrackTitle keeps the previous title after a
        // failure.
        trackTitle = title;
        onTrackChanged(title);
        playbackState = PlaybackState.Preparing;
        // createPlayer registered this service as the prepared listener, so its onPrepared runs
        // when preparation completes.
        player.prepareAsync();
    }

    private MediaAudioPlayer createPlayer() {
        if (getPlayerKind() != 1) {
            return null;
        }
        MediaAudioPlayer created = new MediaAudioPlayer();
        created.setAudioAttributes(getAudioAttributes());
        created.setOnPreparedListener(this);
        return created;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            onPlayerReleased();
        }
    }

    /**
     * Requests and abandons audio focus, and pauses playback when focus is lost.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager;

        /**
         * Looked up on first use and reused afterwards.
         */
        private AudioManager getAudioManager() {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            return audioManager;
        }

        /**
         * The AudioFocusRequest form needs API 26; the int overload below is the stream-based form
         * that registers this listener. Both return true only when focus is granted.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return getAudioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The old API identifies the request by listener, so this must be the same instance that
         * requested focus.
         */
        boolean abandonFocus() {
            return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of loss, even a short one that allows ducking, pauses and refreshes the
            // notification; gains do nothing, so playback does not resume by itself.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(true);
            }
            // A permanent loss means the next play must ask again
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NoFocus;
            }
        }
    }
}
