/*
 * Handles load requests one at a time on the IntentService worker thread. onHandleIntent reads the
 * file named by EXTRA_FILENAME through read, registers the parsed map with AudioCacheService and
 * broadcasts the outcome locally. The MERGE_AND_DELETE flag is not used here; it is only copied
 * from the request to the broadcast so that the receiver can act on it.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a map, registers the map under the file's name with AudioCacheService
 * and tells it LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.peldano.twice.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.peldano.twice.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.peldano.twice.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also uses read. It parses the whole file as one JSON text and closes the
     * stream even when reading or parsing throws.
     */
    static AudioCacheMap read(final Context context, final String filename)
        throws IOException, JSONException {
        final InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.fromJson(Playlist.PlaylistLoader.readAll(in));
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the outcome, for example
        // com.peldano.twice.AudioCacheLoader.broadcast.LOADED. The filename extra lets a receiver
        // match the reply to its request.
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
