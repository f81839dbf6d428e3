package com.peldano.twice;

/**
 * Told when a cache item changes state.
 */
public interface ItemStateListener {

    void onStateChanged(String key, CacheItem.State state);
}
