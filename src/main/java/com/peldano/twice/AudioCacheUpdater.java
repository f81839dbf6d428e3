/*
 * Handles one request at a time on the worker thread. It takes the cache filename, the url key and
 * the copy's path from the intent extras. It uses the map that AudioCacheService holds for that
 * filename, or else reads the file, or else starts an empty map when no file exists. It then marks
 * the key as downloaded at the path and writes the whole map back through AudioCacheSaver.write.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and tells
 * AudioCacheService SAVED, with the extras it was given, or ERROR. It is started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "com.peldano.twice.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's foreground notification for as long as updates are queued.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.peldano.twice.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.peldano.twice.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so any state listener set on it is told about
            // the DOWNLOADED state, and the map in memory matches what is written.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.peldano.twice.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (final IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including filename, key and path, so the
        // receiver knows which download was recorded.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
