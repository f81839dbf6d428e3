/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is handled early in onStartCommand on the main thread. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so other components can query progress
 * through readStatus and its helpers. Outcomes are reported as local broadcasts whose actions are
 * built from getActionPrefix. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, EXPAND uses it as its source and SAVE writes it out, so EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359336_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances; only successful LOAD and EXPAND or
   * setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because onStartCommand and onDestroy cancel it on the main thread while
   * onHandleIntent may be building with it on the worker thread.
   */
  private volatile Playlist.Builder playlistExpander;
  
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
   * this instance also report cancellation.
   */
  private volatile boolean cancelled;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio359336_PlaylistManager() {
    super("Audio359336_PlaylistManager");
  }
  
  /**
   * Returns null on failure, cancellation or staleness, and sets the status that explains it. With
   * the default one-day maximum (86,400,000 ms) and a file timestamp 25 hours old, age is
   * 90,000,000 ms, so the result is STALE; a timestamp in the future gives a negative age and is
   * also STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader == null)
      return playlist; 
    try {
      // Captured before load so that age is measured from when the request started.
      long now = System.currentTimeMillis();
      this.playlistLoader.load(this, fileName);
      // On cancellation the status stays LOADING here; onHandleIntent then replaces it with
      // CANCELLED_LOADING.
      if (this.playlistLoader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
        return playlist; 
      long age = now - this.playlistLoader.timestamp;
      // a non-positive max age disables the staleness check
      if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      } 
      playlist = this.playlistLoader.buildPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is notified before onHandleIntent publishes the playlist as currentPlaylist
      // and broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    } 
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus an
   * error broadcast. Only success broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null) {
      if (fileName != null && !"".equals(fileName)) {
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null)
          return; 
        try {
          this.playlistLoader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(intent);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        } 
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    // The preferences file is the action prefix without its trailing dot. readStatus must use the
    // same name. commit writes synchronously, so a readStatus call made after this returns sees
    // the new value.
    SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries the status set just before the call so receivers can tell which operation failed and
    // why.
    intent.putExtra("com.peldano.twice.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.peldano.twice.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Ends with a dot so action suffixes can be appended directly; setStatus and readStatus strip
   * that dot.
   */
  public static String getActionPrefix() {
    return "com.peldano.twice.Audio359336.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Counts EXPANDING as loading too. The status is read from preferences, so it keeps its last
   * value after the service stops.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return ((playlistStatus == PlaylistStatus.LOADING) ? true : ((playlistStatus == PlaylistStatus.EXPANDING)));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return ((playlistStatus == PlaylistStatus.SAVING) ? true : ((playlistStatus == PlaylistStatus.EXPANDING)));
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    String prefix = getActionPrefix();
    Intent intent = new Intent(prefix + "action.LOAD", null, context, Audio359336_PlaylistManager.class);
    intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check; intents without this extra get one day
    // instead.
    intent.putExtra("com.peldano.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, and IntentService calls onCreate before any
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // An in-progress load or save is cancelled unless the status is SAVING, so a save that is
    // still running is left to finish.
    if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader
      .isLoading() || this.playlistLoader.isSaving()))
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; 
    if (this.playlistExpander != null && (this.playlistExpander
      .isStarted() || this.playlistExpander.isRunning()))
      this.playlistExpander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.peldano.twice.PlaylistManager.extra.FILENAME");
        // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("com.peldano.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked whatever loadPlaylist returned; CANCELLED_LOADING replaces the status it set.
          // The expander checked here may be left over from an earlier EXPAND in this instance.
          if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          } 
          if (playlist != null) {
            if (playlist == null)
              return; 
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Published before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.peldano.twice.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          } 
          // The status extra tells receivers why no playlist came back, e.g. STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.peldano.twice.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        } 
        // Reached when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      // Builds a new playlist with the source's id, name, author, genre, cover art and
      // description, plus tracks from four string-array resources whose ids arrive as extras.
      if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          Playlist playlist = null;
          // Each resource id defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra("com.peldano.twice.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.peldano.twice.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.peldano.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.peldano.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.peldano.twice.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this test, so saving is attempted and savePlaylist reports
          // ERROR_SAVING.
          if (!"".equals(fileName) && 
            intent.getBooleanExtra("com.peldano.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true; 
          // Cancellation before building skips the resource work entirely.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            playlist = null;
            return;
          } else if (source == null) {
            playlist = null;
          } else {
            Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              this.playlistExpander = new Playlist.Builder(source.id, source.name);
              if (this.playlistExpander == null) {
                playlist = null;
              } else {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Builder builder = this.playlistExpander;
                builder.author = source.author;
                builder.genre = source.genre;
                builder.coverArt = source.coverArt;
                builder.description = source.description;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              } 
            } 
          } 
          // Covers a cancel that arrived from onStartCommand or onDestroy while the builder was
          // running.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (playlist != null) {
            // EXPANDED is only transient when saving follows, because savePlaylist moves the
            // status to SAVING and then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is passed the expanded playlist, and is notified before currentPlaylist
            // is replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.peldano.twice.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            } 
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
              return;
            } 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
          return;
        } 
        // There is no current playlist to expand, so the error carries no file name or id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      // Saves whatever currentPlaylist holds now; with none, savePlaylist reports ERROR_SAVING.
      if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.peldano.twice.PlaylistManager.extra.FILENAME"));
        return;
      } 
      (getActionPrefix() + "action.CANCEL").equals(action);
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL reaches the operation
    // currently in onHandleIntent instead of waiting behind it. The intent is still passed to
    // super, where it is queued.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; 
      if (this.playlistExpander != null)
        this.playlistExpander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Returns UNKNOWN when there are no preferences or no STATUS key. valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    PlaylistStatus result = fallback;
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS"))
        result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    } 
    return result;
  }
  
  /**
   * Lets other code supply the source for EXPAND and SAVE without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
