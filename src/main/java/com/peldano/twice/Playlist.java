/*
 * Holds one screen's tracks in list order, together with a play order array, the current index and
 * the repeat and shuffle modes. advance and previous move the current index through the play
 * order, which is the list order itself unless shuffle mode is on. Builder gathers tracks from
 * resource arrays, fetching and expanding any M3U playlists they name, and build copies them into
 * a new Playlist whose id ties it to its screen and folder. PlaylistLoader writes a playlist, with
 * its order and current index, to a private JSON file and reads it back. The order array is
 * indexed by the item count throughout.
 */
package com.peldano.twice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in list order, with a play order, the current track, the repeat and
 * shuffle modes and the player's state. Built from a screen's resource arrays, expanded from the
 * remote playlists those arrays name, and saved as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the playlist came to be.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Who moves to the next track: the user, or the end of the track before.
     */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Track types of the resource arrays.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One generator is shared by every shuffle in the process.
     */
    private static final Random random = new Random();

    /**
     * The same for every build of one screen's playlist from the same folder; see
     * {@link Builder#build()}.
     */
    public String id;
    public String name;
    public String folder;
    /**
     * Class name of the screen that owns the playlist.
     */
    public String playlistId;
    public String author;
    public String info;
    public String title;
    public String description;
    public String genre;
    public String coverArt;
    public Source source = Source.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * No method here adds or removes items, so the order array keeps the length it was given in
     * the constructor.
     */
    private final List<AudioItem> items;
    /**
     * Item indexes in shuffled play order.
     */
    private int[] order;
    /**
     * Starts at 0, or -1 for an empty list. setCurrentIndex ignores out-of-range values, but the
     * loader sets the index as stored in the file.
     */
    private int currentIndex;

    Playlist(final List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
        this.currentIndex = (items.isEmpty() ? -1 : 0);
    }

    /**
     * Comparisons of playlists from different threads see their latest fields once this has run.
     */
    public static synchronized void prepare() {
    }

    /**
     * Tells whether the arrays name a remote playlist, which has to be fetched and expanded.
     */
    public static boolean needsExpansion(final Context context, final int typesResId,
        final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a playlist type without a matching file entry does not
        // count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Every index lookup goes through this range check, so out-of-range indexes give null rather
     * than an exception.
     */
    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < this.items.size());
    }

    public AudioItem getItem(final int index) {
        return (isValidIndex(index) ? this.items.get(index) : null);
    }

    public String getUrl(final int index) {
        final AudioItem item = getItem(index);
        return (item != null ? item.url : null);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        if (isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrent(final int index) {
        // An empty list has current index -1, which fails the range check, so no index is current.
        return isValidIndex(index) && (index == this.currentIndex);
    }

    public int indexOf(final AudioItem item) {
        // The first match wins when the list holds the same item twice.
        for (int i = 0; i < this.items.size(); i++) {
            if (AudioItem.isSameItem(this.items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String url) {
        // TextUtils.equals treats two nulls as equal, so a null url finds the first item whose url
        // is null.
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(this.items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps built again or loaded: the same id.
     */
    public boolean isSameAs(final Playlist other) {
        // A playlist whose id is null is never the same as any playlist, itself included;
        // isEqualTo and hasSameTracks check identity before calling this.
        return (other != null) && (this.id != null) && this.id.equals(other.id);
    }

    /**
     * The same playlist holding the same tracks.
     */
    public boolean isEqualTo(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist)other)) {
            return false;
        }
        final Playlist playlist = (Playlist)other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameItem(getItem(i), playlist.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the same tracks in the same play order.
     */
    public boolean hasSameTracks(final Playlist other) {
        // The order arrays are compared even in sequential mode, where they are not used, so a
        // playlist that was shuffled and then switched back differs from one that was never
        // shuffled.
        return (other == this)
            || ((other != null) && isEqualTo(other) && Arrays.equals(this.order, other.order));
    }

    /**
     * Makes a new play order that starts at the current track.
     */
    public void shuffle() {
        // For example, with 4 items and current 2, rest is [0,1,3], shuffled to perhaps [3,0,1],
        // and the order becomes [2,3,0,1]. An empty list leaves the order empty.
        final List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int position = 0;
        if (isValidIndex(this.currentIndex)) {
            this.order[position++] = this.currentIndex;
        }
        for (final Integer index : rest) {
            this.order[position++] = index;
        }
    }

    /**
     * Moves to the next track of the play order and returns its index. At the end of the order
     * ALL_TRACKS goes round to the start; otherwise a manual move stays on the last track and an
     * automatic one returns -1. ONE_TRACK repeats the current track when it ends by itself.
     */
    public int advance(final Advance advance) {
        if (this.items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK holds the track only when playback ends by itself; a manual next still moves
        // on.
        if ((advance == Advance.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK)) {
            return this.currentIndex;
        }
        // positionOf gives the current track's place in the play order. With order [2,3,0,1] in
        // shuffle mode and current 3, position is 1+1=2, so the next index is order[2]=0. An index
        // not found gives position 0, the first track.
        final int position = positionOf(this.currentIndex) + 1;
        // At the end of 4 items the position is 4. ALL_TRACKS wraps to itemAt(0), and a manual
        // move without it returns the unchanged current index.
        if (position < this.items.size()) {
            this.currentIndex = itemAt(position);
        }
        else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = itemAt(0);
        }
        else if (advance == Advance.AUTOMATIC) {
            // An automatic move past the end reports -1 and leaves the current index on the last
            // track.
            return -1;
        }
        return this.currentIndex;
    }

    /**
     * Moves to the track before in the play order; from the first one ALL_TRACKS goes round to the
     * last, otherwise it stays.
     */
    public int previous() {
        if (this.items.isEmpty()) {
            return -1;
        }
        // From the first position this gives -1. With order [2,3,0,1], current 2 and ALL_TRACKS,
        // the move wraps to order[3]=1.
        final int position = positionOf(this.currentIndex) - 1;
        if (position >= 0) {
            this.currentIndex = itemAt(position);
        }
        else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = itemAt(this.items.size() - 1);
        }
        return this.currentIndex;
    }

    private int itemAt(final int position) {
        // Positions and indexes are the same number unless shuffle mode is on.
        return (this.shuffleMode == ShuffleMode.SHUFFLE ? this.order[position] : position);
    }

    private int positionOf(final int index) {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search; it returns -1 when the index is not in the order, for example a stored
        // current index of -1.
        for (int position = 0; position < this.order.length; position++) {
            if (this.order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private static AudioItem.Source sourceOf(final String type) {
        if (TYPE_ASSET.equals(type)) {
            return AudioItem.Source.ASSET;
        }
        // Any other type, including an empty or missing one, becomes a plain file.
        return (TYPE_STREAM.equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.FILE);
    }

    private static String entry(final String[] array, final int index) {
        // Missing entries of a shorter parallel array read as empty strings, so titles,
        // descriptions and types may be shorter than files.
        return ((array != null) && (index < array.length) ? array[index] : "");
    }

    /**
     * Collects a playlist's fields and tracks. Its id is kept from the playlist it rebuilds, or made
     * from the owning screen and folder.
     */
    public static class Builder {

        public String name;
        public String folder;
        public String playlistId;
        public String author;
        public String info;
        public String title;
        public String description;
        public String genre;
        public String coverArt;
        public Source source = Source.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * A playlist for the given screen, named by its title.
         */
        public Builder(final Context context) {
            // Only an Activity has a title; any other context leaves name null.
            if (context instanceof Activity) {
                this.name = String.valueOf(((Activity)context).getTitle());
            }
        }

        /**
         * Rebuilds the playlist with this id, which names its owning screen and folder.
         */
        public Builder(final String id, final String name) {
            this.id = id;
            this.name = name;
            // The id has the form playlistId#folder, as newPlaylist makes it. For example,
            // "Screen#rock" gives playlistId "Screen" and folder "rock", split at the first '#'.
            // An id without '#' leaves both null.
            final int cut = (id != null ? id.indexOf('#') : -1);
            if (cut >= 0) {
                this.playlistId = id.substring(0, cut);
                this.folder = id.substring(cut + 1);
            }
        }

        /**
         * Adds the tracks of the four arrays as they are.
         */
        public Builder fromResources(final Context context, final int filesResId,
            final int titlesResId, final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            // Counts only the files array. A row typed playlist is added here as a plain file, not
            // expanded; only addTracks fetches playlists.
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    sourceOf(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks in order, fetching each remote playlist and adding its entries in its
         * place. A failed fetch makes {@link #build()} return null; a cancel stops between
         * fetches.
         */
        public Builder addTracks(final String[] files, final String[] titles,
            final String[] descriptions, final String[] types) {
            // started stays true once set, while running is true only during the loop, so another
            // thread can tell a build in progress from a finished one.
            this.started = true;
            this.running = true;
            // The loop stops at the first failed fetch or once cancel is seen. After a cancel,
            // build still returns the tracks gathered so far; after a failure it returns null.
            for (int i = 0; (i < files.length) && !this.cancelled && !this.failed; i++) {
                if (TYPE_PLAYLIST.equals(entry(types, i))) {
                    try {
                        // Each fetched entry takes this row's description, and the row's own title
                        // is not used.
                        this.items.addAll(fetchM3u(files[i], entry(descriptions, i)));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        this.failed = true;
                    }
                }
                else {
                    this.items.add(new AudioItem(files[i], entry(titles, i),
                        entry(descriptions, i), sourceOf(entry(types, i))));
                }
            }
            this.running = false;
            return this;
        }

        /**
         * Reads an M3U playlist: one url a line, each titled by the #EXTINF line before it. An
         * entry of unknown length (-1) is a live stream.
         */
        private static List<AudioItem> fetchM3u(final String address, final String description)
            throws IOException {
            final List<AudioItem> entries = new ArrayList<AudioItem>();
            final URL base = new URL(address);
            final HttpURLConnection connection = (HttpURLConnection)base.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + address);
                }
                // The body is read as UTF-8, whatever charset the server declares.
                final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // The text between "#EXTINF:", which is 8 characters long, and the comma
                        // is the duration. For example, "#EXTINF:-1,Radio" gives "-1", so live is
                        // true and the title is "Radio". Without a comma the title is null and the
                        // whole rest of the line is read as the duration.
                        live = line.substring(8, (comma < 0 ? line.length() : comma)).trim()
                            .startsWith("-");
                        title = (comma < 0 ? null : line.substring(comma + 1).trim());
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        final String url = new URL(base, line).toString();
                        // Without an #EXTINF title, the text after the url's last slash is used as
                        // the title.
                        entries.add(new AudioItem(url,
                            (title != null ? title : url.substring(url.lastIndexOf('/') + 1)),
                            description, (live ? AudioItem.Source.LIVE : AudioItem.Source.FILE)));
                        // Cleared so that an #EXTINF line applies only to the url that follows it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        /**
         * The playlist, or null when a fetch failed. Built under the lock that {@link #prepare()}
         * takes, so another thread sees all of it.
         */
        public synchronized Playlist build() {
            synchronized (Playlist.class) {
                return this.failed ? null : newPlaylist();
            }
        }

        private Playlist newPlaylist() {
            // The list is copied, so later addTracks calls on this builder do not change a
            // playlist already built.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
            // A builder without an id joins playlistId and folder; if both are null this gives
            // "null#null".
            playlist.id = (this.id != null ? this.id : this.playlistId + "#" + this.folder);
            playlist.name = this.name;
            playlist.folder = this.folder;
            playlist.playlistId = this.playlistId;
            playlist.author = this.author;
            playlist.info = this.info;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.coverArt = this.coverArt;
            playlist.source = this.source;
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            // A shuffled playlist starts with its current track, index 0, first in the order.
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isStarted() {
            return this.started;
        }

        public boolean isRunning() {
            return this.running;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it again, with the save time
     * as {@link #timestamp}.
     */
    public static class PlaylistLoader {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED state set from another thread is seen by the check in load.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return this.state == State.LOADING;
        }

        public boolean isSaving() {
            return this.state == State.SAVING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == State.FAILED;
        }

        /**
         * Returns the playlist given to the constructor or read by load, and null before either.
         */
        public Playlist buildPlaylist(final Context context) {
            return this.playlist;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException.
         */
        public void load(final Context context, final String filename) throws IOException {
            this.state = State.LOADING;
            final FileInputStream in = context.openFileInput(filename);
            try {
                final JSONObject json = new JSONObject(readAll(in));
                // The check comes after the whole file has been read, so a cancel set in the
                // meantime leaves the playlist and timestamp unchanged and the state CANCELLED.
                if (this.state == State.CANCELLED) {
                    return;
                }
                this.playlist = fromJson(json);
                this.timestamp = json.getLong("timestamp");
                this.state = State.LOADED;
            } catch (final JSONException e) {
                // Only JSON errors set FAILED; read errors, including a missing file, propagate
                // with the state still LOADING.
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            this.state = State.SAVING;
            final long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name. The time is taken before
            // writing and kept in timestamp only once the write succeeds.
            final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final JSONObject json = toJson(this.playlist);
                json.put("timestamp", now);
                out.write(json.toString().getBytes("UTF-8"));
                this.timestamp = now;
                this.state = State.SAVED;
            } catch (final JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                out.close();
            }
        }

        /**
         * Reads a stream to its end as UTF-8 text.
         */
        static String readAll(final InputStream in) throws IOException {
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across two reads stays whole.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("playlistId", playlist.playlistId);
            json.put("author", playlist.author);
            json.put("info", playlist.info);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("coverArt", playlist.coverArt);
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // The current index and order are saved so that a reload resumes at the same track in
            // the same shuffled order.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray order = new JSONArray();
            for (final int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("source", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final JSONArray entries = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                // JSONObject.put with a null value leaves the key out, and optString then reads a
                // missing key as an empty string, so item fields saved as null come back empty.
                // source must be present and name an AudioItem.Source constant, or the load fails.
                final AudioItem item = new AudioItem(entry.optString("url"),
                    entry.optString("title"), entry.optString("description"),
                    AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = json.getString("id");
            // optString with a null fallback turns a missing key back into null, so the playlist's
            // null fields survive the round trip.
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.playlistId = json.optString("playlistId", null);
            playlist.author = json.optString("author", null);
            playlist.info = json.optString("info", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.genre = json.optString("genre", null);
            playlist.coverArt = json.optString("coverArt", null);
            playlist.source = Source.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            final JSONArray order = json.getJSONArray("order");
            // A stored order whose length differs from the item count is ignored, and the identity
            // order from the constructor stays.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }
    }
}
