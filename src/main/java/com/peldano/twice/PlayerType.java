package com.peldano.twice;

/**
 * How the player gets its audio: streamed from its url, or from the cached copy first.
 */
public enum PlayerType {
    STREAM,
    CACHE
}
