/*
 * Fetches the status page /7.html from the same scheme, host and port as a stream url on a
 * background thread. The listener then gets either a parsed StreamInfo or an error string on the
 * main thread. doInBackground returns an Object so that one result can carry either outcome, and
 * onPostExecute tells the two apart by type.
 */
package com.peldano.twice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's host and port.
 */
public class MetadataLoadTask extends TrackInfoTask<String> {

    public interface Listener {

        void onMetadataLoaded(StreamInfo info);

        void onError(String error);
    }

    /**
     * Receives a stream's status, or the page and response code of a status request that failed.
     */
    public interface PlaylistCallback {

        void onStreamInfo(StreamInfo streamInfo);

        void onResponse(String html, int responseCode);
    }

    private final Listener listener;

    public MetadataLoadTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(urls[0]);
            // The stream's own path is dropped. A url without a port passes -1, which URL takes as
            // the scheme's default port.
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
            // status pages answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + connection.getResponseCode();
            }
            final String page = Playlist.PlaylistLoader.readAll(connection.getInputStream());
            final StreamInfo info = StreamInfo.parse(page);
            // A page that does not parse is returned as text, so onError receives the page itself
            // rather than a message.
            return (info != null ? info : page);
        } catch (final IOException e) {
            return String.valueOf(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        if (result instanceof StreamInfo) {
            this.listener.onMetadataLoaded((StreamInfo)result);
        }
        else {
            this.listener.onError((String)result);
        }
    }
}
