package com.mivorio.dev659582.app668617;

/**
 * How the audio screens hand tracks to the player.
 */
public enum PlayerType {
    STREAM
}
