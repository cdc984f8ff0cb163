package com.dalvofen.music.muslime;

import android.media.MediaPlayer;

/**
 * The player of kind 1: a plain MediaPlayer, which can seek.
 */
public class MediaAudioPlayer extends MediaPlayer implements PlayerCapabilities {
    @Override
    public boolean hasCapability(Capability capability) {
        return capability == Capability.SEEK_TO;
    }
}
