package com.peldano.twice;

/**
 * Marks a session with the audio cache service.
 */
public interface AudioCacheListener {
}
