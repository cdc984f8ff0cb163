package com.dalvofen.music.muslime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * An {@link AudioService} specialization that implements a soundboard - i.e., a way to play short samples quickly, such as sound effects.
 */
public class SoundboardService extends AudioService {
	// Action to play a sound
	public static final String ACTION_PLAY = "com.dalvofen.music.muslime.soundboard.action.PLAY";
	// Action to pause a sound
	public static final String ACTION_PAUSE = "com.dalvofen.music.muslime.soundboard.action.PAUSE";
	// Action to skip a sound
	public static final String ACTION_SKIP = "com.dalvofen.music.muslime.soundboard.action.SKIP";
	// Action to stop a sound
	public static final String ACTION_STOP = "com.dalvofen.music.muslime.soundboard.action.STOP";
	// Action to rewind
	public static final String ACTION_REWIND = "com.dalvofen.music.muslime.soundboard.action.REWIND";
	// Action to play from a URL
	public static final String ACTION_URL = "com.dalvofen.music.muslime.soundboard.action.URL";
	// Action to pause only if currently playing
	public static final String ACTION_PAUSE_IF_PLAYING = "com.dalvofen.music.muslime.soundboard.action.PAUSE_IF_PLAYING";
	// Action to resume only if currently paused
	public static final String ACTION_PLAY_IF_PAUSED = "com.dalvofen.music.muslime.soundboard.action.PLAY_IF_PAUSED";

	// The AudioFocusRequest we are using for audio focus
	protected AudioFocusRequest audioFocusRequest = null;

	// Broadcast receiver to detect when headphones have been yanked
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The filter registers only this action, but the check keeps any other intent from
			// triggering a pause.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
				pauseIntent.putExtra("com.dalvofen.music.muslime.extra.IGNORE_PAUSE_IF_STOPPED", true);

				// Deliver PAUSE even if we're otherwise busy or in the background
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	/**
	 * Obtain the AudioFocusRequest that will be used for audio focus
	 *
	 * @return The AudioFocusRequest
	 */
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached so the same request object is passed to both requestFocus and
		// abandonFocus, and focus is released through the instance it was requested with.
		if (audioFocusRequest == null) {
			// Only for API 26+
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	// The kind of player to use
	@Override
	final int getPlayerKind() {
		return 1;
	}

	// The kind of notification to serve
	@Override
	final int getNotificationKind() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}

	@Override
	protected final void onTrackChanged(String trackName) {
		// Not used by the soundboard.
	}

	@Override
	protected final void onTrackProgress(String trackName, long progressMs) {
		// Not used by the soundboard.
	}

	@Override
	protected final void onPlaybackReset() {
		// Not used by the soundboard.
	}

	@Override
	protected final void onPlaybackStopped() {
		// Not used by the soundboard.
	}

	@Override
	protected final void onPlaybackPaused() {
		// Not used by the soundboard.
	}

	@Override
	protected final void onPlayerReleased() {
		// Nothing to do when the player is released.
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Registered on the application context and unregistered on the same one in onDestroy.
			// A failed registration is swallowed so the service still starts.
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// so ignoring it keeps onDestroy from failing after a failed registration.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception ignored) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle commands
		if (intent != null) {
			// A null intent or an unrecognised action falls through every branch and is ignored.
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			} else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}

		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	final void play(Intent playIntent) {
		// Restart the sound from the beginning if it is already playing.
		if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
			player.seekTo(0);
		}

		super.play(playIntent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Start playing
		setPlaybackState(PlaybackState.Playing);

		// Notify the Service that we're now playing
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	// Request audio focus as necessary
	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26, so older devices request focus by stream
		// type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The state becomes Focused only when the request succeeds. An already focused service
			// skips the request, so repeated plays issue one request.
			if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	// Abandon audio focus as necessary
	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If abandoning fails, focusState stays Focused and the next call tries again.
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}
}
