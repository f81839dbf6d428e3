package com.peldano.twice;

/**
 * Tags read from a track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
