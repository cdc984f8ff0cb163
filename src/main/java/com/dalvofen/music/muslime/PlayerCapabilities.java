package com.dalvofen.music.muslime;

/**
 * What an audio player can do beyond plain playback.
 */
public interface PlayerCapabilities {
    enum Capability { SEEK_TO }

    boolean hasCapability(Capability capability);
}
