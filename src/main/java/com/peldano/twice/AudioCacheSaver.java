/*
 * Runs writes on the IntentService worker thread. onHandleIntent looks up the map that
 * AudioCacheService holds for the filename, serialises it through write and broadcasts SAVED or
 * ERROR together with the filename. onCreate puts the service in the foreground before any intent
 * is handled, and onDestroy removes the notification, so the notification lasts as long as writes
 * are queued.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file and tells AudioCacheService
 * SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.peldano.twice.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the cache's notification for a cache worker started in the foreground.
     */
    static void startForeground(final Service service) {
        // The notification id is fixed and AudioCacheUpdater uses the same one, so the two workers
        // show a single notification. On Android 8 and later it only appears if a channel with the
        // id audio_cache exists.
        service.startForeground(R.id.audio_cache_file_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setShowWhen(false).build());
    }

    /**
     * write is also used by AudioCacheUpdater. The file is opened in private mode without append,
     * so it is emptied before toJson runs. The stream is closed even when serialising or writing
     * throws.
     */
    static void write(final Context context, final String filename, final AudioCacheMap map)
        throws IOException, JSONException {
        final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a null map from AudioCacheService and a failed write
        // report ERROR; only a completed write reports SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (final IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action is the prefix plus the outcome, and it carries the filename so the receiver
        // can tell which file was written.
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
