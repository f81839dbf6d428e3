package com.peldano.twice;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background task that looks up a track's information for the track info dialog.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives a track's tags; a tag the track does not have is null.
     */
    public interface TagsListener {

        void onTagsLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the tags of an audio source that the retriever has been given; null when it has
     * none.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    static void deliverTags(final TagsListener listener, final Object result) {
        final String[] tags = (result instanceof String[] ? (String[])result : new String[4]);
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
