/*
 * Reads the tags of one url on a background thread with MediaMetadataRetriever. The result, or
 * null when the source cannot be read, goes to the listener on the main thread through
 * TrackInfoTask's readTags and deliverTags.
 */
package com.peldano.twice;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url.
 */
public class ItemLoadTask extends TrackInfoTask<String> {

    private final TrackInfoTask.TagsListener listener;

    public ItemLoadTask(final TrackInfoTask.TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is used; runtime errors from a source that cannot be opened are
            // caught below and give a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        deliverTags(this.listener, result);
    }
}
