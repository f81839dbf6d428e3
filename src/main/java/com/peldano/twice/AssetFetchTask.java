/*
 * Works as a TrackInfoTask. doInBackground opens only the first descriptor it is given in a
 * MediaMetadataRetriever and reads its tags through the inherited readTags. onPostExecute then
 * passes that result, or null after a runtime failure, to the listener set at construction.
 */
package com.peldano.twice;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.TagsListener listener;

    public AssetFetchTask(final TrackInfoTask.TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's slice of the packed file,
            // because an asset descriptor can share its file with other assets.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                files[0].getLength());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, so the task owns
            // the descriptor it is given; a failed close is only logged.
            release(retriever);
            try {
                files[0].close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        deliverTags(this.listener, result);
    }
}
