package com.peldano.twice;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
