package com.peldano.twice;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by url. Saved as JSON by AudioCacheSaver and read back by
 * AudioCacheLoader.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a cached copy.
     */
    public interface Listener {

        void onDeleted(String from, String relativePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The cache file that both screens select.
     */
    static final String SHARED_FILE = "audio_cache.dat";

    /**
     * Folder of the downloaded copies, prepared by the app's screens.
     */
    private static String folder = "";

    public Listener listener;
    public ItemStateListener stateListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(final Listener listener) {
        this.listener = listener;
    }

    static void prepare(final Context context) {
        folder = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The saved copy of a url in the shared cache file, or null when there is none on disk.
     */
    static File savedCopy(final String url) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_FILE);
        if ((map == null) || !map.isInCache(url)) {
            return null;
        }
        final File copy = new File(map.getPath(url));
        return (copy.exists() ? copy : null);
    }

    private CacheItem obtain(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public void setState(final String key, final CacheItem.State state) {
        final CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (this.stateListener != null) {
                this.stateListener.onStateChanged(key, state);
            }
        }
    }

    public void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).saved = downloaded;
    }

    public void setPath(final String key, final String path) {
        obtain(key).filePath = path;
    }

    public CacheItem getItem(final String key) {
        final CacheItem item = (key != null ? this.items.get(key) : null);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.State getState(final String key) {
        return getItem(key).state;
    }

    public boolean isTracked(final String key) {
        return (key != null) && this.items.containsKey(key);
    }

    /**
     * Tells whether a saved copy of the url is recorded.
     */
    public boolean isInCache(final String key) {
        return getItem(key).saved;
    }

    /**
     * The full path of a url's copy; a path given instead of a url is completed the same way.
     */
    public String getPath(final String key) {
        final String path = (isTracked(key) ? getItem(key).filePath : key);
        if ((path == null) || (path.length() == 0)) {
            return "";
        }
        return (new File(path).isAbsolute() ? path : new File(folder, path).getPath());
    }

    public String getFolder() {
        return folder;
    }

    /**
     * A path in the cache folder for the url's copy, named after the url.
     */
    public String createPath(final String url) {
        final String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(folder, Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes the other map's items; they replace this map's items of the same url.
     */
    public void merge(final AudioCacheMap other) {
        this.items.putAll(other.items);
    }

    String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                .put("state", item.state.name()).put("saved", item.saved)
                .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(final String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            final CacheItem item = map.obtain(json.getString("key"));
            item.filePath = json.optString("filePath");
            item.state = CacheItem.State.valueOf(json.getString("state"));
            item.saved = json.optBoolean("saved");
            item.progress = json.optInt("progress");
        }
        return map;
    }
}
