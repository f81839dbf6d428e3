/*
 * Background service that loads, expands and saves playlists, handling one intent at a time on
 * IntentService's worker thread and reporting each outcome as a local broadcast. Progress is kept
 * as a PlaylistStatus both in a field and in a private preferences file, so static helpers such as
 * isLoading can read it from an activity. The last loaded or expanded playlist is held in a static
 * field shared with callers. Expansion builds a new playlist from that current one plus tracks
 * named by string-array resources, and can be followed by a save. Cancel intents are caught in
 * onStartCommand on the main thread, which marks the service, loader and builder as cancelled.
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

public class Audio359306_PlaylistManager extends IntentService {
	
	public Audio359306_PlaylistManager() {
		super("Audio359306_PlaylistManager");
		}

	// basic Intent actions and data
	
	public static final String ACTION_PLAYLIST_LOAD = "com.peldano.twice.Audio359306.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = "com.peldano.twice.Audio359306.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = "com.peldano.twice.Audio359306.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL_OPERATION = "com.peldano.twice.Audio359306.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.peldano.twice.Audio359306.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a shorter prefix than the action and broadcast names.
	 */
	public static final String EXTRA_FILENAME = "com.peldano.twice.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.peldano.twice.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.peldano.twice.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.peldano.twice.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.peldano.twice.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.peldano.twice.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldano.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldano.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldano.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// self-operation

	private volatile boolean cancelled;
	/**
	 * Loader of the most recent load or save, kept so onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the most recent expansion, kept so it can be cancelled.
	 */
	private volatile Playlist.Builder expander;

	// playlist information

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;              // preference
	/**
	 * Static, so it is shared with callers through the accessors below; it is replaced after each
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {

		return Audio359306_PlaylistManager.currentPlaylist;
		}

	static void setCurrentPlaylist(Playlist playlist) {

		Audio359306_PlaylistManager.currentPlaylist = playlist;
		}

	static boolean isExpanding(ContextWrapper activity) {

		return (Audio359306_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDING);
		}

	/**
	 * EXPANDING counts as both loading and saving, because an expansion can end with a save.
	 */
	static boolean isLoading(ContextWrapper activity) {

		PlaylistStatus status = Audio359306_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}

	static boolean isSaving(ContextWrapper activity) {

		PlaylistStatus status = Audio359306_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf needs the stored string to match a
	 * constant name, which setStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.peldano.twice.Audio359306.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}

	/**
	 * A maximum age of 0 makes loadPlaylist skip the staleness check, so a file loaded through
	 * this intent is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context c, String filename) {

		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, c, Audio359306_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	/**
	 * The prefix of this manager's actions and broadcasts. This trailing-dot name differs from the
	 * file name used by readStatus and setStatus.
	 */
	public static String getActionPrefix() { return "com.peldano.twice.Audio359306.PlaylistManager."; }

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			notify.putExtra(EXTRA_FILENAME, filename);
			}
		if (playlistId != null) {
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		this.broadcaster.sendBroadcast(notify);
		}

	/**
	 * Updates the field first, then commits the name synchronously, so a readStatus call made
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.peldano.twice.Audio359306.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
				}
			}
		}

	/**
	 * Returns the built playlist, or null when the load failed, was cancelled, was stale or threw,
	 * with the status recording which. Example: with maxTime of one day and a file timestamp 25
	 * hours old, timeSinceLoad exceeds maxTime and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxTime) {

		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					}
				// A cancelled load returns null without changing the status; onHandleIntent then
				// reports it as CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
					}
				// A negative age means the file's timestamp is later than now, and it is treated
				// as stale as well.
				long timeSinceLoad = now - this.loader.timestamp;

				// a maximum age of 0 or less disables the staleness check

				if ((maxTime > 0) && ((timeSinceLoad < 0) || (timeSinceLoad > maxTime))) {
					setStatus(PlaylistStatus.STALE);
					return null;
					}
				playlist = this.loader.buildPlaylist(this);

				// playlist contents are still fresh

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
				}
			catch (FileNotFoundException e) {

				// A missing file gets NOT_FOUND instead of ERROR_LOADING; this catch comes before
				// the IOException one because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return playlist;
		}

	/**
	 * Saves only a non-null playlist under a non-empty name; any other input, or an IOException
	 * during the save, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			// save the playlist contents

			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes a cancel that arrives during the save act on this
			// save's loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);

					// playlist saved

					setStatus(PlaylistStatus.SAVED);
					Intent notify = new Intent();
					notify.setAction(BROADCAST_PLAYLIST_SAVED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notify);

					return;
					}
				catch (IOException e) {

					e.printStackTrace();
					}
				}
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * Set in onCreate, before any intent is handled; every broadcast goes through it and stays
	 * within this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {

		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy() {

		// A loader in the middle of a save is left alone when the status is SAVING; otherwise an
		// active load or save is marked cancelled, and a started or running builder is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isLoading() || this.loader.isSaving()) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		if ((this.expander != null) && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
			}
		super.onDestroy();
		}

	/**
	 * Runs on the worker thread, handling queued intents one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action)) {

				// load a playlist file, and broadcast the loaded playlist

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to one day; createLoadIntent passes
				// 0, which disables the check.
				long maxTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {

					// file name error

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					}
				Playlist playlist = loadPlaylist(filename, maxTime);

				// Cancellation is checked after the load, so a cancel that arrived during it
				// overrides any result; the expander test also matches a builder cancelled during
				// an earlier expansion in this service instance.
				if (this.cancelled
						|| ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					}
				if (playlist != null) {
					if (playlist != null) {
						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						Audio359306_PlaylistManager.currentPlaylist = playlist;
						notify.putExtra(EXTRA_FILENAME, filename);
						notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(notify);
						}
					}
				else {

					// error loading

					Intent notify = new Intent();
					notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					notify.putExtra(EXTRA_STATUS, this.status.name());
					notify.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notify);
					}
				}

			// expand the current playlist and broadcast

			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				// Expansion needs a current playlist from an earlier load or expansion; without
				// one the status becomes ERROR_EXPANDING and the error broadcast carries neither
				// filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = currentPlaylist;
				if (base != null) {
					Playlist playlist = null;
					boolean bSave = false;
					String baseId = base.id;
					String filename = "";
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						bSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
					if (this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
						}
					else if (base != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder goes into the field before building, so a cancel from
							// onStartCommand can reach it while tracks are added.
							this.expander = new Playlist.Builder(base.id, base.name);
							if (this.expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Metadata is copied from the base playlist; only the track list
								// comes from the four resource arrays, which are passed together
								// to addTracks.
								this.expander.author = base.author;
								this.expander.info = base.info;
								this.expander.title = base.title;
								this.expander.description = base.description;
								playlist = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					// A cancelled builder is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						}

					// expanding finished

					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// let the AudioService know about the expanded playlist

						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							Audio359306_PlaylistManager.currentPlaylist = playlist;
							notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(notify);
							}

						// save the file

						if (bSave) {
							savePlaylist(playlist, filename);
							}
						}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
						}
					}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}

			// save an extant playlist

			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the playlist saved is whichever one is
				// current when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			else if (ACTION_PLAYLIST_CANCEL_OPERATION.equals(action)) {

				// cancelling is handled in onStartCommand()
				}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker; the cancel intent itself is still passed to the superclass and
		// does nothing when onHandleIntent receives it.
		if ((intent != null) && ACTION_PLAYLIST_CANCEL_OPERATION.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			if (this.expander != null) {
				this.expander.cancel();
				}
			// Asks the service to stop, which leads to onDestroy and its own cancellation of the
			// loader and builder.
			stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
		}
	}
