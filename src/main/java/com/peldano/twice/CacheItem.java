package com.peldano.twice;

/**
 * What the cache knows of one url: where its copy is, how far its download or playback got, and
 * whether the copy is saved.
 */
public class CacheItem {

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public State state = State.NONE;
    public boolean saved;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
