/*
 * Keeps a map of cached audio items for one named cache file at a time, and drives downloading,
 * loading, saving and merging through other services, relaying their results as local broadcasts.
 * Callers bind through LocalBinder or send action intents to onStartCommand; the service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and four inner
 * receivers registered in onCreate update cacheMap and rebroadcast AudioCache.broadcast.* intents.
 * The fields currentFile, loadingFile and savingFile keep one load and one save per name at a
 * time, and lastChangeTime against lastSaveTime decides whether a save is needed. activeDownloads
 * and pendingDownloads decide when to save and leave the foreground. The static cacheMaps registry
 * lets maps outlive an instance and be found by file name.
 */
package com.peldano.twice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and bound Android service; all result handling happens in the inner
 * BroadcastReceiver classes, which read and write this instance's fields directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the cache file whose map is active, or "" before one is selected. FileDownloader
     * receives it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares the echoed name to
     * it to decide whether a result belongs to the current file.
     */
    private String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file with a save in flight; startSaving refuses a second save of the same name
     * until AudioCacheSaverReceiver resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file with a load in flight; loadFile skips a request for the same name, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of download requests not yet finished; raised in enqueueDownload, lowered in
     * onDownloadFinished, and never left below zero.
     */
    private int activeDownloads;
    /**
     * A file to load when the running save ends; each saver outcome loads it and clears it, and
     * loadFile clears it when it starts that same name.
     */
    private String queuedFile = "";
    /**
     * Wall-clock milliseconds; lastSaveTime copies saveStartTime, not the completion time.
     * Example: change at 1000, save starts at 2000, change at 2500, SAVED arrives, so lastSaveTime
     * is 2000, below 2500, and the map still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URLs known to be downloading; kept null when empty. A URL is in the set at most once, so
     * each counted download is counted down once.
     */
    private Set<String> pendingDownloads;

    // Receives deletion results from the cache map
    private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener()
    {
        @Override
        public final void onDeleted(String from, String relativePath, boolean bSuccess)
        {
            // Success becomes a DELETED broadcast with the key and path; failure becomes an ERROR
            // broadcast whose message names the path.
            if (bSuccess)
                broadcastDeleted(from, relativePath);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file,
                        relativePath));
        }   // onDeleted()

     };   // interface

    /**
     * Field initializers run in order, so cacheMapListener is already set here; cacheMapCallback
     * is declared later, which is why onCreate attaches the state listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Called for every item state change and after a load, so hasUnsavedChanges becomes true.
     */
    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }   // markChanged()

    /**
     * Uses the save's start time so changes made during the save stay newer than lastSaveTime.
     */
    private void markSaved()
    {
        lastSaveTime = saveStartTime;
    }   // markSaved()

    // Receives item state changes from the cache map
    private ItemStateListener cacheMapCallback = new ItemStateListener()
    {
        @Override
        public final void onStateChanged(String key, CacheItem.State itemState)
        {
            // Every state change marks the map dirty before it is announced, so the next
            // saveCurrent writes it; the external listener, when set, is told last.
            markChanged();
            broadcastStatus(itemState, key);
            if (externalListener != null)
                externalListener.onStateChanged(key, itemState);
        }   // onStateChanged()

    };   // interface

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater
     * with the SET_DOWNLOADED action. Any null or empty argument ends the call with nothing
     * started.
     */
    private void startUpdater(String fileName, String fromUri, String relativePath,
                              Intent parentIntent)
    {
        if (fileName == null || fileName.isEmpty())
            return;
        if (fromUri == null || fromUri.isEmpty())
            return;
        if (relativePath == null || relativePath.isEmpty())
            return;
        Intent intent = new Intent(
            "com.peldano.twice.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
            AudioCacheUpdater.class );
        // pass along all the extras from parent 
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        // overwrite the ones that identify the cache entry
        intent.putExtra("com.peldano.twice.extra.AUDIO_CACHE_FILENAME", fileName);
        // The downloader's FROM_URI and TO_PATH go out under KEY and PATH, the names
        // AudioCacheUpdaterReceiver reads from the updater's broadcasts.
        intent.putExtra("com.peldano.twice.extra.KEY", fromUri);
        intent.putExtra("com.peldano.twice.extra.PATH", relativePath);
        // ContextCompat uses startForegroundService on Android 8.0 and later and startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }   // startUpdater()

    /**
     * setItemState, setProgress and setDownloadedFlag only delegate; after onDestroy sets cacheMap
     * to null they do nothing.
     */
    public final void setItemState(String key, CacheItem.State itemState)
    {
        if (cacheMap != null)
            cacheMap.setState(key, itemState);
    }   // setItemState()

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }   // setProgress()

    public final void setDownloadedFlag(String key, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }   // setDownloadedFlag()

    // Accessors for cache items
    public final CacheItem getCacheItem(String key)
    {
        // With no map (after onDestroy) the getters return fallbacks: CacheItem.empty(), false,
        // false and "".
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }   // getCacheItem()

    public final boolean isInCache(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isInCache(uri);
        return false;
    }   // isInCache()

    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }   // isTracked()

    public final String getCachePath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }   // getCachePath()

    // Register with the global static map of all the cache mappings
    public static void registerCacheMap(String audioFileName, AudioCacheMap cacheMap)
    {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if (audioFileName == null || audioFileName.length() <= 0)
            return;
        // The registry is static, so maps registered by one service instance are found by the
        // next.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
        {
            // Passing a null map unregisters the name.
            if (cacheMap != null)
                cacheMaps.put(audioFileName, cacheMap);
            else
                cacheMaps.remove(audioFileName);
        }
    }   // registerCacheMap()

    // Retrieve the cache mapping for a particular cache file
    public static AudioCacheMap getCacheMap(String audioFileName)
    {
        // Returns null for an empty name, before any registration, or for an unregistered name.
        if (audioFileName == null || audioFileName.length() <= 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(audioFileName);
    }   // getCacheMap()

    /**
     * Saves only when a change is newer than the last save. The timestamps come from markChanged
     * and markSaved, which records when the save began, so changes made while it ran still count
     * as unsaved. markSaved runs only when the saver reports SAVED, so a cancelled or failed save
     * still counts as unsaved.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            // startSaving returns without saving when currentFile is empty or a save of it is
            // already running.
            startSaving(currentFile, cacheMap);
        }
    }   // saveCurrent()

    private boolean hasUnsavedChanges()
    {
        // Both times start at zero, so a new instance with no changes reports nothing to save.
        return (lastChangeTime > lastSaveTime);
    }   // hasUnsavedChanges()

    // Optional listener notified of item state changes
    private ItemStateListener externalListener;
    

    // Cache mappings by cache filename, shared across service instances
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * With no registered map for the name, a fresh map is built, registered and filled by a load;
     * the previous map is replaced without merging. With a registered map, listeners are pointed
     * at this instance, and when merge is true the previous map is merged into it before it
     * becomes current. The loader receiver calls this again with merge true once the load ends; by
     * then the registered map is cacheMap itself, so the identity check skips the merge.
     */
    private void setCurrentFile(String audioFileName, boolean merge)
    {
        // Start with cache mapping for this particular filename
        AudioCacheMap savedMap = getCacheMap(audioFileName);
        if (savedMap == null)
        {
            // File is not in use, so we start cataloging
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.stateListener = cacheMapCallback;
            registerCacheMap(audioFileName, cacheMap);
            // Load saved cache mapping from file
            loadFile(audioFileName);
        }
        else
        {
            // The registered map may have been wired by an earlier instance, so its callbacks are
            // moved to this one.
            savedMap.listener = cacheMapListener;
            savedMap.stateListener = cacheMapCallback;
            if (merge && cacheMap != null && savedMap != cacheMap)
                savedMap.merge(cacheMap);
            cacheMap = savedMap;
        }
        currentFile = audioFileName;
    }   // setCurrentFile()

    /**
     * Handles a finished MERGE_AND_DELETE load. It requires a map registered under the loaded
     * name, merges the current map into it, adopts it and registers it under currentFile, deletes
     * the file from disk and forgets the name. Example: current "a" and loaded "b" leave b's
     * merged map registered as "a", with "b" removed and marked not found. Returns false for an
     * empty name, the current name or no registered map.
     */
    private boolean mergeAndDelete(String audioFileName)
    {
        if (audioFileName == null || audioFileName.length() <= 0 ||
            audioFileName.equals(currentFile))
            return false;
        AudioCacheMap savedMap = getCacheMap(audioFileName);
        if (savedMap == null)
            return false;
        if (savedMap != null)
        {
            savedMap.listener = cacheMapListener;
            savedMap.stateListener = cacheMapCallback;
            if (savedMap != cacheMap && cacheMap != null)
                savedMap.merge(cacheMap);
            cacheMap = savedMap;
            registerCacheMap(currentFile, cacheMap);
        }
        // Delete the file after merging into current pile
        File localFile = getFileStreamPath(audioFileName);
        final String path = localFile.getAbsolutePath();
        if (localFile.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onComplete(boolean result)
                {
                }

            }).execute(path);
        // Marking the name not found makes mergeCacheFile skip it from now on.
        markNotFound(this, audioFileName);
        if (audioFileName != null && audioFileName.length() > 0 && cacheMaps != null)
            cacheMaps.remove(audioFileName);
        return true;
    }   // mergeAndDelete()

    /**
     * Starts AudioCacheLoader with a plain startService. Empty names and a repeat of the load in
     * flight are ignored; loadingFile is set before the start so a second call meanwhile returns
     * early.
     */
    final void loadFile(String audioFileName)
    {
        if (audioFileName == null || audioFileName.length() <= 0 ||
            audioFileName.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.peldano.twice.extra.FILENAME", audioFileName);
        loadingFile = audioFileName;
        startService(intent);
        if (audioFileName.equals(queuedFile))
            queuedFile = "";
    }   // loadFile()

    /**
     * Registers the map first so getCacheMap returns it under that name while the save runs.
     * Nothing is started for an empty name, a null map or a save of that name already in flight.
     */
    private void startSaving(String audioCacheFilename,
                             AudioCacheMap cacheMap)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        if (audioCacheFilename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(audioCacheFilename, cacheMap);
        intent.putExtra("com.peldano.twice.extra.FILENAME", audioCacheFilename);
        // Recorded before the saver starts; markSaved copies it once SAVED arrives.
        saveStartTime = System.currentTimeMillis();
        savingFile = audioCacheFilename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }   // startSaving()

    private void saveFile(String audioCacheFilename)
    {
        // The name may differ from currentFile, which writes the current map under another name.
        startSaving(audioCacheFilename, cacheMap);
    }   // saveFile()

    // Remember that this cache file was not found
    private static void markNotFound(Context context, String audioFileName)
    {
        if (audioFileName == null || audioFileName.length() <= 0)
            return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
                                                                     MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + audioFileName, true);
                editor.apply();
            }
        }
    }   // markNotFound()

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "/a/song.mp3" gives "song.mp3", "C:\x\b.mp3" gives "b.mp3", "dir/" gives "", null gives "".
     */
    private static String baseName(String path)
    {
        if (path == null)
            return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0)
            slash = path.lastIndexOf('\\');
        return (slash >= 0 ? path.substring(slash + 1) : path);
    }   // baseName()

    /**
     * Adding a URL already present leaves the set unchanged.
     */
    private void trackPending(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }   // trackPending()

    /**
     * Resets the set to null once it empties, so isPending's null check covers the empty case.
     */
    private void removePending(String url)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }   // removePending()

    /**
     * A null URL is never pending.
     */
    final boolean isPending(String url)
    {
        return (pendingDownloads != null && url != null &&
                pendingDownloads.contains(url));
    }   // isPending()

    /**
     * Built once and reused, on the "audio_cache" channel created in onCreate; each caller sets
     * its own text or progress before build().
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }   // getDownloadNotificationBuilder()

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A finished load takes one of three paths: a merge request, a replacement of the
            // current file, or a stale load for a file no longer current.
            if ("com.peldano.twice.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    // Merge with current and delete
                    if (intent.getBooleanExtra("com.peldano.twice.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeCacheFile starts the loader without setting loadingFile, so this
                        // path neither checks nor clears it.
                        if (mergeAndDelete(file))
                        {
                            markChanged();
                            broadcastLoaded(file);
                        }
                    }
                    // Replace current
                    else if (file.equals(currentFile))
                    {
                        // Adopts the map the load filled; merge is true but the loaded map is
                        // already cacheMap, so nothing is merged twice.
                        setCurrentFile(file, true);
                        // Make sure we're no longer queued
                        if (file.equals(queuedFile))
                            queuedFile = "";
                        // Mark changed so that a merged file will be saved
                        markChanged();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                    else if (file.equals(loadingFile))
                        loadingFile = "";
                }
            }   // LOADED_BROADCAST
            else if ("com.peldano.twice.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                // Only a cancel for the load in flight is relayed.
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }   // CANCELLED_BROADCAST
            else if ("com.peldano.twice.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // A missing file from a merge request is remembered so it is not requested again;
                // markNotFound ignores a null name.
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                // Merge with current and delete
                if (intent.getBooleanExtra("com.peldano.twice.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, file);
                else if (file != null && file.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }   // FILE_NOT_FOUND_BROADCAST
            else if ("com.peldano.twice.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors from merge requests are not broadcast; only the tracked load reports an
                // error.
                String audioCacheFilename = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                // Merge with current and delete
                if (intent.getBooleanExtra("com.peldano.twice.extra.MERGE_AND_DELETE", false))
                {
                }
                else if (audioCacheFilename != null &&
                         audioCacheFilename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }   // ERROR_BROADCAST
        }   // onReceive()

    }   // inner class AudioCacheLoaderReceiver/

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The updater has recorded a download in another cache file. The autoplay extras
            // arrive because startUpdater copied every extra from the downloader's intent.
            if ("com.peldano.twice.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    String relativePath = intent.getStringExtra("com.peldano.twice.extra.PATH");
                    // Handle autoplay request, if any
                    boolean bAutoplay = intent.getBooleanExtra(
                        "com.peldano.twice.extra.AUTOPLAY", false);
                    if (bAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.peldano.twice.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // send throws CanceledException when the PendingIntent was
                                // cancelled; that case is dropped.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }   // autoplay complete
                    // Only a pending URL counts down activeDownloads, so a URL counted in
                    // enqueueDownload is counted down once even when both receivers see it.
                    if (isPending(url))
                    {
                        removePending(url);
                        broadcastDownloaded(url, relativePath);
                        onDownloadFinished();
                    }
                    else    // not a pending download, but broadcast anyway
                        broadcastDownloaded(url, relativePath);
                }
            }   // SAVED_BROADCAST
            else if ("com.peldano.twice.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    // Cancels and errors only release the count; no state or broadcast is sent
                    // here.
                    if (isPending(url))
                    {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }   // CANCELLED_BROADCAST
            else if ("com.peldano.twice.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    if (isPending(url))
                    {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }   // ERROR_BROADCAST
        }   // onReceive()

    }   // internal class AudioCacheUpdaterReceiver

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The name is the currentFile that enqueueDownload put into the request. If the user
            // switched files since, current is false and the result goes to the updater for the
            // older file.
            String audioFileName = intent.getStringExtra("com.peldano.twice.extra.AUDIO_CACHE_FILENAME");
            boolean current = (audioFileName != null &&
                               audioFileName.equals(currentFile));
            if ("com.peldano.twice.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Only handle downloads for the current file or for known items
                String url = intent.getStringExtra("com.peldano.twice.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                // Results for URLs that are neither in the current file nor tracked by the map are
                // ignored.
                if (current || cacheMap.isTracked(url))
                {
                    String path = intent.getStringExtra("com.peldano.twice.extra.TO_PATH");
                    cacheMap.setState(url, CacheItem.State.DOWNLOADING);
                    // The URL is usually already pending from enqueueDownload; the set ignores the
                    // repeat.
                    trackPending(url);
                    broadcastDownloading(url, path);
                }
            }   // DOWNLOADING_BROADCAST
            else if ("com.peldano.twice.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                // The downloaded flag is set before the state change so listeners told of
                // DOWNLOADED already see the flag.
                if (current || cacheMap.isTracked(url))
                {
                    String path = intent.getStringExtra("com.peldano.twice.extra.TO_PATH");
                    cacheMap.setDownloaded(url, true);
                    cacheMap.setState(url, CacheItem.State.DOWNLOADED);
                    // Handle autoplay request, if any
                    boolean bAutoplay = intent.getBooleanExtra("com.peldano.twice.extra.AUTOPLAY",
                                                               false);
                    if (bAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.peldano.twice.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }   // autoplay complete
                    // Read before removePending, which would make isPending false. A current
                    // result that was never pending still counts down; the clamp in
                    // onDownloadFinished absorbs it.
                    boolean pendingMatch = current || isPending(url);
                    removePending(url);
                    broadcastDownloaded(url, path);
                    if (pendingMatch)
                        onDownloadFinished();
                }   // current or tracked
                // Pass downloaded data to updater if not current
                if (!current)
                {
                    String path = intent.getStringExtra("com.peldano.twice.extra.TO_PATH");
                    startUpdater(audioFileName, url, path, intent);
                }
            }   // DOWNLOADED_BROADCAST
            else if ("com.peldano.twice.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (!current && !cacheMap.isTracked(url))
                    return;
                // A missing extra gives 0. Example: 3,000,000 of 5,000,000 bytes shows a bar 60%
                // full; a total of 0 shows an empty bar.
                long bytesDownloaded = intent.getLongExtra("com.peldano.twice.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.peldano.twice.extra.TOTAL_BYTES", 0);
                String text = "";
                String path = intent.getStringExtra("com.peldano.twice.extra.TO_PATH");
                if (path != null)
                    text = AudioCacheService.baseName(path);
                Notification notification =
                        getDownloadNotificationBuilder().setContentText(text)
                                                        .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                                        .build();
                // Same id as startForeground in enqueueDownload, so this updates the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }   // PROGRESS_BROADCAST
            else if ("com.peldano.twice.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (current || cacheMap.isTracked(url))
                {
                    // Only a current or tracked URL changes state; the count drops only for a
                    // current or pending one.
                    cacheMap.setState(url, CacheItem.State.CANCELLED);
                    // Only tracked downloads count toward the foreground state
                    if (current || isPending(url))
                    {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }   // CANCELLED_BROADCAST
            else if ("com.peldano.twice.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.peldano.twice.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (current || cacheMap.isTracked(url))
                {
                    cacheMap.setState(url, CacheItem.State.ERROR);
                    // A message from the downloader is forwarded as an ERROR broadcast carrying
                    // ERROR_MESSAGE but no FILE; without one the generic error is sent.
                    String errorMessage = intent.getStringExtra("com.peldano.twice.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.peldano.twice.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.peldano.twice.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Only tracked downloads count toward the foreground state
                    if (current || isPending(url))
                    {
                        removePending(url);
                        onDownloadFinished();
                    }
                }   // current or tracked
            }   // ERROR_BROADCAST
        }   // onReceive()

    }   // internal class FileDownloaderReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.peldano.twice.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                // Results for any file but the save in flight are ignored. markSaved runs only on
                // SAVED, so after a cancel or error the map still counts as unsaved.
                if (file != null && file.equals(savingFile))
                {
                    markSaved();
                    broadcastSaved(file);
                    savingFile = "";
                    // Each outcome then starts the load that was waiting for this save.
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }   // SAVED_BROADCAST
            else if ("com.peldano.twice.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }   // CANCELLED_BROADCAST
            else if ("com.peldano.twice.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.peldano.twice.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }   // ERROR_BROADCAST
        }   // onReceive()

    }   // internal class AudioCacheSaverReceiver/

    /**
     * Called once for each finished, cancelled or failed download that was counted, and for each
     * counted request that started none. When the count reaches zero it saves unsaved changes and
     * leaves the foreground. The clamp to zero absorbs extra calls, for example 1 start followed
     * by 2 finishes.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            // Saving starts the saver as its own foreground service; stopForeground(true) then
            // removes this service's download notification.
            saveCurrent();
            stopForeground(true);
        }
    }   // onDownloadFinished()

    /**
     * Set in onCreate; every broadcast goes through it, so results stay within the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The broadcast helpers each build one AudioCache.broadcast.* intent with the default category
     * that receivers filter on.
     */
    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FILENAME",
            fileName);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastSaved()

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FILENAME",
            fileName);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastLoaded()

    final void broadcastDeleted(String from, String relativePath)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FROM_URI", from);
        intent.putExtra(
            "com.peldano.twice.extra.TO_PATH", relativePath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastDeleted()

    final void broadcastDownloaded(String from, String relativePath)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FROM_URI", from);
        intent.putExtra(
            "com.peldano.twice.extra.TO_PATH", relativePath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastDownloaded()

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastCancelled()

    /**
     * Carries an empty FILE and no message; listeners cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }   // broadcastError()

    /**
     * The key or file name goes under FILE and the text under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.peldano.twice.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.peldano.twice.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(
            "com.peldano.twice.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastErrorMessage()

    final void broadcastDownloading(String from, String relativePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.peldano.twice.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.twice.extra.FROM_URI", from);
        intent.putExtra("com.peldano.twice.extra.TO_PATH", relativePath);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastDownloading()

    final void broadcastStatus(CacheItem.State itemState, String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.peldano.twice.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers can parse it back with
        // CacheItem.State.valueOf.
        intent.putExtra("com.peldano.twice.extra.STATUS", itemState.name());
        intent.putExtra("com.peldano.twice.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }   // broadcastStatus()

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients get a LocalBinder holding this instance and call its public methods directly.
        return new LocalBinder<>(this);
    }   // onBind()

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }   // onUnbind()

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first because every receiver and broadcast below needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0; the id must match the "audio_cache" used
        // by the download notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Use a separate pile when there is no active pile 
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapListener);
        // Wired here rather than in the field initializer because cacheMapCallback is declared
        // after cacheMap.
        cacheMap.stateListener = cacheMapCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.peldano.twice.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peldano.twice.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peldano.twice.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peldano.twice.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peldano.twice.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.peldano.twice.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.peldano.twice.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.peldano.twice.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
                // Clears the guards so no save or load looks in flight on a new instance.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.peldano.twice.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.peldano.twice.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.peldano.twice.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.peldano.twice.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }   // null == loaderReceiver
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.peldano.twice.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.peldano.twice.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.peldano.twice.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(
                    updaterReceiver, intentFilter);
        }   // null == updaterReceiver
    }   // onCreate()

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }   // onTaskRemoved()

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no result can arrive after the map is detached below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current file if dirty; savingFile was just reset, so an earlier save of the
        // same name does not block it. Its result will not be received.
        saveCurrent();
        if (cacheMap != null)
        {
            // The map stays in the static registry, so its callbacks are detached to keep it from
            // calling into this destroyed instance.
            cacheMap.stateListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }   // onDestroy()

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }   // onLowMemory()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM are accepted and do nothing.
        String action = intent.getAction();
        if (action.equals("com.peldano.twice.AudioCache.action.START"))
        {
        }   // START_ACTION
        else if (action.equals("com.peldano.twice.AudioCache.action.SAVE_CACHE"))
        {
            // Falls back to currentFile when no name is given. Without ONLY_IF_CHANGED it always
            // saves; with it, a map with no change since the last save is skipped.
            String audioCacheFilename = intent.getStringExtra(
                "com.peldano.twice.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() <= 0) &&
                currentFile != null && currentFile.length() > 0)
                audioCacheFilename = currentFile;
            // Save only if changed
            if (!intent.getBooleanExtra(
                "com.peldano.twice.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(audioCacheFilename);
        }   // SAVE_CACHE_ACTION
        else if (action.equals("com.peldano.twice.AudioCache.action.LOAD_CACHE"))
        {
            // Falls back to currentFile; loadFile ignores an empty name or a load already in
            // flight.
            String audioCacheFilename = intent.getStringExtra(
                "com.peldano.twice.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() <= 0) &&
                currentFile != null && currentFile.length() > 0)
                audioCacheFilename = currentFile;
            loadFile(audioCacheFilename);
        }   // LOAD_CACHE_ACTION
        else if (action.equals("com.peldano.twice.AudioCache.action.SET_ITEM"))
        {
        }   // SET_ITEM_ACTION
        else if (action.equals("com.peldano.twice.AudioCache.action.DOWNLOAD"))
        {
            // Same path as the bound enqueueDownload call, including the autoplay PendingIntent
            // passed through to the downloader.
            String from = intent.getStringExtra(
                "com.peldano.twice.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra(
                "com.peldano.twice.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra(
                "com.peldano.twice.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.peldano.twice.extra.AUTOPLAY_INTENT");
            enqueueDownload(from, bOverwrite, bAutoplay, autoplayIntent);
        }   // DOWNLOAD_ACTION
        else if (action.equals("com.peldano.twice.AudioCache.action.DELETE"))
        {
            String from = intent.getStringExtra(
                "com.peldano.twice.extra.FROM_URI");
            // The delete result is reported only through broadcasts.
            deleteCachedFile(from);
        }   // DELETE_ACTION
        // START_NOT_STICKY stops the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }   // onStartCommand()

    /**
     * Selecting the current file does nothing. With a file already current, its map is registered
     * and saved, and the switch does not merge, so items stay with their own file. With no current
     * file, the map gathered so far is merged into the new file's map if that is already
     * registered.
     */
    public final void selectCacheFile(String audioFileName)
    {
        if (audioFileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (audioFileName.equals(currentFile))
                    return;
                // Always save when going to another file
                if (currentFile != null && currentFile.length() > 0)
                {
                    // Re-register and save the current map before switching
                    registerCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    setCurrentFile(audioFileName, false);
                }
                else
                    setCurrentFile(audioFileName, true);
            }
            else
                setCurrentFile(audioFileName, false);
        }
    }   // selectCacheFile()

    // Loads another cache file to merge it into the current one and delete it
    public final void mergeCacheFile(String audioFileName)
    {
        // Starts the loader directly instead of through loadFile, so loadingFile and queuedFile
        // are untouched and a normal load can run alongside; the loader receiver hands the result
        // to mergeAndDelete. Names marked not found and the current name are skipped.
        if (audioFileName.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null)
                notFound = sharedPrefs.getBoolean("notfound_" + audioFileName, false);
            // Skip files already known to be missing, and the current file
            if (!notFound && !audioFileName.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.peldano.twice.extra.FILENAME", audioFileName);
                intent.putExtra("com.peldano.twice.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }   // mergeCacheFile()

    // Downloads the url without overwriting and without autoplay
    public final boolean downloadFile(String url)
    {
        // Returns what enqueueDownload returns.
        return enqueueDownload(url, false, false, null);
    }   // downloadFile()

    /**
     * Starts a download in the foreground and records the url as pending. Returns true when the
     * url is already pending, already cached on disk, or handed to the downloader. Returns false
     * for a null or empty url, a missing cache map or no connectivity. activeDownloads is raised
     * before any of these checks, so every call that gets past the pending check counts once; the
     * paths that start no download count it down again.
     */
    public final boolean enqueueDownload(String url, boolean bOverwrite,
                                   boolean bAutoplay, PendingIntent autoplayIntent )
    {
        // Returns before counting, so a repeat request for a pending URL neither raises
        // activeDownloads nor restarts the download.
        if (isPending(url))
            return true;
        Notification notification =
                getDownloadNotificationBuilder().setContentText("")
                        .build();
        // Move into foreground at start of downloads
        activeDownloads++;
        // startForeground runs before the url is checked, so the notification appears even for
        // requests that end without a download, until onDownloadFinished takes it down.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && url != null && url.length() > 0)
        {
            // Don't bother re-downloading already-cached item
            if (!bOverwrite && cacheMap.isInCache(url))
            {
                String destination = cacheMap.getPath(url);
                File localFile = new File(destination);
                // The item is marked READY, ALREADY_IN_CACHE is sent, and the count taken above is
                // released.
                if (localFile.exists())
                {
                    // Just making sure client knows it is downloaded
                    cacheMap.setState(url, CacheItem.State.READY);
                    // Signal UI that this item is already downloaded
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.peldano.twice.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.peldano.twice.extra.FROM_URI", url);
                    intent.putExtra("com.peldano.twice.extra.TO_PATH",
                                    destination);
                    broadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            // Without connectivity nothing is queued and the failure path below releases the
            // count.
            if (ConnectivityUtil.isAvailable())
            {
                cacheMap.setState(url, CacheItem.State.QUEUED);
                // Ensure cache folder exists before trying to write to it
                File folder = new File(cacheMap.getFolder());
                // mkdirs does nothing when the folder already exists.
                folder.mkdirs();
                // The path is stored in the map first and read back through getPath, so the
                // downloader and later lookups use the same value.
                String destination = cacheMap.createPath(url);
                // Save destination for later lookup
                cacheMap.setPath(url, destination);
                // Start the download service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                    "com.peldano.twice.extra.FROM_URI", url);
                intent.putExtra(
                    "com.peldano.twice.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra(
                    "com.peldano.twice.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(
                    "com.peldano.twice.extra.AUTOPLAY", bAutoplay);
                // FileDownloaderReceiver compares this echoed name to currentFile to choose
                // between updating the current map and calling the updater.
                intent.putExtra(
                    "com.peldano.twice.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.peldano.twice.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.peldano.twice.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.peldano.twice.extra.OVERWRITE", false);
                // The downloader gets the list of types to refuse; here only text/html.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.peldano.twice.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Recorded after the service starts, so the result receivers can match it and
                // count it down once.
                trackPending(url);
                return true;
            }
        }   // Valid url
        // Reached for a null map, an empty URL or no connectivity; counts down the increment
        // above.
        onDownloadFinished();
        return false;
    }   // enqueueDownload()

    public final boolean deleteCachedFile(String from)
    {
        // Deleting returns false for an empty key, no connectivity, or a key not in the cache.
        if (cacheMap == null || from == null || from.length() <= 0)
            return false;
        if (!ConnectivityUtil.isAvailable())
            return false;
        if (!cacheMap.isInCache(from))
            return false;
        String path = cacheMap.getPath(from);
        // An item with no recorded path counts as deleted; nothing is removed or broadcast.
        if (path == null || path.length() <= 0)
            return true;
        File localFile = new File(path);
        // The file is already gone, so only the map is corrected, with no broadcast.
        if (!localFile.exists())
        {
            // Make sure it's flagged as unavailable
            cacheMap.setDownloaded(from, false);
            cacheMap.setState(from, CacheItem.State.READY);
            return true;
        }
        // Delete the file in a separate task and inform listener on both success and failure
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public final void onComplete(boolean result)
            {
                if (result)
                {
                    // This runs later, on completion, possibly after the service is destroyed;
                    // the map it updates stays registered.
                    map.setDownloaded(from, false);
                    map.setState(from, CacheItem.State.READY);
                    // The path goes out as TO_PATH, matching broadcastDownloaded.
                    broadcastDeleted(from, path);
                }
                else
                {
                    broadcastErrorMessage(from, getString(
                            R.string.unable_to_delete_file, path));
                }
            }  // complete

        }).execute(path);
        return true;
    }   // deleteCachedFile()

    public final void cancelDownload(String from)
    {
        if (cacheMap == null || from == null || from.length() <= 0)
            return;
        // Only QUEUED or DOWNLOADING items are sent a cancel; others are left alone. Any CANCELLED
        // result from the downloader goes through FileDownloaderReceiver, which sets the state and
        // releases the count.
        CacheItem.State itemState = cacheMap.getState(from);
        if (itemState == CacheItem.State.QUEUED || 
            itemState == CacheItem.State.DOWNLOADING)
        {
            Intent intent = new Intent(
                "com.peldano.twice.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
            intent.putExtra("com.peldano.twice.extra.FROM_URI", from);
            intent.putExtra("com.peldano.twice.extra.TIMESTAMP", System.currentTimeMillis());
            // Passes currentFile like the download request, which lets the downloader match the
            // request by URL and file.
            intent.putExtra("com.peldano.twice.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }   // cancelDownload()

}   // class AudioCacheService
