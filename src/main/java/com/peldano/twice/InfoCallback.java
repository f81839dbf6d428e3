package com.peldano.twice;

/**
 * Receives the tags of one track.
 */
public interface InfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
