/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while an AudioCacheService tracks downloaded
 * copies. The playlist is either built straight from resource arrays or requested from
 * Audio359306_PlaylistManager, which answers by local broadcast and leaves its result in a static
 * slot that PlaylistManagerReceiver installs. After every install, or once the cache service
 * connects, CacheSyncTask reconciles each row's cache state with the files on disk and with the
 * service's current track, then redraws the rows. onStart binds both services and registers the
 * receivers; onStop saves, unbinds and unregisters them.
 */
package com.peldano.twice;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the row-click and context-menu
 * listener of PlaylistAdapter, which is why refreshList passes this activity to the adapter three
 * times.
 */
public class Audio359306 extends
    AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
    PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Raw AsyncTask, so the parameter and result types are Object; the result is a Boolean telling
     * onPostExecute whether any row's cache state changed. The activity field must be set before
     * execute, as syncCache does, because doInBackground reads the activity's playlist and
     * services directly from the background thread.
     */
    final class CacheSyncTask extends
        AsyncTask {

        // outer reference
        Audio359306 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            // A playlist and a bound cache service are both needed below; if either is null
            // nothing is reconciled and false comes back, so the rows are not redrawn.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Connectivity is read once per run, so every track in this pass is judged under
                // the same caching and downloading rules even if the network changes midway.
                final boolean cachingAllowed =
                    ConnectivityUtil.isCacheAllowed();
                final boolean downloadingAllowed =
                    ConnectivityUtil.isDownloadAllowed();
                String url;
                AudioItem track;
                CacheItem cacheItem;
                CacheItem.State cacheItemState;
                // Two walks over the same list: with the audio service bound, the PLAYING,
                // STREAMING and PAUSED states are also brought in line with what the service
                // reports; without it only the saved and downloaded flags are checked against the
                // files on disk.
                if (activity.audioService != null) {
                    final boolean audioServicePlaylistIsCurrent =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist, AudioItem.empty() stands in
                    // for its current track, so matches() below compares each row against a
                    // placeholder rather than against null.
                    final AudioItem currentServiceTrack =
                        (audioServicePlaylistIsCurrent ? activity.audioService
                            .getCurrentItem() : AudioItem.empty());

                    // walk through the list
                    final int trackCount = activity.playlist.size();
                    // isCancelled() is checked on every step, so the cancel(true) that syncCache
                    // issues before starting a newer task stops this walk early; null entries in
                    // the playlist are skipped.
                    for (int trackNdx = 0; (trackNdx < trackCount) && !isCancelled(); trackNdx++) {
                        track = activity.playlist.getItem(trackNdx);
                        if (track != null) {
                            url = track.url;
                            final boolean isCurrentServiceTrack =
                                track.matches(currentServiceTrack);

                            // if the audio cache is tracking this item
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                                // A saved item must still have its file: if caching is now
                                // disallowed or the cached path no longer exists, the downloaded
                                // flag is cleared. Example: a saved track whose file was deleted
                                // gets setDownloadedFlag(url, false) and changed becomes true.
                                if (cacheItem.saved) {
                                    // if it is saved, the cache file should exist
                                    if (!(cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloadedFlag(
                                            url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloadedFlag(
                                            url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url,
                                            CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is taken from the cacheItem fetched above; the QUEUED
                                // and PLAYING branches that follow use this value.
                                cacheItemState = cacheItem.state;

                                // if this item is queued for download
                                // and downloading is allowed now
                                if (downloadingAllowed
                                    && (cacheItemState == CacheItem.State.QUEUED)) {
                                    if (track.isCacheable()
                                        && !track.source.isLive()) {
                                        activity.audioCacheService
                                            .downloadFile(track.url);
                                    }
                                }
                                else if (((cacheItemState == CacheItem.State.PLAYING)
                                    || (cacheItemState == CacheItem.State.STREAMING))
                                    && (!audioServicePlaylistIsCurrent
                                        || !isCurrentServiceTrack)) {
                                    // marked as being played, but it's not the
                                    // current track of the current playlist
                                    activity.audioCacheService.setItemState(
                                        url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // if the audio service is playing this
                            // track, make sure the item reflects the
                            // audio service state
                            if (audioServicePlaylistIsCurrent
                                && isCurrentServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                            .setItemState(
                                                url,
                                                CacheItem.State.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService
                                            .setItemState(
                                                url,
                                                CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                        url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // walk through the list
                    final int trackCount = activity.playlist.size();
                    // Same saved-versus-downloaded checks as above, without any playback state;
                    // the continue statements skip rows whose flags already agree, so changed
                    // stays false for them. Example: saved and file present, or not saved and not
                    // DOWNLOADED, both continue.
                    for (int trackNdx = 0; (trackNdx < trackCount) && !isCancelled(); trackNdx++) {
                        track = activity.playlist.getItem(trackNdx);
                        if (track != null) {
                            url = track.url;

                            // if the audio cache is tracking this item
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    // Reached only for a saved item whose file is gone or whose
                                    // caching is now disallowed.
                                    activity.audioCacheService.setDownloadedFlag(
                                        url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloadedFlag(
                                            url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url,
                                            CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService == null) {
                    // nothing to do here
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updateList = (Boolean)result;
            // Skipped when the task was cancelled, so a superseded sync cannot redraw rows for an
            // older playlist; the adapter is only notified when some state actually changed.
            if (!isCancelled() && updateList && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles playback broadcasts from AudioService; each action updates only the controls
            // it concerns.
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback cannot move this screen's seek bar, buttons or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra must hold the exact name of a PlayerState constant: Enum.valueOf
            // throws on null or on an unknown name.
            if ("com.peldano.twice.broadcast.STATE_CHANGED".equals(action)) {
                final String sstate =
                    intent.getStringExtra("com.peldano.twice.extra.STATE");
                intent.getIntExtra("com.peldano.twice.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(sstate)) {
                    // A new track is loading: show its now-playing text, show the pause button,
                    // stop the pause blink and reset the position to 0:00.
                    case Preparing:
                        if (Audio359306.this.audioService != null) {
                            setTrackTitle(Audio359306.this.audioService
                                .getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio359306.this.seekBar != null) {
                            Audio359306.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title, except when it already shows the no-track text,
                    // which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((Audio359306.this.statusText != null)
                            && !Audio359306.this.statusText
                            .equals(Audio359306.this
                                .getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar sets max, position and total time and, while playing,
                    // schedules progressUpdater to refresh the position every second.
                    case Playing:
                        isSeekBarUpdateEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused icons follow the
                // service; recyclerView is expected to be set by this point, since onCreate
                // assigns it.
                final RecyclerView.Adapter adapter = Audio359306.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position shares the units of the seek bar's max, which updateSeekBar takes
            // from getDuration, and is formatted by TimeFormatter for the time label.
            if ("com.peldano.twice.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio359306.this.seekBar != null) {
                    final int seekPosition =
                        intent.getIntExtra("com.peldano.twice.extra.SEEK_POSITION", 0);
                    Audio359306.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isVerboseEnabled();
                return;
            }
            // Empty or missing text becomes the no-track string. Non-empty text that arrives while
            // the service is Stopped blanks the title unless it already shows no-track. Example: a
            // stopped service sends "Song A" while the title shows "Song B", so the title becomes
            // empty.
            if ("com.peldano.twice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String statusText =
                    intent.getStringExtra("com.peldano.twice.extra.NOW_PLAYING_TEXT");
                if ((statusText != null) && (statusText.length() != 0)) {
                    if ((Audio359306.this.audioService != null)
                        && (Audio359306.this.audioService.getState() == AudioService.PlayerState.Stopped)
                        && (Audio359306.this.statusText != null)
                        && !Audio359306.this.statusText
                        .equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                else {
                    statusText = getString(R.string.no_track);
                }

                setTrackTitle(statusText);
                return;
            }
            // Only the ERROR action passes this test; its message, when present, replaces the
            // track title, and a null message leaves the title as it is.
            if (!"com.peldano.twice.broadcast.TRACK_CHANGED".equals(action)
                && "com.peldano.twice.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                    intent.getStringExtra("com.peldano.twice.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests from Audio359306_PlaylistManager and
     * installs any playlist it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The service is handed the new playlist only when it is bound and not busy with a
            // different non-null playlist, so loading this list never replaces what the service
            // plays for another screen.
            boolean updateService = true;

            if ("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                if ((Audio359306.this.audioService == null)
                    || ((Audio359306.this.audioService.getPlaylist() != null) && !Audio359306.this.audioService
                        .getPlaylist().isSameAs(Audio359306.this.playlist))) {
                    updateService = false;
                }

                // The repeat and shuffle modes come from this screen's preferences, not from the
                // loaded file, so the user's choices survive a reload.
                final Playlist.RepeatMode repeatMode =
                    Audio359306.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode =
                    Audio359306.this.getShuffleMode();
                // The manager leaves its result in a static slot; null means there is nothing to
                // install, and the broadcast only returns.
                final Playlist loadedPlaylist =
                    Audio359306_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio359306.this.playlist = loadedPlaylist;

                    // set repeat and shuffle modes as local preferences
                    Audio359306.this.playlist.repeatMode = repeatMode;
                    Audio359306.this.playlist.shuffleMode = shuffleMode;
                    // Aligns the current index and player state with the service before
                    // refreshList binds the rows, so the highlighted row matches what is playing.
                    syncWithServicePlaylist(Audio359306.this.playlist);

                    refreshList();
                    updateIndicators();

                    // Writes the installed playlist back through the manager, which also puts it
                    // in the manager's static slot.
                    savePlaylist();

                    // send the playlist to the audio service
                    if (updateService) {
                        Audio359306.this.audioService
                            .setPlaylist(Audio359306.this.playlist);
                        // Resetting startPosition to 0 here, as everywhere the playlist is handed
                        // over, makes the next play start from the beginning.
                        Audio359306.this.audioService.startPosition = 0;
                    }

                    isSeekBarUpdateEnabled();
                    updateSeekBar();
                    isVerboseEnabled();

                    // Resumes the blinking time when the service is paused on this same playlist,
                    // since installing a playlist does not produce a STATE_CHANGED broadcast.
                    if ((Audio359306.this.audioService != null)
                        && isPlayingCurrentPlaylist()
                        && (Audio359306.this.audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                    isDebugEnabled();
                }
                return;
            }
            // No usable saved copy (missing or older than the requested age), so the list is
            // rebuilt from the resource arrays.
            if ("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // if we didn't get a playlist, expand the list
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, except nothing is saved here because expandPlaylist
            // already asked the manager to save after expanding; the spinner is hidden even when
            // no playlist came back.
            if ("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                if ((Audio359306.this.audioService == null)
                    || ((Audio359306.this.audioService.getPlaylist() != null) && !Audio359306.this.audioService
                        .getPlaylist().isSameAs(Audio359306.this.playlist))) {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode =
                    Audio359306.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode =
                    Audio359306.this.getShuffleMode();
                final Playlist loadedPlaylist =
                    Audio359306_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio359306.this.playlist = loadedPlaylist;

                    // set repeat and shuffle modes as local preferences
                    Audio359306.this.playlist.repeatMode = repeatMode;
                    Audio359306.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio359306.this.playlist);

                    refreshList();
                    updateIndicators();

                    // send the playlist to the audio service
                    if (updateService) {
                        Audio359306.this.audioService
                            .setPlaylist(Audio359306.this.playlist);
                        Audio359306.this.audioService.startPosition = 0;
                    }
                    isDebugEnabled();
                }
                hideRefreshSpinner();
                return;
            }
            // Only the ERROR action passes this test; its status extra names a PlaylistStatus, and
            // only ERROR_EXPANDING has a visible effect, hiding the refresh spinner. A missing
            // status is ignored, but an unknown name makes valueOf throw.
            if (!"com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.peldano.twice.Audio359306.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String sstate =
                    intent.getStringExtra("com.peldano.twice.PlaylistManager.extra.STATUS");
                if (sstate != null) {
                    switch (PlaylistStatus.valueOf(sstate)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.peldano.twice.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldano.twice.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It differs
     * from the permission request codes 1 to 3 used by checkStoragePermissionAndSet.
     */
    private static final int						REQUEST_WRITE_SETTINGS		=
                                                                                50;

    private static boolean							enabled						=
                                                                                true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.AccessHelper		accessHelper				=
        new AndromoActivity.AccessHelper();

    /**
     * Tells whether this instance is paused temporarily, e.g: configuration
     * change.
     */
    private boolean									pausedForRetain;

    /**
     * "Show track info" dialog.
     */
    TrackInfoTask									pendingTask;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) shows; saved across
     * restarts under GettingTrackInfo so the fetch can restart.
     */
    AudioItem										pendingItem;
    /**
     * True while the track info dialog (id 2) is up; its OK button and cancel listener clear it,
     * and onCreate uses a restored true value to force a fresh playlist load.
     */
    boolean											showingTrackInfo;
    /**
     * These fields hold what the info dialog shows; fillStreamTrackInfo or the tags listener fills
     * them, onPrepareDialog reads them, and onSaveInstanceState keeps them across restarts.
     */
    String											trackInfoTitle;
    String											trackInfoAlbum;
    String											trackInfoArtist;
    String											trackInfoDescription;
    String											trackInfoYear;
    String											trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int												trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for id 2; onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    private View									trackInfoView;

    /**
     * Used to avoid retrying the bad URL.
     */
    volatile String									lastBadHtml;
    /**
     * Set when the refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start the animation once the refresh item is there.
     */
    private boolean									startProgressWhenReady;
    /**
     * True when the playlist has to be built by the manager service rather than read straight from
     * the resource arrays; it drives the load path in onCreate, reloads in onRestart and saves in
     * onStop.
     */
    private boolean									playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean									needRefreshAction;
    private boolean									pendingRefresh;

    /**
     * A reference to the refresh action item, when present.
     */
    private MenuItem								refreshMenuItem;

    /**
     * Both icon colors are replaced by applyToolbarColor, which onCreate calls with -1 to take
     * them from the toolbar theme.
     */
    private int										primaryIconColor			=
                                                                                -536870913;
    private int										secondaryIconColor			=
                                                                                -536870913;
    /**
     * Set by onToolbarSwatchReady when a bar color other than -1 arrives, and used to paint the
     * player controls' background.
     */
    private int										toolbarColor;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and it is passed to AppInfo.getName
     * when building the fallback share text.
     */
    int												defaultColor				=
                                                                                -1;

    /**
     * Tells which track and by which method is being queued up.
     */
    private int										pendingRequestCode			=
                                                                                -1;
    /**
     * Together with pendingRequestCode, remembers which set-as-sound request (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission; -1 in either means nothing
     * is pending, and every outcome resets both to -1.
     */
    private int										pendingTrackIndex			=
                                                                                -1;

    /**
     * Caches a reference to any Toast being shown so it can be updated.
     */
    private Toast									toast						=
                                                                                null;

    /**
     * The type of player being used.
     */
    private PlayerType								playerType					=
                                                                                PlayerType.STREAM;

    /**
     * We need a handler to post UI updates.
     */
    private final Handler							handler						=
                                                                                new Handler();

    /**
     * Service object and connection used to control and communicate with the
     * background audio service.
     */
    private AudioService							audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean									serviceBound				=
                                                                                false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean									bindRequested				=
                                                                                false;

    /**
     * Variables to control and communicate with the background cache service.
     */
    private AudioCacheService						audioCacheService;
    private AudioCacheListener						serviceSession;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop;
     * audioCacheService itself is not cleared in either place.
     */
    private boolean									cacheBound;
    /**
     * Initialized true; each flag decides both whether its context-menu entry is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean									ringtoneMenuEnabled			=
                                                                                true;
    private boolean									notificationMenuEnabled		=
                                                                                true;
    private boolean									alarmMenuEnabled			=
                                                                                true;
    private boolean									shareMenuEnabled			=
                                                                                true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action visible in the toolbar or removes
     * it.
     */
    private boolean									shareButtonEnabled			=
                                                                                true;

    /**
     * Flipped by each blinker tick; starting false makes the first tick hide the time.
     */
    private boolean									textBlinkVisible			=
                                                                                false;
    /**
     * Receivers for broadcasts from the services.
     */
    private AudioServiceReceiver					audioServiceReceiver;
    /**
     * A non-null receiver means it is registered: onStart registers only when the field is null,
     * and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver						setRingtoneReceiver;
    private PlaylistManagerReceiver					playlistManagerReceiver;

    /**
     * The RecyclerView is our list of links.
     */
    protected RecyclerView							recyclerView;

    /**
     * Need this to scroll through the list.
     */
    protected LinearLayoutManager					layoutManager;

    /**
     * The playlist is what is used to populate the list and the audio service.
     */
    private Playlist								playlist;

    /**
     * The views below are looked up lazily and cached; onStop clears trackTitleView and seekBar,
     * and playTrack clears trackTitleView, so that updateSeekBar refreshes the title next time.
     */
    private SeekBar									seekBar;
    private TextView								currentTimeView;
    private TextView								totalTimeView;
    private TextView								trackTitleView;
    private ImageButton								playButton;
    private ImageButton								pauseButton;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int										lastRotation				=
                                                                                -1;
    /**
     * Mirrors the title text set through setTrackTitle, even when the view is missing, so it can
     * be saved and restored with the instance state.
     */
    private String									statusText;
    /**
     * Row to play once the service is ready, read from the launch intent's AutoPlayTrack extra; -1
     * means none. onServiceConnected or refreshList consumes it and sets it back to -1.
     */
    private int										autoPlayTrack				=
                                                                                -1;
    private LocalBroadcastManager					localBroadcastManager;
    /**
     * At most one cache sync runs at a time: syncCache cancels this task before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask							prepareTask;

    /**
     * Connection object for the audio service.
     */
    private ServiceConnection				playbackConnection				= new ServiceConnection() {

                                                                                // Stores the service, refreshes the seek bar and
                                                                                // blink state, then reconciles playlists. A
                                                                                // non-empty service playlist with the same identity
                                                                                // as ours replaces our instance, so both share one
                                                                                // object; an empty service is handed ours. A
                                                                                // different non-empty service playlist is left
                                                                                // alone.
                                                                                @Override
                                                                                public final void onServiceConnected(
                                                                                    final ComponentName className,
                                                                                    final IBinder iBinder) {
                                                                                    Audio359306.this.audioService =
                                                                                        (AudioService)((LocalBinder)iBinder).service.get();
                                                                                    Audio359306.this.serviceBound =
                                                                                        true;
                                                                                    updateSeekBar();
                                                                                    isVerboseEnabled();

                                                                                    if (Audio359306.this.audioService
                                                                                        .getState() == AudioService.PlayerState.Paused) {
                                                                                        startBlinking();
                                                                                    }

                                                                                    if ((Audio359306.this.playlist != null)
                                                                                        && (Audio359306.this.audioService != null)) {
                                                                                        final Playlist playlist =
                                                                                            Audio359306.this.audioService
                                                                                                .getPlaylist();
                                                                                        if ((playlist != null)
                                                                                            && (playlist.size() != 0)) {
                                                                                            // the audio service
                                                                                            // is playing something
                                                                                            if (Audio359306.this.playlist
                                                                                                .isSameAs(playlist)) {
                                                                                                Audio359306.this.playlist =
                                                                                                    playlist;
                                                                                                Audio359306.this.audioService.startPosition =
                                                                                                    0;
                                                                                                // isDebugEnabled always returns false, so auto-start
                                                                                                // is switched off here and below.
                                                                                                Audio359306.this.audioService
                                                                                                    .setAutoStart(isDebugEnabled());
                                                                                                isDebugEnabled();
                                                                                                // The adapter must show the adopted instance too, or
                                                                                                // its rows would keep reading the replaced playlist.
                                                                                                final PlaylistAdapter adapter =
                                                                                                    (PlaylistAdapter)Audio359306.this.recyclerView
                                                                                                        .getAdapter();
                                                                                                if (adapter != null) {
                                                                                                    adapter.setPlaylist(playlist);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else {
                                                                                            // the audio service
                                                                                            // is not playing
                                                                                            // anything
                                                                                            Audio359306.this.audioService
                                                                                                .setPlaylist(Audio359306.this.playlist);
                                                                                            Audio359306.this.audioService.startPosition =
                                                                                                0;
                                                                                            Audio359306.this.audioService
                                                                                                .setAutoStart(isDebugEnabled());
                                                                                        }
                                                                                        isDebugEnabled();

                                                                                        // invoked by service or just
                                                                                        // opened? play the selected item
                                                                                        if (Audio359306.this.autoPlayTrack >= 0) {
                                                                                            playTrack(Audio359306.this.autoPlayTrack);
                                                                                            Audio359306.this.autoPlayTrack =
                                                                                                -1;
                                                                                            Audio359306.this.pendingRefresh =
                                                                                                false;
                                                                                        }
                                                                                        else if (Audio359306.this.pendingRefresh) {
                                                                                            playTrack(0);
                                                                                            Audio359306.this.pendingRefresh =
                                                                                                false;
                                                                                        }
                                                                                    }

                                                                                    // set the indicators
                                                                                    updateIndicators();
                                                                                }

                                                                                @Override
                                                                                public final void onServiceDisconnected(
                                                                                    final ComponentName name) {
                                                                                    // Only the flag is cleared; audioService keeps its
                                                                                    // last reference, and onStop still unbinds because
                                                                                    // bindRequested stays set.
                                                                                    Audio359306.this.serviceBound =
                                                                                        false;
                                                                                }
                                                                            };

    private ServiceConnection	cacheConnection	= new ServiceConnection() {

                                                    @Override
                                                    public final void onServiceConnected(
                                                        final ComponentName className,
                                                        final IBinder iBinder) {
                                                        // Once connected, the shared cache file name is
                                                        // selected before this screen's own file is merged
                                                        // into it, and syncCache then reconciles the rows
                                                        // now that cache states can be read.
                                                        Audio359306.this.audioCacheService =
                                                            (AudioCacheService)((LocalBinder)iBinder).service.get();
                                                        Audio359306.this.cacheBound = true;

                                                        // force the cache file name
                                                        Audio359306.this.audioCacheService
                                                        .selectCacheFile("audio_cache.dat");
                                                        Audio359306.this.audioCacheService
                                                        .mergeCacheFile("Audio359306_cache.dat");
                                                        isDebugEnabled();
                                                        syncCache();
                                                    }

                                                    @Override
                                                    public final void onServiceDisconnected(
                                                        final ComponentName name) {
                                                        Audio359306.this.cacheBound =
                                                            false;
                                                        // Drops the listener session along with the flag;
                                                        // audioCacheService keeps its last reference.
                                                        Audio359306.this.serviceSession =
                                                            null;
                                                        isDebugEnabled();
                                                    }
                                                };

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer		blinker			= new BlinkTimer(new Runnable() {

                                                // Each tick toggles the time label's visibility:
                                                // with the flag false the label hides and the flag
                                                // becomes true, and the next tick shows it again.
                                                // Nothing happens while the view has not been looked
                                                // up.
                                                @Override
                                                public final void run() {
                                                    if (Audio359306.this.currentTimeView != null) {
                                                        if (Audio359306.this.textBlinkVisible) {
                                                            Audio359306.this.currentTimeView
                                                                .setVisibility(View.VISIBLE);
                                                        }
                                                        else {
                                                            Audio359306.this.currentTimeView
                                                                .setVisibility(View.INVISIBLE);
                                                        }
                                                        Audio359306.this.textBlinkVisible =
                                                            !Audio359306.this.textBlinkVisible;
                                                    }
                                                }
                                            });

    /**
     * Periodically calls itself to update seek bar progress.
     */
    private Runnable		progressUpdater	= new Runnable() {

                                                // Reads the position from the service and
                                                // reschedules itself every 1000 ms only while the
                                                // service is playing, so the updates stop on pause
                                                // or stop. A position of -1 shows 0:00, and SeekBar
                                                // clamps the -1 progress to its minimum of 0.
                                                @Override
                                                public final void run() {
                                                    if (Audio359306.this.audioService != null) {
                                                        if (Audio359306.this.seekBar != null) {
                                                            final int progress =
                                                                Audio359306.this.audioService
                                                                    .getPosition();
                                                            if (progress != -1) {
                                                                Audio359306.this.seekBar.setProgress(progress);
                                                                setCurrentTimeText(TimeFormatter.format(progress));
                                                            }
                                                            else {
                                                                Audio359306.this.seekBar.setProgress(progress);
                                                                setCurrentTimeText("0:00");
                                                            }
                                                            if (Audio359306.this.audioService
                                                                .isPlaying()) {
                                                                Audio359306.this.seekBar.postDelayed(
                                                                    Audio359306.this.progressUpdater,
                                                                    1000L);
                                                            }
                                                            return;
                                                        }
                                                        // Reached only when the seek bar is not available;
                                                        // no update is scheduled in that case.
                                                        isVerboseEnabled();
                                                    }
                                                }
                                            };

    /**
     * Fixed switches: isVerboseEnabled and isDebugEnabled always return false and the other two
     * always return true; isDebugEnabled's value is what the service connection passes to
     * setAutoStart.
     */
    private static boolean isVerboseEnabled() {
        return (false);
    }

    private static boolean isDebugEnabled() {
        return (false);
    }

    private static boolean isSeekBarUpdateEnabled() {
        return (true);
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return (true);
    }

    /**
     * A color of -1 means take the primary color from the toolbar theme; if that theme attribute
     * is missing, the primary color keeps its previous value. The secondary color is then derived
     * from the theme given the primary one, or equals the primary when there is no theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // take the icon color from the toolbar theme
            final int theme =
                ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(
                    ThemeUtils.obtainThemeStyle(this, theme));
                this.primaryIconColor = color;
            }
        }
        else {
            this.primaryIconColor = color;
        }

        // Starts equal to the primary color so it still has a value when the theme lookup below
        // finds nothing.
        this.secondaryIconColor = this.primaryIconColor;
        final int theme =
            ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryIconColor =
                ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainThemeStyle(this, theme), this.primaryIconColor);
        }

        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's color while keeping its alpha shape, so the same tint
            // works for any drawable.
            playButton.setColorFilter(this.primaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryIconColor);
        }
        final TextView currentTime =
            findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryIconColor);
        }
        final ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the secondary color here; updateShuffleIndicator
        // and updateRepeatIndicator retint them per mode afterwards.
        final ImageView shuffleButton =
            findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton =
            findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryIconColor,
                PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the
     * context-menu groups. The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. With the permission already granted the sound is
     * set at once and the pending fields reset.
     */
    private void checkStoragePermissionAndSet(final int requestCode,
        final int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = track;

        // check first to make sure we can use the external storage location
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog decides: OK requests the permission
            // with the stored code, while Cancel, any other button or dismissing the dialog drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog,
                            final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio359306.this.pendingRequestCode =
                                        -1;
                                    Audio359306.this.pendingTrackIndex =
                                        -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio359306.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio359306.this.pendingRequestCode);
                                    return;

                                default:
                                    Audio359306.this.pendingRequestCode =
                                        -1;
                                    Audio359306.this.pendingTrackIndex =
                                        -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            Audio359306.this.pendingRequestCode = -1;
                            Audio359306.this.pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // come at it like a callback
        switch (requestCode) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    /**
     * Builds the "listening to" sentence for sharing. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)"; a stream adds a space and its URL. With no
     * title the URL alone is used, and with neither an empty string is passed into the format.
     */
    private String describeItem(final AudioItem item) {
        String describeItem = "";

        if (item != null) {
            String titleText = item.title;

            if ((titleText != null) && (titleText.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    titleText = titleText + " (";
                    if (hasAlbum) {
                        titleText = titleText + album;
                        if (hasArtist) {
                            titleText = titleText + ", " + artist;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        titleText = titleText + artist;
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleText = titleText + year;
                    }

                    titleText = titleText + ")";
                }
                if (item.isStream()) {
                    describeItem =
                        (titleText.length() > 0 ? titleText + " " : titleText) + item.url;
                }
                else {
                    describeItem = titleText;
                }
            }
            else {
                final String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    describeItem = item.url;
                }
            }
        }

        return (getString(R.string.listening_to, describeItem));
    }

    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    private String getSoundTypeName(final int type) {
        int resId;
        // Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws, so callers
        // must pass only those values.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        // The localized name is used in the toasts that explain why a sound could not be set.
        return (getString(resId));
    }

    /**
     * The stored name is read under REPEAT_MODE with OFF as the default; Enum.valueOf throws if
     * the stored text is not a RepeatMode name. Only when no mode is found does it fall back to
     * the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // get the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            mode =
                (this.playlist != null ? this.playlist.repeatMode
                    : this.audioService != null ? this.audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF);
        }

        return (mode);
    }

    /**
     * The same lookup as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default
     * and falling back to the playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // get the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode =
                (this.playlist != null ? this.playlist.shuffleMode
                    : this.audioService != null ? this.audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return (mode);
    }

    /**
     * A named preferences file, distinct from getPreferences(MODE_PRIVATE), which holds this
     * activity's list index, player state and current track.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.peldano.twice.AudioActivity", MODE_PRIVATE));
    }

    private void hideRefreshSpinner() {
        // turn the refresh animation off
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared so that a menu recreated later does not restart the spinner.
        this.startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen for this package. The answer comes back to onActivityResult as
     * REQUEST_WRITE_SETTINGS, which resumes through checkStoragePermissionAndSet; declining or
     * dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode,
        final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialog,
                    final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio359306.this.pendingRequestCode = -1;
                            Audio359306.this.pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page of this application rather
                            // than the full list of apps.
                            intent.setData(Uri
                                .parse("package:com.peldano.twice"));
                            Audio359306.this.startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                            return;

                        default:
                            Audio359306.this.pendingRequestCode = -1;
                            Audio359306.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(final DialogInterface dialog) {
                    Audio359306.this.pendingRequestCode = -1;
                    Audio359306.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The playlist is put in the manager's static slot before the service starts, since the SAVE
     * request carries only the file name and the manager reads the list from that slot.
     */
    private void savePlaylist() {
        final Intent intent =
            new Intent("com.peldano.twice.Audio359306.PlaylistManager.action.SAVE", null,
                this, Audio359306_PlaylistManager.class);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
            "Audio359306_playlist.json");

        // set the playlist so it gets saved
        Audio359306_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it; NO_POSITION (-1),
     * when no row is fully visible, is stored as 0. The player state and current index are stored
     * only when a playlist exists, and commit writes synchronously.
     */
    void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState",
                            this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not live, and that a ringtone has a phone; the first failed check shows a toast
     * and stops. The actual write runs in SetRingtoneService, which reports by broadcast.
     */
    private void setAsSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // can't set URLs
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone can't be set without a phone
                    if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                        .show();
                        return;
                    }
                    // complete the transaction on a service
                    final Intent intent =
                        new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                    intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
            return;
        }
        Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it; when the layout has no such view the text is silently
     * dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling the local one on
     * SHUFFLE. The service list is reshuffled only when it does not hold the same tracks as the
     * local one, so a shared or identical list is not shuffled twice. The mode is then saved and
     * an optional toast shown.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // shuffle the playlist, if requested
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // update the service playlist
        final Playlist serviceList =
            (this.audioService != null ? this.audioService
                .getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && (this.playlist != null ? !serviceList.hasSameTracks(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // update the view
        updateShuffleIndicator(mode);

        // update the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and show no toast; the indicator button passes a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through its setter, the local playlist through its field; the
     * indicator, the stored preference and an optional toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // update local indicator
        updateRepeatIndicator(mode);

        // update preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView =
                findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView =
                findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Pops a toast.
     * 
     * @param message
     *            may be empty or null
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so rapid messages replace the visible text instead
            // of queuing separate toasts.
            if (this.toast == null) {
                this.toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields for a stream. The identity test treats the StreamInfo.empty()
     * instance like null, showing only the item title. Example: now playing "Live Set" gives the
     * title "Station", two line breaks, then "Live Set"; a non-zero onlineStatus selects the
     * online text. Artist, album and year are blanked.
     */
    private void fillStreamTrackInfo(final AudioItem item, final StreamInfo info) {
        String description;
        if ((info != null) && (info != StreamInfo.empty())) {
            final String lineSeparator =
                System.getProperty("line.separator");
            this.trackInfoTitle =
                (info.getNowPlaying().length() > 0 ? item.title + lineSeparator
                    + lineSeparator + info.getNowPlaying() : item.title);
            description =
                getString(info.onlineStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners),
                        Integer.valueOf(info.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                        Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                        Integer.valueOf(info.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            description = "";
        }
        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch task's callback, so the work is posted to the handler, which was
     * created with the activity and runs on the UI thread. The progress dialog is removed before
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;

        // invoke on UI thread
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    Audio359306.this.trackInfoScrollY = 0;
                    Audio359306.this.showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing is reported and the
     * service is on this playlist, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty path or with no cache service; otherwise the path is resolved
     * through the cache service before checking that the file exists.
     */
    private boolean isCachedFileAvailable(final String path) {
        return ((this.audioCacheService != null) && (path != null)
            && (path.length() > 0)
            && new File(this.audioCacheService.getCachePath(path)).exists());
    }

    /**
     * Hands a newly installed playlist to the service while keeping the service's position. When
     * the service list differs in content but has the same identity, the service's current track
     * is found in the new list, first by item and then by URL, and becomes its current index. A
     * service list with another identity returns early and is left alone.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // if the current track doesn't match
                    // the one in the service, find it in the new playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it is valid and still points at the
                    // service's current item; otherwise the item is searched for by identity, then
                    // by URL, and -1 results when none is found.
                    if ((currentTrackIndex == -1)
                        || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem currentServiceTrack =
                            this.audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentServiceTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex =
                                    newPlaylist.indexOf(currentServiceTrack.url);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // update the current index
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's state so the rows show playing or paused correctly; skipped
                // when the service had no playlist at all.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * position and starts a cache sync. A requested track plays only when the service is preparing
     * or is paused on another playlist; the request is cleared either way. Nothing happens without
     * a recycler view.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, this.playlist, R.layout.audio_list_row_audio359306));
        }
        else {
            final PlaylistAdapter adapter =
                (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // restore scroll position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        syncCache();

        // if a track was requested, play it
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylists =
                    this.playlist.isSameAs(this.audioService
                        .getPlaylist());
                // Example: the service is paused on a different playlist and AutoPlayTrack was 3,
                // so track 3 of this list plays; if the service is playing this same list, the
                // request is simply dropped.
                if (this.audioService.isPreparing()
                    || (this.audioService.isPaused() && !samePlaylists)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.pendingRefresh) {
                    return;
                }
                final boolean samePlaylists =
                    this.playlist.isSameAs(this.audioService
                        .getPlaylist());
                if (this.audioService.isPreparing()
                    || (this.audioService.isPaused() && !samePlaylists)) {
                    playTrack(0);
                }
            }

            this.pendingRefresh = false;
        }
    }

    /**
     * Reconciles the rows with the cache and the audio service in the background.
     */
    private void syncCache() {
        if (this.prepareTask != null) {
            this.prepareTask.cancel(true);
        }
        this.prepareTask = new CacheSyncTask();
        this.prepareTask.activity = this;
        this.prepareTask.execute();
    }

    /**
     * The manager accepts a saved copy no older than maxAge milliseconds; onCreate passes 0 to
     * force a fresh load. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent =
            new Intent("com.peldano.twice.Audio359306.PlaylistManager.action.LOAD", null,
                this, Audio359306_PlaylistManager.class);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
            "Audio359306_playlist.json");
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current index is set on the local playlist before the play request. Playback needs an
     * adapter item at that index and a service; the service gets the playlist and a PLAY intent
     * carrying the index. Without a bound service the same intent is used to bind, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter =
            (PlaylistAdapter)this.recyclerView.getAdapter();
        if (((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null)
            && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            final Intent playIntent =
                new Intent(this.audioService.getPlayAction(),
                    null, this,
                    this.audioService.getClass());
            playIntent.putExtra("com.peldano.twice.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so that the next updateSeekBar looks the view up again and writes the new
            // track's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Refresh the playlist.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so the request does not hold a reference
        // to this activity.
        final Intent intent =
            new Intent("com.peldano.twice.Audio359306.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio359306_PlaylistManager.class);

        // An empty playlist seeded with the folder, modes and id is left in the manager's static
        // slot; the manager fills it from the four resource arrays named in the extras and saves
        // it afterwards because SAVE_AFTER_EXPANDING is true.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio359306/playlist_827242_681005_359306";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio359306_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio359306_track_files);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio359306_track_titles);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio359306_track_descriptions);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio359306_track_types);
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
            "Audio359306_playlist.json");
        intent.putExtra("com.peldano.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // animate a progress view
        showRefreshSpinner();
    }

    /**
     * Adjust the playback progress bar as needed.
     */
    private void updateSeekBar() {
        // The seek bar is looked up afresh each time because onStop clears it. It is enabled only
        // when the service is on this playlist; max and positions come from the service once
        // prepared, and a -1 position or duration shows 0:00.
        this.seekBar = findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                // set the max amount based on duration
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService
                        .getDuration());
                    // Writes the title only when the view reference was cleared, which happens
                    // after playTrack or onStop, so a title set by broadcasts is not overwritten
                    // on every refresh.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int progress =
                        this.audioService.getPosition();
                    String position;
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        position = TimeFormatter.format(progress);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    final int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter
                        .format(duration) : "0:00");

                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop; the loop stops itself once
                        // the service is no longer playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // Only changes made by the user seek; progress set by code arrives with fromUser
                // false and is ignored. The label follows the thumb even when the service is on
                // another playlist, but then no seek is sent.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                        final int progress,
                        final boolean fromUser) {
                        if (fromUser && (Audio359306.this.audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio359306.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // With no service or another playlist playing, the bar is disabled so the user cannot
            // seek.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Used when playback stops: the bar and the label go back to zero, leaving max and the
     * listener untouched.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // Called as playback prepares, plays or stops: the time stops blinking and shows. The
        // time view has been looked up by then, which setCurrentTimeText does.
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Called when playback pauses: the time blinks.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both indicators follow the stored modes, not the live playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Each case picks an icon and a tint: OFF uses the plain icon with the secondary color,
     * ONE_TRACK the repeat-one icon with the primary color, ALL_TRACKS the plain icon with the
     * primary color. The chosen tint is applied after the switch with SRC_IN.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the secondary color; SHUFFLE keeps the current
     * drawable and only switches to the primary color, applied after the switch.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = this.primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered so onCreateOptionsMenu can
     * start the spinner once the menu is built.
     */
    private void showRefreshSpinner() {
        // run up the spinny thing
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = (this.refreshMenuItem == null);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared access helper for this activity.
        return (accessHelper.isReachable(this, "material"));
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports
     * that there is no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks whether the URL differs from the last one known to be bad.
     */
    private boolean hasNewHtml(final String url) {
        return ((url != null) && !url.equals(this.lastBadHtml));
    }

    /**
     * Compares playlist identity only, so this is also true while the service is paused or stopped
     * on this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null) && (this.playlist != null) && this.playlist
            .isSameAs(this.audioService.getPlaylist()));
    }

    @Override
    protected void onToolbarSwatchReady(final int barColor, final int iconColor) {
        // -1 means no bar color was found, leaving the controls' background alone; the icon color
        // is passed on even when it is -1, which makes applyToolbarColor use the theme.
        if (barColor != -1) {
            this.toolbarColor = barColor;

            // fill the player control background with the color
            final LinearLayout controls =
                findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    }

    /**
     * Id 2 is the track info dialog, created with an empty layout that onPrepareDialog fills; id 3
     * is the progress dialog shown while info is fetched. Cancelling id 3 cancels the pending
     * fetch and removes the dialog so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                this.trackInfoView =
                    LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info,
                        null);
                dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(
                            final DialogInterface dialog,
                            final int which) {
                            // Clearing the flag keeps a later restart from treating the dialog as
                            // still open.
                            Audio359306.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                final DialogInterface dialog) {
                                Audio359306.this.showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio359306.this.pendingTask != null) {
                            Audio359306.this.pendingTask.cancel(true);
                            Audio359306.this.pendingTask = null;
                            Audio359306.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return (dialog);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        // onCreate runs in this order: views and click handlers, the recycler view, restored
        // state, the launch intent, then the playlist source decision, ads, rotation and colors.
        super.onCreate(icicle);

        this.localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359306_activity_title);

        // if the music_controls view stub is being held, inflate it
        final ViewStub stub =
            findViewById(R.id.music_controls);
        // The music controls may come as a ViewStub; it is inflated in place with the
        // music_controls layout, and the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // make sure the play/pause buttons have event handlers
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle =
            findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat =
            findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // get the list
        this.recyclerView =
            findViewById(R.id.recycler);
        // The recycler view is expected in the audio_main layout; later code calls it without null
        // checks.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean forceRefresh;
        // A restore with the info dialog open or a fetch pending sets forceRefresh, which makes
        // the playlist load below ignore any saved copy.
        if (icicle != null) {
            // check to see if we are showing track info
            forceRefresh = icicle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = forceRefresh;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = icicle.getString("LastBad7Html");
            this.pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                forceRefresh = true;
            }

            // get the info
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // get the status line text
            this.statusText = icicle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // get refresh state
            this.startProgressWhenReady =
                icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        else {
            forceRefresh = false;
        }

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // check to see if it's time to play a track
            this.autoPlayTrack =
                launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // While the manager is still expanding from an earlier request, no new request is made;
        // the playlist arrives later by broadcast, and the spinner shows only if the manager is
        // loading.
        if (!Audio359306_PlaylistManager.isExpanding(this)) {
            // needsExpansion looks at the track type and file arrays to decide whether the manager
            // must build the list.
            this.playlistExpandable =
                Playlist.needsExpansion(this,
                    R.array.Audio359306_track_types, R.array.Audio359306_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passing 0 as the maximum age forces a fresh load when the activity is restored
                // with a track-info dialog showing or pending. Otherwise a saved playlist up to
                // one day old is accepted.
                loadPlaylist(!this.showingTrackInfo && !forceRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // create the playlist using the static arrays
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio359306/playlist_827242_681005_359306";
                final Playlist.Builder resourceBuilder =
                    builder.fromResources(
                        this, R.array.Audio359306_track_files,
                        R.array.Audio359306_track_titles,
                        R.array.Audio359306_track_descriptions,
                        R.array.Audio359306_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a first launch the flags are recomputed; after a restore they already came from
            // the saved bundle.
            if (icicle == null) {
                this.needRefreshAction = this.playlistExpandable =
                    Playlist.needsExpansion(this,
                        R.array.Audio359306_track_types, R.array.Audio359306_track_files);
            }

            // the background process is loading links
            if (Audio359306_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // enable ad support
        AdHelper.loadInto(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // determine device orientation at rest
        final Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme; onToolbarSwatchReady may apply other
        // colors later.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the row index. Download entries depend on the cache state: cancel while queued or
     * downloading, delete when saved, otherwise play cached or download. Pause, stop and restart
     * appear only for the current track of the playlist the service is playing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,
                    0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index,
                    0, R.string.audio_context_menu_share);
            }
            // 14 plays the row; 11 to 13 and 19 handle its download, 16 to 18 the current track
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                // Without a bound cache service, CacheItem.empty() stands in for the row's cache
                // record.
                final CacheItem cacheItem = (this.audioCacheService != null
                    ? this.audioCacheService.getCacheItem(item.url) : CacheItem.empty());
                if ((cacheItem.state == CacheItem.State.QUEUED)
                    || (cacheItem.state == CacheItem.State.DOWNLOADING)) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(11, index, 0, R.string.audio_context_menu_play_cached);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            if (isPlayingCurrentPlaylist() && this.playlist.isCurrent(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Cancels a pending info fetch so its callback does not show a dialog after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // ignore these
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio359306_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Back from the write-settings screen: the stored set-as-sound request continues only if the
     * grant is now present and both pending values are set; otherwise the request is dropped.
     * super sees every result as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    checkStoragePermissionAndSet(this.pendingRequestCode,
                        this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    final Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                    playIntent.putExtra("com.peldano.twice.extra.TRACK_INDEX",
                        (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.peldano.twice.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist; otherwise
                // only the local selection moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // quick toggle for shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // quick cycle for repeat mode
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row index and -1 goes to super. Group 6 asks for track info, group
     * 14 plays the row, and the other group numbers select the matching action from
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int ndx = item.getItemId();
        if (ndx != -1) {
            final int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                // A plain break inside the inner switch falls through to the analytics calls and
                // returns true, while break groups leaves the outer switch and returns true
                // without them. Example: group 14 plays and then records analytics; group 13
                // without a cache service returns true with no action.
                groups: switch (group) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // Groups 1 to 3 first need permission to write system settings, then
                            // storage permission, and the group number is reused as the request
                            // code for both steps.
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, ndx);
                                return (true);
                            }
                            requestWriteSettingsPermission(1, ndx);
                            return (true);
                        }
                        break;

                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, ndx);
                                return (true);
                            }
                            requestWriteSettingsPermission(2, ndx);
                            return (true);
                        }
                        break;

                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, ndx);
                                return (true);
                            }
                            requestWriteSettingsPermission(3, ndx);
                            return (true);
                        }
                        break;

                    case 4:
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                final AudioItem playlistItem = this.playlist.getItem(ndx);
                                if (playlistItem != null) {
                                    // The share text describes the row; if the description is
                                    // empty, a sentence with the app name is used instead.
                                    final String description = describeItem(playlistItem);
                                    final String text = (description.length() == 0
                                        ? getString(R.string.listening_to,
                                            AppInfo.getName(this, this.defaultColor))
                                        : description);
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return (true);
                            }
                        }
                        break;

                    default:
                        switch (group) {
                            // Play-cached: the play request is wrapped in a PendingIntent that the
                            // cache service fires when the download finishes. Distinct request
                            // codes from IdGenerator keep this PendingIntent and the reload one
                            // apart, since PendingIntent matching ignores extras.
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem playlistItem = this.playlist.getItem(ndx);
                                    if ((playlistItem != null) && playlistItem.isCacheable()
                                        && !playlistItem.source.isLive()) {
                                        final int requestCode = IdGenerator.next();
                                        final Playlist thisPlaylist = this.playlist;
                                        final String title = playlistItem.title;

                                        // this intent controls the playback
                                        final Intent startIntent =
                                            new Intent("com.peldano.twice.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        startIntent.putExtra("com.peldano.twice.extra.TRACK_INDEX", ndx);
                                        startIntent.putExtra("com.peldano.twice.extra.PLAYER_TYPE", 0);
                                        if (thisPlaylist != null) {
                                            startIntent.putExtra("com.peldano.twice.extra.PLAYLIST_ID",
                                                thisPlaylist.playlistId);
                                        }
                                        startIntent.putExtra(
                                            "com.peldano.twice.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio359306_PlaylistManager.getActionPrefix());
                                        if ((title != null) && !title.isEmpty()) {
                                            startIntent.putExtra("com.peldano.twice.extra.TITLE", title);
                                        }

                                        // the intent to reload the list
                                        final Intent reloadIntent =
                                            Audio359306_PlaylistManager.createLoadIntent(this,
                                                "Audio359306_playlist.json");
                                        startIntent.putExtra("com.peldano.twice.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                reloadIntent, 0));

                                        final PendingIntent pendingIntent =
                                            PendingIntent.getService(this, requestCode, startIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound the download is queued
                                            // directly; otherwise the cache service is started
                                            // with a DOWNLOAD intent that carries the same
                                            // autoplay PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.enqueueDownload(playlistItem.url,
                                                    false, true, pendingIntent);
                                                break;
                                            }
                                            final Intent downloadIntent =
                                                new Intent("com.peldano.twice.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.peldano.twice.extra.FROM_URI",
                                                playlistItem.url);
                                            downloadIntent.putExtra("com.peldano.twice.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.peldano.twice.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Only reached when PendingIntent.getService returned
                                        // null; the user is told and the item is handled.
                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                        return (true);
                                    }
                                }
                                break groups;

                            // A plain download with no autoplay, either directly through the bound
                            // service or through a DOWNLOAD intent when the service is not bound.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem playlistItem = this.playlist.getItem(ndx);
                                    if ((playlistItem != null) && playlistItem.isCacheable()
                                        && !playlistItem.source.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(playlistItem.url);
                                            return (true);
                                        }
                                        intent =
                                            new Intent("com.peldano.twice.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.peldano.twice.extra.FROM_URI", playlistItem.url);
                                        intent.putExtra("com.peldano.twice.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return (true);
                                    }
                                }
                                break groups;

                            // Cancelling needs the bound cache service; without one nothing is
                            // done.
                            case 13:
                                if ((this.playlist != null) && (this.audioCacheService != null)) {
                                    final AudioItem playlistItem = this.playlist.getItem(ndx);
                                    if (playlistItem != null) {
                                        this.audioCacheService.cancelDownload(playlistItem.url);
                                        return (true);
                                    }
                                }
                                break groups;

                            case 14:
                            case 15:
                                playTrack(ndx);
                                break;

                            // Pause and stop act only on the current track of the playlist the
                            // service is playing, matching the condition under which the menu
                            // offered them.
                            case 16:
                                if ((this.audioService != null) && (this.playlist != null)
                                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                                    && this.playlist.isCurrent(ndx)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null,
                                        this, this.audioService.getClass()));
                                    return (true);
                                }
                                break groups;

                            case 17:
                                if ((this.audioService != null) && (this.playlist != null)
                                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                                    && this.playlist.isCurrent(ndx)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    startService(new Intent(this.audioService.getStopAction(), null,
                                        this, this.audioService.getClass()));
                                    return (true);
                                }
                                break groups;

                            // Restart seeks the playing track to 0 and clears its saved progress.
                            // For any other row only the cache service's saved progress is reset,
                            // so the next play starts at the beginning; rows are redrawn when
                            // anything changed.
                            case 18:
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrent(ndx)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUrl(ndx), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUrl(ndx), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return (true);
                                        }
                                    }
                                }
                                break groups;

                            // Delete goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem playlistItem = this.playlist.getItem(ndx);
                                    if (playlistItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(playlistItem.url);
                                            return (true);
                                        }
                                        intent =
                                            new Intent("com.peldano.twice.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.peldano.twice.extra.FROM_URI", playlistItem.url);
                                        startService(intent);
                                        return (true);
                                    }
                                }
                                break groups;

                            default:
                                return (super.onContextItemSelected(item));
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return (true);
                }
            }
            else if (this.playlist != null) {
                // Track info: the row is remembered, and showing dialog 3 runs onPrepareDialog,
                // which starts the fetch.
                final AudioItem playlistItem = this.playlist.getItem(ndx);
                if (playlistItem != null) {
                    playlistItem.source.isLive();
                    this.pendingItem = playlistItem;
                    showDialog(3);
                }
            }
            return (true);
        }
        return (super.onContextItemSelected(item));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a pause caused by a configuration change; onPause clears the flag again.
        this.pausedForRetain = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // get the base menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (this.shareButtonEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; any spinner request made before
        // the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Items handled here return true. The shuffle items change the mode but leave handled false,
     * so the base activity also sees them and its answer decides the result; the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
                handled = true;
                break;

            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text, skipping the no-track
                // placeholder and adding a stream's URL. Without a prepared service it describes
                // this playlist's current item, and with neither the app name fills the sentence.
                String description = "";
                if ((this.audioService != null)
                        && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                }
                else if ((this.playlist != null)
                        && (this.playlist.getCurrentIndex() != -1)) {
                    description = describeItem(this.playlist.getCurrentItem());
                }
                final String shareText = (description.length() == 0
                    ? getString(R.string.listening_to,
                        AppInfo.getName(this, this.defaultColor))
                    : description);
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // let the base activity see
            if (!super.onOptionsItemSelected(item)) {
                return (false);
            }
        }

        return (true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // store the first fully visible item
        savePreferences();
        this.pausedForRetain = false;
    }

    /**
     * For id 2, each section of the info dialog (artist, album, year, stream details, description)
     * is shown only when its text is non-empty, and an empty title becomes the no-title text. For
     * id 3, the fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    // title
                    final TextView titleView =
                            this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView
                                .setText(((this.trackInfoTitle == null) || (this.trackInfoTitle
                                        .length() == 0) ? getString(R.string.track_has_no_title)
                                        : this.trackInfoTitle));
                    }
                    // artist
                    View itemHeading;
                    View itemLine;
                    TextView itemTextView;
                    itemHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    itemLine = this.trackInfoView.findViewById(R.id.artist_line);
                    itemTextView =
                            this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null)
                            && (this.trackInfoArtist.length() > 0)) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(this.trackInfoArtist);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    itemHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    itemLine = this.trackInfoView.findViewById(R.id.album_line);
                    itemTextView =
                            this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null)
                            && (this.trackInfoAlbum.length() > 0)) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(this.trackInfoAlbum);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    itemHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    itemLine = this.trackInfoView.findViewById(R.id.year_line);
                    itemTextView =
                            this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null)
                            && (this.trackInfoYear.length() > 0)) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(this.trackInfoYear);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    itemHeading =
                            this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    itemLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    itemTextView =
                            this.trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null)
                            && (this.trackInfoShoutcast.length() > 0)) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(this.trackInfoShoutcast);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    itemHeading =
                            this.trackInfoView.findViewById(R.id.description_heading);
                    itemLine = this.trackInfoView.findViewById(R.id.description_line);
                    itemTextView =
                            this.trackInfoView
                                    .findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null)
                            && (this.trackInfoDescription.length() > 0)) {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.VISIBLE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(this.trackInfoDescription);
                            itemTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    this.trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling right away would be limited by the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView
                                                .scrollTo(0, Audio359306.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (itemHeading != null) {
                            itemHeading.setVisibility(View.GONE);
                        }
                        if (itemLine != null) {
                            itemLine.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live items fetch stream metadata unless this URL failed before. A failure
                    // records the URL in lastBadHtml, so the next request for it shows empty
                    // stream info at once instead of fetching again.
                    if (item.source.isLive()) {
                        // if this is not the bad url just picked
                        if (hasNewHtml(item.url)) {
                            this.pendingItem = item;
                            final MetadataLoadTask fetchTask =
                                    new MetadataLoadTask(new MetadataLoadTask.Listener() {

                                        @Override
                                        public void onMetadataLoaded(final StreamInfo info) {
                                            showTrackInfo(item, info);
                                        }

                                        @Override
                                        public void onError(final String error) {
                                            Audio359306.this.lastBadHtml = item.url;
                                            showTrackInfo(item, null);
                                        }
                                    });
                            this.pendingTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // Files get tag metadata: assets are read through a file descriptor and other
                    // items by URL. Both report through tagsListener, which clears the pending
                    // state, closes the progress dialog and shows dialog 2.
                    this.pendingItem = item;

                    final TrackInfoTask.TagsListener tagsListener =
                            new TrackInfoTask.TagsListener() {

                                @Override
                                public void onTagsLoaded(final String title, final String album,
                                    final String artist, final String year) {
                                    Audio359306.this.pendingTask = null;
                                    Audio359306.this.pendingItem = null;
                                    removeDialog(3);
                                    Audio359306.this.trackInfoTitle =
                                            ((title != null) && (title.length() > 0) ? title : item.title);
                                    Audio359306.this.trackInfoAlbum = album;
                                    Audio359306.this.trackInfoArtist = artist;
                                    Audio359306.this.trackInfoYear = year;
                                    Audio359306.this.trackInfoShoutcast = "";
                                    Audio359306.this.trackInfoDescription = item.description;
                                    Audio359306.this.trackInfoScrollY = 0;
                                    Audio359306.this.showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                    if (item.isAsset()) {
                        final AssetFetchTask assetTask = new AssetFetchTask(tagsListener);
                        this.pendingTask = assetTask;

                        try {
                            final String url = item.url;
                            // after a restore the playlist may still be loading
                            final String folder =
                                    (this.playlist != null ? this.playlist.folder : null);
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "a/b" and url "c.mp3" give "a/b/c.mp3"; a null or empty folder uses
                            // the URL as is.
                            final String path = ((folder != null) && !"".equals(folder)
                                    ? folder + "/" + url : url);
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillStreamTrackInfo(item, StreamInfo.empty());
                                        Audio359306.this.trackInfoScrollY = 0;
                                        Audio359306.this.showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final ItemLoadTask fetchTask =
                            new ItemLoadTask(tagsListener);
                    this.pendingTask = fetchTask;
                    fetchTask.execute(new String[] { item.url });
                    return;
                }
                // No pending item, for example after a restore: the progress dialog is removed by
                // a posted task, because this runs inside showDialog and removing it right away
                // would come too early.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem toggleItem;

        // check the current shuffle mode
        toggleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu toggleMenu;
        MenuItem selectedItem;
        if (toggleItem != null) {
            toggleMenu = toggleItem.getSubMenu();
            if (toggleMenu != null) {
                selectedItem =
                        toggleMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // check the current repeat mode
        toggleItem = menu.findItem(R.id.repeat_mode);
        if (toggleItem != null) {
            toggleMenu = toggleItem.getSubMenu();
            if (toggleMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                selectedItem = toggleMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
        final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermissionAndSet; any other code goes to super. The
        // pending fields are cleared after every code, including those passed to super.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The type mapping matches checkStoragePermissionAndSet: code 3 gives
                    // TYPE_ALARM. A denial leaves the request dropped.
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: a manager status of EXPANDED means the list is
        // expanded again, and SAVED reloads the saved copy if it is less than a day old.
        if (this.playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus status =
                    Audio359306_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // playlist was saved previously; reload
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in progress, so onCreate can tell whether
        // to force a fresh load.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // the bad URL cache
        outState.putString("LastBad7Html", this.lastBadHtml);

        // any dialogs that we're showing
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view, and only while the info dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // info being shown in the track info dialog
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // save the state of the status text
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start; binding with BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent audioIntent =
                    new Intent("com.peldano.twice.audio.action.START", null, this,
                            AudioService.class);
            audioIntent.putExtra("com.peldano.twice.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to the cache service; onStop unbinds it again, connected or not
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
            Context.BIND_AUTO_CREATE);

        // listen to the background audio service
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.peldano.twice.broadcast.STATE_CHANGED");
            filter.addAction("com.peldano.twice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldano.twice.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldano.twice.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldano.twice.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        filter);
            }
        }

        // listen for ringtone messages
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.peldano.twice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldano.twice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                        filter);
            }
        }

        // listen for playlist loading and loaded messages
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldano.twice.Audio359306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldano.twice.Audio359306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        filter);
            }
        }

        // get the current progress
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the running
        // cache sync, unbinds both services, unregisters the receivers, and drops the cached views
        // so the next start looks them up again.
        super.onStop();

        if (this.playlistExpandable && !Audio359306_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.prepareTask != null) {
            this.prepareTask.cancel(true);
            this.prepareTask = null;
        }

        // disconnect from the background audio service
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache connection is unbound on every stop, matching the unconditional bind in
        // onStart.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}
}
