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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio359336 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {
    // Permission request codes, also used to select the sound type.
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * Values 1 to 3 are passed to ActivityCompat.requestPermissions as request codes, so
     * onRequestPermissionsResult can map the answer back to TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM from the code alone; pendingPermissionTrack supplies the track index.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen.
     * onActivityResult looks only for this value, and it stays outside 1 to 3 so it cannot be
     * confused with the storage-permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. They share numbers
     * with the permission codes above, but the two kinds of id go through separate APIs, so the
     * overlap causes no conflict.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
    private static final int AUDIO_TRACK_INFO_WAIT_DIALOG_ID = 3;

    // Context menu group ids.
    private static final int AUDIO_SET_RINGTONE_GROUP_ID = 1;
    /**
     * Every context menu entry carries one of these as its group id and the track index as its
     * item id. onContextItemSelected switches on the group to choose the action and reads
     * getItemId() as the index of the track it applies to.
     */
    private static final int AUDIO_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_SET_ALARM_GROUP_ID = 3;
    private static final int AUDIO_SHARE_GROUP_ID = 4;
    private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;
    private static final int AUDIO_PLAY_CACHED_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_PLAY_GROUP_ID = 14;
    private static final int AUDIO_PLAY_NOW_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_RESTART_GROUP_ID = 18;
    private static final int AUDIO_DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * A single static instance shared by every instance of this activity. isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static AndromoActivity.AccessHelper parentChecker = new AndromoActivity.AccessHelper();
    private static boolean androidGetThemeRes = true;

    /**
     * Set in onCreate without a null check. Most later code reads its adapter through
     * recyclerView.getAdapter() and casts that adapter to PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. It can be replaced by the service's own instance
     * (onServiceConnected), by a freshly built one (onCreate) or by the playlist manager's loaded
     * or expanded one (PlaylistManagerReceiver). Code that compares it with the service uses
     * isSameAs, not identity.
     */
    private Playlist playlist;
    private AudioCacheListener pendingConnection;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * -1 means not yet resolved. onCreate resolves it once through AppInfo.getDefaultColor, and the
     * share paths then use it through AppInfo.getName as a fallback label.
     */
    int themeColor = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means nothing to
     * auto-play. It is consumed and reset by whichever runs first with both a playlist and a
     * service: onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and autoPlayTrack is -1, track 0 starts once the service and playlist are both
     * ready. Each consumer clears it so playback starts at most once per request.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, that is while the activity is being torn
     * down for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog restores it through a post after the text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the track-info dialog. They are filled before
     * showDialog, read by onPrepareDialog, and saved and restored under matching bundle keys so a
     * rotated screen reopens the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the wait dialog is fetching info for this item. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a fetch was in progress and
     * onPrepareDialog for the wait dialog can start it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. It is cancelled in onDestroy and when the wait dialog is cancelled,
     * and cleared in showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata load failed. It is written from the loader's
     * error callback, hence volatile. hasNewHtml compares against it, so asking again for the same
     * stream skips the network and shows the empty stream info at once.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and reused by every later onPrepareDialog, so the dialog's views
     * are looked up from here and not from the activity window.
     */
    private View trackInfoView;
    /**
     * Rotation of the default display, recorded once in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * The options menu's refresh item. It is null until onCreateOptionsMenu runs, and stays null
     * when needRefreshAction is false because the item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and survives recreation through "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshSpinner when refreshMenuItem did not exist yet. onCreateOptionsMenu
     * checks it and repeats the call once the item exists, so a request made before the menu was
     * built is not lost.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Sound type (1 to 3) and track index of a request still waiting for permission dialogs. Both
     * -1 means nothing is pending. Every path that ends a request, whether granted, denied or
     * cancelled, resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace the visible text
     * instead of queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Default tints applied until applyToolbarTheme runs. accentTint colours the main controls and
     * secondaryTint the inactive shuffle and repeat indicators.
     */
    private int accentTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Cancelled and cleared in onStop.
     */
    private TrackCacheSyncTask syncTask;
    private boolean cacheBound;
    /**
     * These flags gate both whether onCreateContextMenu or onCreateOptionsMenu adds an entry
     * and whether onContextItemSelected acts on it; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved as "StatusText" and checked against R.string.no_track by the receivers.
     */
    private String statusText;
    /**
     * Flipped on every BlinkTimer tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler is tied to the looper of the thread that builds the activity, which is
     * the main thread, so loader callbacks post through it to reach the dialogs and views safely.
     */
    private final Handler handler = new Handler();
    /**
     * bindRequested stops a second bindService call between asking for a bind and the connection
     * arriving. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Runs on bind. It records the service, refreshes the controls and reconciles playlists, then
     * performs any pending auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName serviceComponentName,
                IBinder serviceIBinder) {
            // The service instance is read from the binder's service reference. The cast assumes
            // AudioService returns a LocalBinder from onBind.
            LocalBinder binder =
                    (LocalBinder) serviceIBinder;
            audioService = (AudioService)
                    binder.service.get();
            serviceBound = true;
            // Called before the playlist reconciliation below so the seek bar and times reflect
            // whatever the service is already doing.
            bindPlaybackControls();
            AudioService.PlayerState state =
                    audioService.getState();
            // A service left paused makes the time label blink, the same as a Paused broadcast
            // does in AudioServiceReceiver.
            if (state == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases. If the service has no playlist, ours is installed from the start. If it
            // holds an equivalent playlist, its instance is adopted here and in the adapter, so
            // the current index and player state stay shared. If it holds a different one, the
            // service is left playing it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(
                        servicePlaylist)) {
                    // Taking the service's object, rather than pushing ours, keeps the track the
                    // service is on; our freshly built copy would start at its own current index.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(
                                servicePlaylist);
                    }
                }
                // Auto-play waits for this point because playTrack needs both a playlist and the
                // service. The request is cleared after use so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn after binding because getShuffleMode and getRepeatMode can fall back on the
            // service's modes when no preferences are available.
            updateShuffleIndicator(
                    getShuffleMode());
            updateRepeatIndicator(
                    getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName serviceComponentName) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null still sees a service after an unexpected disconnect.
            serviceBound = false;
        }
    };
    /**
     * On connect it records the cache service and sets two file names: a cache index shared across
     * activities, and a cache file specific to this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName serviceComponentName,
                IBinder serviceIBinder) {
            LocalBinder binder =
                    (LocalBinder) serviceIBinder;
            audioCacheService = (AudioCacheService)
                    binder.service.get();
            cacheBound = true;
            audioCacheService.selectCacheFile(
                    "audio_cache.dat");
            audioCacheService.mergeCacheFile(
                    "Audio359336_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName serviceComponentName) {
            cacheBound = false;
            pendingConnection = null;
        }
    };
    /**
     * Tick action for blinking the current-time label while paused. The Paused state starts the
     * timer; Playing, Stopped and Preparing stop it and force the label back to VISIBLE so it is
     * never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * Polls the service position once per second while playing. It reschedules itself only while
     * isPlaying() is true, so a pause or stop ends the loop without explicit removal;
     * bindPlaybackControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // seekBar is cleared in onStop, so a tick that fires after the activity stops exits
            // here instead of touching a stale view.
            if (audioService == null ||
                    seekBar == null) {
                return;
            }
            int seekPos =
                    audioService.getPosition();
            // -1 from getPosition means no position is known; the label then shows "0:00"
            // instead of a formatted time.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(
                        TimeFormatter.format(
                                seekPos));
            } else {
                seekBar.setProgress(
                        seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(
                        progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds share text for a track. With title "T", artist "R", album "L" and an empty year the
     * label is "T (R, L)". A shareable uri is appended after a space, and an item without a title
     * falls back to its uri. The result is always wrapped in R.string.listening_to, even when the
     * text inside is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                String artist =
                        item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null &&
                        artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null &&
                        album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null &&
                        year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesised part lists artist, album and year in that order, separated by
                // ", ", skipping the empty ones; with only a year it reads "T (year)".
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title +=
                                    ", " + album;
                        }
                        if (hasYear) {
                            title +=
                                    ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title +=
                                    ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only items that report a shareable URL get their uri appended, so local or asset
                // tracks do not expose a path.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.
                            url;
                }

                desc = title;
            } else {
                // Untitled items fall back to the raw uri; with neither title nor uri, desc stays
                // "" and only the format string remains.
                String uri =
                        item.url;
                if (uri != null &&
                        uri.length() > 0) {
                    desc = item.url;
                }
            }
        }

        return getString(R.string.listening_to,
                desc);
    }

    /**
     * Handles the music control bar. Play, pause and stop go to the service as intents; previous
     * and next either drive the service or move the local cursor; the two indicator buttons cycle
     * the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play always installs our playlist in the service first, so pressing play while
            // another playlist was loaded there switches the service over to this one.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null, this,
                                audioService.
                                        getClass());
                // Resumes from the playlist's current index, so a cursor moved with previous or
                // next while the service was idle starts playing from there.
                int trackIndex;
                if (playlist != null) {
                    trackIndex =
                            playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                // PLAYER_TYPE 0 matches the value onStart uses when it binds, so every play
                // request in this activity names the same player type.
                intent.putExtra(
                        "com.peldano.twice.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
                        "com.peldano.twice.extra.PLAYER_TYPE",
                        0);

                // Commands go through startService rather than direct method calls, so the service
                // also receives them as started commands.
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.
                                        getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.
                                        getClass());
                startService(intent);
            }
            return;
        }

        // When our playlist is the one the service plays, the service moves to the previous track.
        // Otherwise only the local cursor moves and the list redraws, without starting playback.
        if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent =
                        new Intent(
                                audioService.getPrevAction(),
                                null, this,
                                audioService.
                                        getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (id == R.id.next) {
            // Same split as previous: the service advances when our playlist is active, otherwise
            // the local cursor advances as a MANUAL step and the list redraws.
            if (isPlaylistActive()) {
                Intent intent =
                        new Intent(
                                audioService.getNextAction(),
                                null, this,
                                audioService.
                                        getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            return;
        }

        // A two-state toggle. Any mode other than SEQUENTIAL is treated as on and switches back to
        // SEQUENTIAL.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
            if (shuffleMode ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode
        // each time.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode =
                    getRepeatMode();
            switch (mode) {
                case OFF :
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK :
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS :
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
            }
        }
    }

    /**
     * Looks the view up lazily and caches it. The lookup is repeated while it returns null, so
     * calls made before the music controls exist do nothing and cause no error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(
                            R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(
                            R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, because onSaveInstanceState and
     * the receivers rely on it as the last title shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(
                            R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and our playlist is the active one, so another playlist playing in the service still leaves
     * the play button here.
     */
    private void updatePlayPauseButtons(
            boolean isPlaying) {
        isPlaying = isPlaying &&
                isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(
                    isPlaying ?
                            View.GONE :
                            View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(
                    isPlaying ?
                            View.VISIBLE :
                            View.GONE);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local cursor moves even when playback cannot start, so a later play press begins at this
     * track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter item confirms the index points at a real row; without both an item and a
        // service nothing is sent.
        PlaylistAdapter adapter =
                (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if (adapter != null) {
            playlistItem = (AudioItem)
                    adapter.getItem(trackIndex);
        }

        // The playlist is installed with a fresh start position and no resume, so the chosen track
        // plays from the beginning instead of a saved position.
        if (playlistItem != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.peldano.twice.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next bindPlaybackControls rewrite the title
            // from the service, because it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected then
            // updates the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        serviceConnection,
                        BIND_AUTO_CREATE);
            } else {
                bindPlaybackControls();
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Indexes that are out of range produce no menu at all.
        if (playlist == null ||
                !playlist.isValidIndex(trackIndex)) {
            return;
        }

        String title = null;
        AudioItem playlistItem =
                playlist.getItem(trackIndex);
        if (playlistItem != null) {
            title = playlistItem.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(
                    AUDIO_TRACK_INFO_GROUP_ID,
                    trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; on phone-less devices only the notification and
        // alarm entries are offered.
        if (ringtoneMenuEnabled &&
                hasTelephony()) {
            contextMenu.add(
                    AUDIO_SET_RINGTONE_GROUP_ID,
                    trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(
                    AUDIO_SET_NOTIFICATION_GROUP_ID,
                    trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(
                    AUDIO_SET_ALARM_GROUP_ID,
                    trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(
                    AUDIO_SHARE_GROUP_ID,
                    trackIndex, 0,
                    R.string.audio_context_menu_share);
        }

        // Play for any row; the download entries for a remote file by its cache state; pause,
        // stop and restart for the track the service is on.
        contextMenu.add(AUDIO_PLAY_GROUP_ID, trackIndex, 0,
                R.string.audio_context_menu_play);
        if (playlistItem != null && playlistItem.isCacheable()
                && !playlistItem.source.isLive()) {
            CacheItem cacheItem = audioCacheService != null
                    ? audioCacheService.getCacheItem(playlistItem.url) : CacheItem.empty();
            if (cacheItem.state == CacheItem.State.QUEUED
                    || cacheItem.state == CacheItem.State.DOWNLOADING) {
                contextMenu.add(AUDIO_CANCEL_DOWNLOAD_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                contextMenu.add(AUDIO_DELETE_DOWNLOAD_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(AUDIO_PLAY_CACHED_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_play_cached);
                contextMenu.add(AUDIO_DOWNLOAD_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_download);
            }
        }
        if (isPlaylistActive() && playlist.isCurrent(trackIndex)) {
            contextMenu.add(AUDIO_PAUSE_GROUP_ID, trackIndex, 0,
                    R.string.audio_context_menu_pause);
            contextMenu.add(AUDIO_STOP_GROUP_ID, trackIndex, 0,
                    R.string.audio_context_menu_stop);
            contextMenu.add(AUDIO_RESTART_GROUP_ID, trackIndex, 0,
                    R.string.audio_context_menu_restart);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Returning from the write-settings screen. The result code is not used; canWrite is asked
     * again, and when granted the pending request moves on to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode ==
                REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(
                            pendingPermissionType,
                            pendingPermissionTrack);
                }
            } else {
                // Write permission still missing after the settings screen: the pending request is
                // dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode,
                resultCode, data);
    }

    /**
     * Second stage of setting a sound, after write-settings access. It records the request, then
     * either asks for WRITE_EXTERNAL_STORAGE (showing a rationale dialog first when Android
     * suggests one) or, if already granted, sets the sound right away.
     */
    private void setRingtoneWithPermission(
            int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            String permission =
                    Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // With a rationale the request is deferred to the dialog's positive button; any other
            // button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {
                                                Manifest.
                                                        permission.
                                                        WRITE_EXTERNAL_STORAGE
                                        };
                                        // The sound type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound was asked
                                        // for; pendingPermissionTrack still holds the track.
                                        ActivityCompat.requestPermissions(
                                                Audio359336.this,
                                                permissions,
                                                pendingPermissionType);

                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask directly, again using the sound type as the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            permission },
                    ringtoneType);
        } else {
            // Maps the request code to the RingtoneManager type: 1 is ringtone, 2 notification and
            // 3 alarm. Any other value sets nothing but still clears the pending state below.
            switch (ringtoneType) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE :
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND :
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND :
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First stage when write-settings access is missing. It explains the need, and on the positive
     * button opens the system screen for this package; the answer comes back to onActivityResult
     * with request code 50.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType, int trackIndex) {
        pendingPermissionType =
                ringtoneType;
        pendingPermissionTrack =
                trackIndex;
        String message = getString(
                R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        boolean declined = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                android.
                                                        provider.
                                                        Settings.
                                                        ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri makes the settings screen open for this
                                // application only.
                                intent.setData(Uri.parse(
                                        "package:com.peldano.twice"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);

                                break;

                            default:
                                declined = true;

                                break;
                        }

                        if (declined) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Decides whether the device can take calls, which gates the ringtone menu entry and
     * setTrackAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option is hidden
        // only when the device positively reports PHONE_TYPE_NONE.
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Wires the controls and list, restores dialog and menu state from the bundle, reads the
     * auto-play request, then builds the playlist or asks the playlist manager for it, and finally
     * themes the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
                R.string.Audio359336_activity_title);

        // Inflates the music control bar into the stub. Every control lookup below depends on this
        // happening first.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking a replacement id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip a full layout on item updates.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still unset, keeping a colour set before onCreate.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(
                    this);
        }

        boolean showingDialogOnCreate = false;
        // Restores the dialog, title and menu flags written in onSaveInstanceState; the bundle
        // keys must match exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingDialogOnCreate =
                    savedInstanceState.
                            getBoolean("ShowingTrackInfo");
            showingTrackInfo =
                    showingDialogOnCreate;
            lastBadHtml =
                    savedInstanceState.
                            getString(
                                    "LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.
                                    getParcelable(
                                            "GettingTrackInfo");
            // A fetch that was in progress counts as an open dialog: it later forces a playlist
            // load with age 0, and onPrepareDialog for the wait dialog starts the fetch again.
            if (pendingTrackInfoItem != null) {
                showingDialogOnCreate = true;
            }

            trackInfoTitle =
                    savedInstanceState.
                            getString(
                                    "TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.
                            getString(
                                    "TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.
                            getString(
                                    "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.
                            getString(
                                    "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.
                            getString(
                                    "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.
                            getString(
                                    "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.
                            getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once so the bar is not blank until the service
            // reports.
            statusText =
                    savedInstanceState.
                            getString(
                                    "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restored flags control the refresh menu item and onRestart's reload; restoring
            // them matters when the manager is already busy and the next branch skips recomputing
            // them.
            startProgressWhenReady =
                    savedInstanceState.
                            getBoolean(
                                    "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.
                            getBoolean(
                                    "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.
                            getBoolean(
                                    "PlaylistIsExpandable");
        }

        // "AutoPlayTrack" defaults to -1, meaning no track is to start automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra(
                            "AutoPlayTrack",
                            -1);
        }

        // Reset on every creation; only the explicit track index from the intent survives into
        // onServiceConnected and refreshPlaylistView.
        autoPlayPending = false;

        // Only starts a load when the manager is not already loading, so a recreated activity does
        // not send a second request while the first one's result is still pending.
        if (!Audio359336_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.needsExpansion(
                            this,
                            R.array.Audio359336_track_types,
                            R.array.Audio359336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed to the manager as MAX_AGE_MILLISECS. With a
                // track-info dialog open or being restored the age drops to 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo ||
                        showingDialogOnCreate) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without any service round trip.
                Playlist.Builder builder =
                        new Playlist.Builder(
                                this);
                // The name and the owner class are what later playlist comparisons and the service
                // see; expandPlaylist uses the same name so both paths describe one playlist.
                builder.folder =
                        "Audio359336/playlist_827242_681005_359336";

                builder = builder.fromResources(
                        this,
                        R.array.Audio359336_track_files,
                        R.array.Audio359336_track_titles,
                        R.array.Audio359336_track_descriptions,
                        R.array.Audio359336_track_types);

                builder.source =
                        Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, for example after a rotation. On a fresh start the
            // flags are recomputed from the resources; the playlist itself arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean needsExpansion =
                        Playlist.needsExpansion(
                                this,
                                R.array.Audio359336_track_types,
                                R.array.Audio359336_track_files);
                playlistExpandable = needsExpansion;
                needRefreshAction = needsExpansion;
            }
            // showRefreshSpinner only records a flag while the menu does not exist yet;
            // onCreateOptionsMenu acts on it later.
            if (Audio359336_PlaylistManager.
                    isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad runs the same call again later.
        AdHelper.loadInto(this,
                (LinearLayout)
                        findViewById(
                                R.id.contentAdLayout));

        // Assumes the window service is present, then records the display rotation if a default
        // display is available.
        Display display = ((WindowManager)
                getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation =
                    display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the accent colour from the toolbar theme attribute;
        // onToolbarSwatchReady calls it again with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True for a non-null uri that differs from the last one that failed. With lastBadHtml set to
     * uri X, asking for X gives false, so the caller shows empty info instead of retrying.
     */
    private boolean hasNewHtml(String url) {
        return url != null &&
                !url.equals(lastBadHtml);
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created with empty text and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON in the background. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent(
                "com.peldano.twice.Audio359336.PlaylistManager.action.LOAD",
                null, this,
                Audio359336_PlaylistManager.class);
        i.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
                "Audio359336_playlist.json");
        // The age limit is passed as a long; the manager receives it under MAX_AGE_MILLISECS.
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(i);
    }

    /**
     * Called from loader callbacks. The task and pending item are cleared at once, and the dialog
     * work is posted to the main-thread handler because dialogs may only be touched there.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The wait dialog is removed before the info dialog is shown, so the two are never on
            // screen together.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. For station title "S" with current song "G", the
     * title becomes "S", two line separators, then "G". The stream text lists online status,
     * current and total listeners, peak, maximum and bitrate, one per line.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so the shared empty instance counts the same
        // as null and leaves the stream text empty.
        if (info != null && info != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getNowPlaying().length() > 0
                    ? item.title + property + property + info.getNowPlaying() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without stream info only the item's own title and description appear; artist, album
            // and year stay empty, so onPrepareDialog hides those rows.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the loaded playlist to the service, keeping its current track where the playlists match.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Nothing happens until the service is bound; the loaded playlist is then installed in the
        // service whether or not the service already had one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the comparisons below.
                Playlist.prepare();
                // If the service's playlist is not our current one and is not equivalent to the
                // loaded one either, the service is playing something unrelated and is left alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is actually playing; otherwise that item is located in the loaded
                    // playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Looks the item up by equality first, then by uri, so a reloaded copy
                            // whose other fields changed can still be matched to the track being
                            // played.
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's cursor where
                    // it was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the list can mark the playing or paused row right
                // after the swap.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A new playlist starts at position 0 in the service; any resume position is not
            // carried over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A cache entry counts as valid only when the cache service is bound, the path is non-empty
     * and the file it maps to exists on disk.
     */
    private boolean isCachedFileValid(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Shows the playlist in the list, restores the saved scroll position, then performs any
     * pending auto-play. It is called both after a direct build and after the manager delivers a
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist so the adapter and its listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.
                                    audio_list_row_audio359336));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" lives in the activity-private preferences written by savePlaylistPosition,
        // not in getPrefs; it defaults to the top row.
        SharedPreferences settings =
                getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex =
                    settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(
                        listIndex);
            }
        }
        syncCache();

        // Auto-play needs the service; when it is not bound yet, onServiceConnected handles the
        // request instead.
        if (playlist == null ||
                audioService == null) {
            return;
        }

        // A requested track starts only if the service is stopped, or paused on a different
        // playlist. For example, with the service paused on this very playlist, the request is
        // dropped so the paused position survives.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist =
                    playlist.isSameAs(
                            audioService.getPlaylist());
            // Playing in the service blocks auto-play whatever the playlist, so opening this
            // screen never interrupts audio already playing.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // No pending request: return early without touching autoPlayPending.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist =
                    playlist.isSameAs(
                            audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        // Reached only after an auto-play decision, whether or not a track actually started.
        autoPlayPending = false;
    }

    /**
     * Reconciles the rows with the cache and the audio service in the background.
     */
    private void syncCache() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new TrackCacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Asks the playlist manager to expand the resource-described playlist in the background and
     * save the result; completion arrives as PLAYLIST_EXPANDED or as an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.peldano.twice.Audio359336.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio359336_PlaylistManager.class);
        // An empty playlist carrying only name, source, modes and owner is stored in the manager,
        // which fills it from the resource ids passed below.
        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.folder =
                "Audio359336/playlist_827242_681005_359336";
        builder.source =
                Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The manager's current playlist is shared state: savePlaylist stores a playlist there the
        // same way, and the receivers read the result back through getCurrentPlaylist.
        Audio359336_PlaylistManager.setCurrentPlaylist(
                builder.build());
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio359336_track_files);
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio359336_track_titles);
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.
                        Audio359336_track_descriptions);
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio359336_track_types);
        i.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
                "Audio359336_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the expanded playlist is also written to the JSON file
        // that loadPlaylist reads, so the next start can load it instead of expanding again.
        i.putExtra(
                "com.peldano.twice.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(i);

        // Called on the refresh path right after the expand request is sent.
        showRefreshSpinner();
    }

    /**
     * -1 means no colour is known yet, so the accent comes from the toolbar theme's title colour,
     * or keeps its previous value when the theme attribute is missing. Any other value is used as
     * the accent directly. The secondary tint is then derived from the accent.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentTint = ThemeUtils.getPrimaryColor(
                        ThemeUtils.obtainThemeStyle(
                                this,
                                toolbarTheme));
            }
        } else {
            accentTint = accentColor;
        }

        // The secondary tint starts equal to the accent and only changes when a toolbar theme
        // exists to derive it from.
        secondaryTint = accentTint;
        int toolbarTheme = ThemeUtils.resolveThemeRes(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainThemeStyle(
                            this,
                            toolbarTheme),
                    accentTint);
        }

        // Main controls and time labels get the accent, while the shuffle and repeat indicators
        // get the secondary tint; the update methods later raise an active indicator to the
        // accent.
        ImageView iconImageView = findViewById(R.id.play);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    accentTint,
                    PorterDuff.Mode.SRC_IN);
        }

        iconImageView = findViewById(R.id.pause);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    accentTint,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        iconImageView = findViewById(R.id.prev);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    accentTint,
                    PorterDuff.Mode.SRC_IN);
        }

        iconImageView = findViewById(R.id.next);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    accentTint,
                    PorterDuff.Mode.SRC_IN);
        }

        // Only the base tint is set here; updateShuffleIndicator and updateRepeatIndicator apply
        // the active-mode tint whenever a mode changes.
        iconImageView = findViewById(R.id.indicator_shuffle);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    secondaryTint,
                    PorterDuff.Mode.SRC_IN);
        }

        iconImageView = findViewById(R.id.indicator_repeat);
        if (iconImageView != null) {
            iconImageView.setColorFilter(
                    secondaryTint,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * The request code is the sound type, and the track comes from pendingPermissionTrack. The
     * sound is set only when the first result is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        boolean permissionGranted = false;
        // An empty grantResults, which Android reports when the request is interrupted, counts as
        // a denial.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE :
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setTrackAsSound(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND :
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setTrackAsSound(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND :
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setTrackAsSound(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            // Codes other than the three sound types go to the base class.
            default :
                super.onRequestPermissionsResult(
                        requestCode, permissions,
                        grantResults);

                break;
        }

        // Cleared for every request code, so a finished or denied request never resumes later.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows a message dialog. The same click listener is given to two builder calls, and the
     * listeners built in this activity treat every which other than BUTTON_POSITIVE as a refusal;
     * the cancel listener covers dismissal by back key or outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(
                message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The saved preference wins, with SEQUENTIAL as its default. The fallback to the playlist,
     * then the service, then SEQUENTIAL applies only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeString =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.
                                    ShuffleMode.SEQUENTIAL.name());
            // The string is turned back into the enum by name, so it must match a ShuffleMode
            // constant exactly; setShuffleMode writes name() for that reason.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        // A non-null prefs object always yields a mode here, so this chain is only for the
        // no-preferences case.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode =
                        audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, redraws the indicator,
     * stores the preference and shows the optional message.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist =
                    audioService.getPlaylist();
        }
        // The service's copy is reshuffled only when it does not already share its order with
        // ours; when both are the same playlist, shuffling it again would throw away the order
        // just made.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle =
                        true;
                if (playlist != null) {
                    shouldShuffle =
                            !servicePlaylist.hasSameTracks(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator changes before the preference is written, so the button reflects the tap
        // at once.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after this call already
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary tint. SHUFFLE keeps the current
     * icon and switches to the accent tint. Any other value falls back to the sequential look and
     * returns early.
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL :
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;

                case SHUFFLE :
                    tint = accentTint;
                    break;

                default :
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(
                    tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same layout as getShuffleMode: the preference with OFF as default, and the fallback chain
     * only when getPrefs returns null. The stored name must match a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeString =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =
                        audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service is told first so the current track's end behaves by the new mode; then the local
     * playlist, the indicator and the preference follow.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * accent, ALL_TRACKS the repeat icon in the accent. Unknown values fall back to the OFF look.
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode repeatMode) {
        ImageView modeImage = findViewById(R.id.indicator_repeat);
        if (modeImage != null) {
            int tint;
            switch (repeatMode) {
                case OFF :
                    modeImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;

                // ONE_TRACK is the only mode with its own icon, so the indicator tells "repeat
                // one" from "repeat all" by shape and not only by colour.
                case ONE_TRACK :
                    modeImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    tint = accentTint;
                    break;

                case ALL_TRACKS :
                    modeImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    modeImage.setColorFilter(
                            ThemeUtils.getThemeColor(
                                    this,
                                    R.attr.colorPrimary));
                    tint = accentTint;
                    break;

                default :
                    modeImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    modeImage.setColorFilter(
                            secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            modeImage.setColorFilter(
                    tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the scroll position, player state and current track in the activity-private
     * preferences. onPause and the refresh action call it, and refreshPlaylistView reads
     * "listIndex" back.
     */
    void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = 0;
        // Uses the first completely visible row; -1, when no row is fully visible or the list is
        // empty, is stored as 0.
        int firstIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex != RecyclerView.NO_POSITION) {
            listIndex = firstIndex;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // State and track are written only when a playlist exists; otherwise the previous
                // values stay in the file.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Cancels any info loader so its callback cannot post dialogs onto a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Retries the content ad once the base class reports that delayed ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this,
                (LinearLayout)
                        findViewById(
                                R.id.contentAdLayout));
    }

    /**
     * The central check for whether this screen controls what the service plays. It is false when
     * unbound, without a playlist, or while the service holds a different playlist, and the
     * controls and receivers use it to ignore foreign playback.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(
                        audioService.getPlaylist());
    }

    /**
     * Dispatches on the entry's group id; the item id is the track index set in
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An item id of -1 carries no track index, so the item belongs to the base class.
        if (id == -1) {
            return super.onContextItemSelected(
                    menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Setting a system sound needs write-settings access first; with it the flow moves
            // straight to the storage-permission step, otherwise it goes through the settings
            // screen and onActivityResult.
            case AUDIO_SET_RINGTONE_GROUP_ID :
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_SET_RINGTONE,
                                id);
                    } else {
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_SET_RINGTONE,
                                id);
                    }

                    return true;
                }

                break;

            case AUDIO_SET_NOTIFICATION_GROUP_ID :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                                id);
                    } else {
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                                id);
                    }

                    return true;
                }

                break;

            case AUDIO_SET_ALARM_GROUP_ID :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                                id);
                    } else {
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                                id);
                    }

                    return true;
                }

                break;

            // Shares a text label for the chosen track through ACTION_SEND, or shows a toast when
            // the playlist or item is missing.
            case AUDIO_SHARE_GROUP_ID :
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String prompt = "";
                    if (playlist != null) {
                        AudioItem playlistItem =
                                playlist.getItem(id);
                        if (playlistItem != null) {
                            prompt =
                                    buildTrackLabel(playlistItem);
                            // A zero length is the trigger for the app-label fallback.
                            if (prompt.length() == 0) {
                                prompt =
                                        getString(R.string.listening_to,
                                                AppInfo.getName(
                                                        this,
                                                        themeColor));
                            }

                            shareIntent =
                                    new Intent(
                                            android.content.Intent.ACTION_SEND);
                            shareIntent.setType(
                                    "text/plain");
                            shareIntent.putExtra(
                                    android.
                                            content.
                                            Intent.EXTRA_TEXT, prompt);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;

            // Both play groups start the selected track the same way.
            case AUDIO_PLAY_GROUP_ID :
            case AUDIO_PLAY_NOW_GROUP_ID :
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Downloads a non-live track and plays it when the download finishes. The play request
            // is packed into a PendingIntent that the cache service is handed, together with a
            // second PendingIntent that reloads this playlist, so the player can rebuild the
            // playlist if the activity is gone.
            case AUDIO_PLAY_CACHED_GROUP_ID :
                if (playlist != null) {
                    AudioItem playlistItem =
                            playlist.getItem(id);
                    if (playlistItem != null &&
                            playlistItem.isCacheable() &&
                            !playlistItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose request code and intent match are treated as one by
                        // Android, so distinct codes keep an earlier download's play request from
                        // being reused or overwritten.
                        int requestCode =
                                IdGenerator.next();
                        Intent autoPlayIntent;
                        PendingIntent autoPlayPendingIntent;
                        Playlist currentPlaylist =
                                playlist;
                        String title =
                                playlistItem.title;
                        // The action string is given literally instead of through getPlayAction,
                        // because the service may not be bound when the download completes.
                        autoPlayIntent =
                                new Intent(
                                        "com.peldano.twice.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        autoPlayIntent.putExtra(
                                "com.peldano.twice.extra.TRACK_INDEX",
                                id);
                        autoPlayIntent.putExtra(
                                "com.peldano.twice.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "com.peldano.twice.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.peldano.twice.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio359336_PlaylistManager.getActionPrefix());
                        if (title != null &&
                                !title.isEmpty()) {
                            autoPlayIntent.putExtra(
                                    "com.peldano.twice.extra.TITLE",
                                    title);
                        }
                        // The load intent names the same JSON file as loadPlaylist and
                        // savePlaylist, so the player reloads the playlist saved by this activity.
                        Intent playlistLoadIntent =
                                Audio359336_PlaylistManager.
                                        createLoadIntent(
                                                this,
                                                "Audio359336_playlist.json");
                        PendingIntent playlistLoadPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistLoadIntent, 0);
                        autoPlayIntent.putExtra(
                                "com.peldano.twice.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);
                        // Flags 0: with its fresh request code each PendingIntent is new; a null
                        // result stops the download request.
                        autoPlayPendingIntent =
                                PendingIntent.getService(
                                        this, requestCode,
                                        autoPlayIntent, 0);
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly; otherwise the same
                        // download and auto-play request goes out as a DOWNLOAD intent that starts
                        // the service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                    playlistItem.url,
                                    false, true,
                                    autoPlayPendingIntent);
                        } else {
                            // An application context keeps the service intent from holding on to
                            // this activity.
                            Intent cacheServiceIntent =
                                    new Intent(
                                            "com.peldano.twice.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.FROM_URI",
                                    playlistItem.url);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.AUTOPLAY",
                                    true);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                            startService(
                                    cacheServiceIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // A plain download with auto-play off; live streams and non-downloadable items are
            // skipped and the case falls to break.
            case AUDIO_DOWNLOAD_GROUP_ID :
                if (playlist != null) {
                    AudioItem playlistItem =
                            playlist.getItem(id);
                    if (playlistItem != null &&
                            playlistItem.isCacheable() &&
                            !playlistItem.source.isLive()) {
                        // Same bound-or-intent split as the play-cached case.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    playlistItem.url);
                        } else {
                            Intent cacheServiceIntent =
                                    new Intent(
                                            "com.peldano.twice.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.FROM_URI",
                                    playlistItem.url);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.AUTOPLAY",
                                    false);
                            startService(
                                    cacheServiceIntent);
                        }

                        return true;
                    }
                }

                break;

            // Cancelling needs the bound cache service; there is no intent-based path, so when
            // unbound this case does nothing.
            case AUDIO_CANCEL_DOWNLOAD_GROUP_ID :
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem playlistItem =
                            playlist.getItem(id);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(
                                playlistItem.url);

                        return true;
                    }
                }

                break;

            // Deleting works whether or not the cache service is bound: directly when bound,
            // otherwise through a DELETE intent.
            case AUDIO_DELETE_DOWNLOAD_GROUP_ID :
                if (playlist != null) {
                    AudioItem playlistItem =
                            playlist.getItem(id);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(
                                    playlistItem.url);
                        } else {
                            Intent cacheServiceIntent =
                                    new Intent(
                                            "com.peldano.twice.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.peldano.twice.extra.FROM_URI",
                                    playlistItem.url);
                            startService(
                                    cacheServiceIntent);
                        }

                        return true;
                    }
                }

                break;

            // Only records the item and opens the wait dialog; the actual loading starts in
            // onPrepareDialog for that dialog, so a recreated activity restarts it the same way.
            case AUDIO_TRACK_INFO_GROUP_ID :
                if (playlist != null) {
                    AudioItem item =
                            playlist.getItem(id);
                    if (item != null) {
                        pendingTrackInfoItem =
                                item;

                        // Returns true even when the item is missing, so a tap on a stale row is
                        // swallowed.
                        showDialog(
                                AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                    }
                }

                return true;

            // Pause and stop apply only when the tapped row is the current track of the playlist
            // the service is playing; for any other row the case falls to break.
            case AUDIO_PAUSE_GROUP_ID :
                if (audioService != null &&
                        playlist != null) {
                    boolean isPlaylistActive =
                            playlist.isSameAs(
                                    audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrent(id);
                    // startPosition and auto start are reset before the command, so a later play of
                    // this track starts from the beginning.
                    if (isPlaylistActive &&
                            isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent;
                        intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.
                                                getClass());
                        startService(intent);

                        return true;
                    }
                }

                break;

            // Mirrors pause with the stop action and the same current-track condition.
            case AUDIO_STOP_GROUP_ID :
                if (audioService != null &&
                        playlist != null) {
                    boolean isPlaylistActive =
                            playlist.isSameAs(
                                    audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrent(id);

                    if (isPlaylistActive &&
                            isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent;
                        intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.
                                                getClass());
                        startService(intent);

                        return true;
                    }
                }

                break;

            // Restarting the playing track seeks the service to 0 and clears its saved cache
            // position. For any other track only the saved position is reset, which needs the
            // cache service.
            case AUDIO_RESTART_GROUP_ID :
                if (audioService != null &&
                        playlist != null) {
                    boolean isPlaylistActive =
                            playlist.isSameAs(
                                    audioService.getPlaylist());
                    boolean isCurrentTrack =
                            playlist.isCurrent(id);
                    boolean eventHandledResult = false;
                    // Seeking to 0 alone would not stop a saved cache position from being used the
                    // next time the track starts, so the position is cleared too.
                    if (isPlaylistActive &&
                            isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUrl(id),
                                    0);
                        }
                        eventHandledResult = true;
                    } else {
                        // A track that is not playing has no live position, so only the saved one
                        // is reset.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUrl(id),
                                    0);
                            eventHandledResult = true;
                        }
                    }

                    // The list redraws so any displayed progress for the row reflects the reset.
                    if (eventHandledResult) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Unknown groups go to the base class; groups that reach break without handling the
            // item still fall to the final return and report it handled.
            default :
                return super.onContextItemSelected(
                        menuItem);
        }

        // Group cases that break end here and report the item as consumed.
        return true;
    }

    /**
     * Gives the display name of a RingtoneManager type for error toasts.
     */
    private String soundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                resourceId = R.string.alarm_sound;
                break;

            // Only the three sound types are valid; the callers in this activity pass no other
            // value.
            default :
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Checks every condition before asking SetRingtoneService to do the work: mounted external
     * storage, a playlist, a valid index, a track that is not a live stream, and telephony when
     * the target is the ringtone. Each failure ends with a toast.
     */
    private void setTrackAsSound(int index, int type) {
        String state =
                Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only media, is refused.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(
                    R.string.
                            unable_to_set_no_external_storage,
                    soundTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // An index out of range gives a null item and the "could not get selected item" toast,
            // not an exception.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams have no fixed file to copy, so they cannot become a system sound.
                if (item.source.isLive()) {
                    String message = getString(
                            R.string.
                                    unable_to_set_live_stream,
                            soundTypeName(type));
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // Notification and alarm sounds are allowed on phone-less devices; only the
                // ringtone needs telephony.
                if (!hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.
                                    unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // The item, the playlist's asset folder and the sound type travel as extras; the
                // service's outcome comes back as RINGTONE_SET or ERROR broadcasts.
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "com.peldano.twice.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio".toLowerCase() +
                "_event");
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, then hands off to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu);

        // When enabled, share is always shown in the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh makes sense; keeping its reference lets
        // showRefreshSpinner act on it, and a spinner requested before the menu existed is replayed
        // here.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload also takes the inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater,
                menu, false);
    }

    /**
     * Marks the current shuffle and repeat modes as checked in their submenus each time the menu
     * opens, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu =
                    shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                int menuItemId =
                        R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId =
                            R.id.shuffle_mode_off;
                }
                MenuItem menuItem =
                        subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu =
                    repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int menuItemId =
                        R.id.repeat_mode_off;
                // OFF is both the default and an explicit case, so an unexpected mode checks
                // "off".
                switch (repeatMode) {
                    case OFF :
                        menuItemId =
                                R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK :
                        menuItemId =
                                R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        menuItemId =
                                R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem =
                        subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked handled are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem menuItem) {
        boolean eventHandled = false;
        switch (menuItem.getItemId()) {
            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh :
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            // Stop goes to the service whether or not our playlist is the active one.
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            // Only shows the "no current track" toast; nothing is scrolled.
            case R.id.goto_current_track :
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            // The shuffle items do not set eventHandled, so the base class is also offered them
            // after the mode changes.
            case R.id.shuffle_mode_on :
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            // Repeat items change the mode only when a playlist exists, and count as handled only
            // then.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    eventHandled = true;
                }
                break;
            // Builds share text from what is playing. A prepared service supplies its now-playing
            // text and the shareable uri; otherwise the label of the playlist's current item is
            // used, and the app label is the last fallback.
            case R.id.share : {
                String desc = "";
                // isPrepared is required because before preparation the now-playing text may not
                // describe a real track.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    desc =
                            audioService.getNowPlayingText();
                    // The no-track placeholder is treated as empty, so "listening to nothing" is
                    // never shared.
                    if (desc == null ||
                            desc.length() == 0 ||
                            desc.equals(
                                    getString(R.string.no_track))) {
                        desc = "";
                    } else {
                        desc = getString(R.string.
                                listening_to, desc);
                    }
                    AudioItem item =
                            audioService.getCurrentItem();
                    // For a shareable item with text "now playing" and uri U, the text ends as the
                    // listening_to sentence, a space, then U.
                    if (item != null &&
                            item.isStream()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    desc =
                            buildTrackLabel(
                                    playlist.getCurrentItem());
                }
                // Nothing else gave text, so the sentence names the app label for themeColor.
                if (desc.length() == 0) {
                    desc =
                            getString(R.string.listening_to,
                                    AppInfo.getName(
                                            this,
                                            themeColor));
                }
                Intent intent = new Intent(
                        android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        android.
                                content.
                                Intent.EXTRA_TEXT,
                        desc);
                startActivity(intent);
                eventHandled = true;
                break;
            }
        }
        // Unhandled items go to the base class, and its answer becomes this method's answer.
        if (!eventHandled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Acts on the refresh item when it exists; otherwise it sets startProgressWhenReady so
     * onCreateOptionsMenu repeats this call once the item is available.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the spinner and clears the deferred flag whether or not the item exists, so a pending
     * request from before the menu existed is dropped.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Saving here keeps the list position even if the process is killed while the activity is in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields each time it is shown, and for the
     * wait dialog starts the background load that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID :
                // Needs both the flag and the inflated view; showingTrackInfo is cleared by the
                // dialog's button and cancel listeners.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView titleText =
                            trackInfoView.
                                            findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        // An empty title shows the "no title" string instead of a blank header.
                        if (trackInfoTitle == null ||
                                trackInfoTitle.length() <= 0) {
                            text = getString(
                                    R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }

                        titleText.setText(text);
                    }

                    View artistHeading =
                            trackInfoView.
                                    findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.
                                    findViewById(R.id.artist_line);
                    TextView artistText =
                            trackInfoView.
                                            findViewById(R.id.artist_text);

                    // Each optional row (artist, album, year, stream info, description) hides its
                    // heading, divider and text together when empty, so no orphan heading remains.
                    if (trackInfoArtist == null ||
                            trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(
                                    View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(
                                    View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(
                                    View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(
                                    trackInfoArtist);
                            artistText.setVisibility(
                                    View.VISIBLE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.
                                    findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.
                                    findViewById(R.id.album_line);
                    TextView albumText =
                            trackInfoView.
                                            findViewById(R.id.album_text);

                    if (trackInfoAlbum == null ||
                            trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(
                                    View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(
                                    View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(
                                    View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(
                                    trackInfoAlbum);
                            albumText.setVisibility(
                                    View.VISIBLE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.
                                    findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.
                                    findViewById(R.id.year_line);
                    TextView yearText =
                            trackInfoView.
                                            findViewById(R.id.year_text);

                    if (trackInfoYear == null ||
                            trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(
                                    View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(
                                    View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(
                                    View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.
                                    VISIBLE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.
                                            findViewById(R.id.shoutcast_text);

                    // Stream info is non-empty only after fillStreamTrackInfo received real stream
                    // data.
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.
                                    VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.
                                    VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(
                                    trackInfoShoutcast);
                            shoutcastText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.
                                    GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.
                                    GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.
                                    GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.
                                    findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.
                                    findViewById(R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.findViewById(
                                            R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.
                                    VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.
                                    VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(
                                    trackInfoDescription);
                            descriptionText.setVisibility(
                                    View.VISIBLE);

                            // The saved scroll is applied in a post, after layout, because before
                            // that the ScrollView has no content height and scrollTo would be
                            // clamped to 0.
                            final ScrollView scrollView =
                                    trackInfoView.
                                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored only when a description exists, since
                                // only that row is long enough to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(
                                    View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for pendingTrackInfoItem while the wait dialog shows. Every path
            // ends by removing the wait dialog and usually showing the info dialog.
            case AUDIO_TRACK_INFO_WAIT_DIALOG_ID :
                final AudioItem item = pendingTrackInfoItem;
                // No pending item, for example after a cancel: the wait dialog is removed in a
                // post, because it is still being prepared at this point.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(
                                        AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                            }
                        });
                    }
                    break;
                }

                // Live streams get stream metadata from MetadataLoadTask; other items get their
                // tags from an asset file or a uri.
                boolean isLiveStream =
                        item.source.isLive();
                if (isLiveStream) {
                    // A stream whose uri failed last time skips the network and shows empty stream
                    // info at once.
                    if (!hasNewHtml(item.url)) {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // Stored again so a configuration change during the fetch can restart it.
                    pendingTrackInfoItem = item;
                    MetadataLoadTask.Listener listener =
                            new MetadataLoadTask.Listener() {
                                @Override
                                public void onMetadataLoaded(
                                        StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // On error the uri is remembered as bad and the dialog still
                                // opens, with null info, so only the item's own title and
                                // description appear.
                                @Override
                                public void onError(
                                        String error) {
                                    lastBadHtml =
                                            item.url;
                                    showTrackInfo(item, null);
                                }
                            };
                    // Kept in trackInfoTask so cancelling the wait dialog or destroying the
                    // activity can stop it.
                    MetadataLoadTask task =
                            new MetadataLoadTask(listener);
                    trackInfoTask = task;
                    task.execute(item.url);
                } else {
                    // Same fields for files and assets, but the info comes back as an AudioItem.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.TagsListener listener =
                            new TrackInfoTask.TagsListener() {
                                @Override
                                public void onTagsLoaded(final String title, final String album,
                                        final String artist, final String year) {
                                    final AudioItem info = (title == null && album == null
                                            && artist == null && year == null) ? null
                                            : new AudioItem(item.url, title, item.description, item.source);
                                    if (info != null) {
                                        info.album = album;
                                        info.artist = artist;
                                        info.year = year;
                                    }
                                    // Results are posted to the main thread before any dialog or
                                    // field is touched.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(
                                                        AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                                                // Tags read from the file replace the item's own
                                                // fields; a null result falls back to the playlist
                                                // item's title and description.
                                                if (info != null) {
                                                    trackInfoTitle =
                                                            info.title;
                                                    trackInfoArtist =
                                                            info.artist;
                                                    trackInfoAlbum =
                                                            info.album;
                                                    trackInfoYear =
                                                            info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription =
                                                            info.description;
                                                } else {
                                                    // Fallback: only the title and description shown in
                                                    // the list, so the other rows are hidden.
                                                    trackInfoTitle =
                                                            item.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription =
                                                            item.description;
                                                }

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(
                                                        AUDIO_TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                            };
                    // Asset tracks are opened from the APK's assets under the playlist folder. For
                    // folder "F" and uri "a.mp3" the path opened is "F/a.mp3"; with an empty
                    // folder the uri is used alone.
                    if (item.isAsset()) {
                        AssetFetchTask task =
                                new AssetFetchTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri =
                                    item.url;
                            // After a restore the playlist may still be loading; then the uri
                            // is used alone.
                            String rootFolder =
                                    (playlist != null ? playlist.folder : null);
                            if (rootFolder != null &&
                                    !"".equals(rootFolder)) {
                                uri = rootFolder + "/" + uri;
                            }

                            // openFd gives an AssetFileDescriptor only for assets stored
                            // uncompressed; any open failure lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the dialog still appears, built from
                            // the playlist item's own fields, and the loader state is cleared
                            // first.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(
                                                AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Uri-based items are read by ItemLoadTask, which delivers to the same
                        // listener as the asset path.
                        ItemLoadTask task =
                                new ItemLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
                break;
        }
    }

    /**
     * Builds the two dialogs once; the legacy dialog API caches them until removeDialog, and
     * onPrepareDialog refreshes their content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID :
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it in later.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Closing the dialog by button or cancel clears the flag, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case AUDIO_TRACK_INFO_WAIT_DIALOG_ID :
                // An indeterminate spinner shown while the load runs.
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                // Cancelling stops the loader and forgets the pending item so a
                                // late result cannot open the info dialog; with no task running,
                                // the dialog just closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem =
                                            null;
                                    removeDialog(
                                            AUDIO_TRACK_INFO_WAIT_DIALOG_ID);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default :
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED leads to a new expand, SAVED to a load with the 24-hour limit, and any
     * other status to no action.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlists built from resources need no reload, so nothing happens for them.
        if (!playlistExpandable) {
            return;
        }
        AdHelper.resume();
        PlaylistStatus playlistStatus =
                Audio359336_PlaylistManager.readStatus(this);
        // Reads the status the manager recorded for this playlist.
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else {
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being rebuilt for a configuration change rather than finishing;
     * onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the toolbar colour is known. A colour other than -1 also paints the music
     * control bar, and the title text colour becomes the new accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb,
                                        int swatchTitleTextColor) {
        // -1 means no swatch colour, so the bar's background stays as it is.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(
                        toolbarColor);
            }
        }

        // The swatch's title colour re-tints every control through applyToolbarTheme.
        applyToolbarTheme(
                swatchTitleTextColor);
    }

    /**
     * Saves everything onCreate restores, so the track-info dialog, the refresh menu state and the
     * title survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is in progress; its presence in the bundle tells onCreate that
        // the wait dialog was open.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        outState.putString(
                "LastBad7Html",
                lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        View scrollView;
        // The scroll is read from the live view only while the dialog is open; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            scrollView =
                    trackInfoView.findViewById(
                            R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                        scrollView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        // The dialog strings are saved even when empty, so a reopened dialog shows the same rows.
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString(
                "StatusText",
                statusText);
    }

    /**
     * Binds AudioService when not bound or already requested, registers the three local receivers,
     * then refreshes the controls. The receivers are added only when their field is null, so a
     * repeated onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made on another screen takes effect.
        playMode =
                PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 binds without choosing a track; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.peldano.twice.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.peldano.twice.extra.PLAYER_TYPE",
                    0);
            bindService(intent,
                    serviceConnection,
                    BIND_AUTO_CREATE);
        }

        // onStop unbinds it again, connected or not
        bindService(new Intent(this, AudioCacheService.class),
                cacheServiceConnection,
                BIND_AUTO_CREATE);

        // Receives state, position, now-playing text, track and error broadcasts from
        // AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.peldano.twice.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.peldano.twice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.peldano.twice.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.peldano.twice.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.peldano.twice.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Local broadcasts stay inside this application and are delivered on the main thread,
            // so the receivers may touch views directly.
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }

        // Receives the outcome of setTrackAsSound's request to SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.peldano.twice.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.peldano.twice.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.peldano.twice.Audio359336.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the bind completes; then it only disables the seek bar, and
        // onServiceConnected enables it.
        bindPlaybackControls();
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds the service, unregisters every
     * receiver and drops the cached views. It mirrors onStart so binding and registration stay
     * balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so this request does
        // not overlap that work.
        if (playlistExpandable &&
                !Audio359336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds a binding that is connected or still connecting; clearing bindRequested lets
        // the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again after restart; with seekBar null,
        // progressRunnable ends at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner and clears the deferred flag as the activity stops.
        hideRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist JSON that
     * loadPlaylist later reads.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.peldano.twice.Audio359336.PlaylistManager.action.SAVE",
                null, this,
                Audio359336_PlaylistManager.class);
        i.putExtra("com.peldano.twice.PlaylistManager.extra.FILENAME",
                "Audio359336_playlist.json");
        // The playlist is placed in the manager's shared slot before the SAVE intent, so the
        // service finds it there when it runs.
        Audio359336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Supplies the layout for the base class; the music control stub and the list must exist in
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports whether the parent screen named "material" can be reached, through the shared
     * AccessHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The localised screen title, the same string used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359336_activity_title);
    }

    /**
     * Preferences shared with any screen that uses the same name; they hold the shuffle and repeat
     * modes. The list position uses getPreferences, which is a file private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.peldano.twice.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Sets up the seek bar and time labels from the service. The bar is disabled when unbound or
     * when our playlist is not the one playing. When the service is prepared, duration, position
     * and title are copied and one-second polling starts if audio is playing.
     */
    private void bindPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With a foreign playlist in the service, the bar stays disabled so dragging cannot seek
        // someone else's playback.
        if (audioService == null ||
                !isPlaylistActive()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are valid only after preparation; before it the bar is reset to 0.
        if (audioService.isPrepared()) {
            int dur = audioService.getDuration();
            seekBar.setMax(dur);
            // The title is taken from the service only when the view is not cached, which
            // playTrack and onStop arrange by clearing trackTitleView.
            if (trackTitleView == null) {
                setTrackTitle(
                        audioService.getNowPlayingText());
            }
            int seekPos =
                    audioService.getPosition();
            String posText = "0:00";
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                posText =
                        TimeFormatter.format(seekPos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(posText);

            // A duration of -1 leaves the total label at "0:00".
            posText = "0:00";
            dur = audioService.getDuration();
            if (dur != -1) {
                posText =
                        TimeFormatter.format(dur);
            }
            setTotalTimeText(posText);

            // Starts the polling loop; progressRunnable keeps rescheduling itself only while
            // playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every call, replacing the previous one, so only one handler
        // reacts to drags.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromTouch) {
                // Only user drags seek, since setProgress calls from polling and broadcasts report
                // fromTouch false. The label follows the drag, but the service seeks only when our
                // playlist is active.
                if (fromTouch && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    String posText = TimeFormatter.format(progress);
                    setCurrentTimeText(posText);
                }
            }

            @Override
            public void onStartTrackingTouch(
                    SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(
                    SeekBar seekBar) {
            }
        });

        // Play and pause are redrawn last, once the service is known to be bound.
        updatePlayPauseButtons(
                audioService.isPlaying());
    }

    /**
     * Background check of the cache entries for every track in the playlist. It marks files as
     * cached or not by whether they exist and caching is allowed, restarts queued downloads, and
     * sets each track's playing, streaming, paused or stopped state from the service. It returns
     * whether any entry changed so onPostExecute can redraw the list.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio359336 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the worker thread; with no playlist or no cache
            // service it reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist == null ||
                    activity.audioCacheService == null) {
                return new Boolean(playlistChanged);
            }
            // With caching off, every entry marked cached is cleared, because a valid cache also
            // requires cacheEnabled.
            boolean cacheEnabled =
                    ConnectivityUtil.isCacheAllowed();
            boolean downloadEnabled =
                    ConnectivityUtil.isDownloadAllowed();
            // With a bound service, each entry's playback state is also synced; without one, only
            // the cached and downloaded flags are checked.
            if (activity.audioService != null) {
                boolean playlistActive =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When our playlist is not playing, the empty item is compared against, so no row
                // counts as the current one.
                AudioItem currentItem = playlistActive
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistItemCount =
                        activity.playlist.size();
                for (int i = 0; i < playlistItemCount &&
                        !isCancelled(); i++) {
                    AudioItem playlistItem =
                            activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String downloadUrl =
                                playlistItem.url;
                        // True only for the row the service is currently on.
                        boolean sameItem =
                                playlistItem.matches(currentItem);
                        if (activity.audioCacheService.isTracked(downloadUrl)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(downloadUrl);
                            // An entry marked cached loses that mark when its file is gone or
                            // caching is off.
                            if (cacheItem.saved) {
                                if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.filePath))) {
                                    activity.audioCacheService.setDownloadedFlag(downloadUrl, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.
                                    State.DOWNLOADED) {
                                // A finished download becomes cached when its file exists and
                                // caching is on; otherwise it drops back to NONE. Either way the
                                // list changes.
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloadedFlag(downloadUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(downloadUrl, CacheItem.
                                            State.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.State state =
                                    cacheItem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // track is a downloadable non-live item.
                            if (downloadEnabled &&
                                    state == CacheItem.State.QUEUED) {
                                if (playlistItem.isCacheable() &&
                                        !playlistItem.source.isLive()) {
                                    activity.audioCacheService.downloadFile(
                                            playlistItem.url);
                                }
                            } else if ((state == CacheItem.
                                    State.PLAYING ||
                                    state == CacheItem.State.STREAMING) &&
                                    (!playlistActive || !sameItem)) {
                                // A row still marked as playing or streaming while the service
                                // plays something else is set to STOPPED, so only one row shows as
                                // active.
                                activity.audioCacheService.setItemState(downloadUrl, CacheItem.
                                        State.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it as it is.
                        if (playlistActive &&
                                sameItem) {
                            // A playing track is STREAMING when the service reports streaming, and
                            // PLAYING otherwise.
                            if (activity.audioService.isPlaying()) {
                                CacheItem.State newState = CacheItem.
                                        State.PLAYING;
                                if (activity.audioService.isStreaming()) {
                                    newState =
                                            CacheItem.State.STREAMING;
                                }
                                activity.audioCacheService.setItemState(
                                        downloadUrl,
                                        newState);
                                playlistChanged =
                                        true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            downloadUrl,
                                            CacheItem.
                                                    State.PAUSED);
                                    playlistChanged =
                                            true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the service only the cache flags are reconciled; playback states are
                // left as they are.
                int playlistItemCount =
                        activity.playlist.size();
                for (int i = 0; i < playlistItemCount &&
                        !isCancelled(); i++) {
                    AudioItem playlistItem =
                            activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String downloadUrl =
                                playlistItem.url;
                        if (activity.audioCacheService.isTracked(downloadUrl)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(downloadUrl);
                            // Computed once per entry, because both branches below need it.
                            boolean cacheIsValid =
                                    cacheEnabled && activity.isCachedFileValid(cacheItem.filePath);
                            // A valid cached entry needs no change, so it continues without
                            // setting playlistChanged; an invalid one is unmarked.
                            if (cacheItem.saved) {
                                if (cacheIsValid) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloadedFlag(downloadUrl, false);
                            } else {
                                // Non-cached entries matter only once DOWNLOADED, becoming cached
                                // or falling back to NONE.
                                if (cacheItem.state != CacheItem.
                                        State.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheIsValid) {
                                    activity.audioCacheService.setDownloadedFlag(downloadUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(downloadUrl, CacheItem.
                                            State.NONE);
                                }
                            }
                            // Reached only when something was changed, so the list redraws only
                            // when needed.
                            playlistChanged = true;
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        /**
         * Redraws on the main thread, and only when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object playlistChanged) {
            if (!isCancelled() &&
                    ((Boolean)
                            playlistChanged).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.peldano.twice.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldano.twice.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while our playlist is the one
     * the service is playing, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so even an error broadcast is ignored when
            // our playlist is not active.
            if (!isPlaylistActive()) {
                return;
            }

            // STATE_CHANGED carries the new state by name; valueOf requires it to match a
            // PlayerState constant.
            if ("com.peldano.twice.broadcast.STATE_CHANGED".
                    equals(action)) {
                String newPlayerStateStr =
                        intent.getStringExtra(
                                "com.peldano.twice.extra.STATE");
                AudioService.PlayerState newPlayerState =
                        AudioService.PlayerState.valueOf(newPlayerStateStr);
                switch (newPlayerState) {
                    // Stopped resets the bar and label to zero, shows play, ends any blinking and
                    // blanks the title unless it already shows the no-track text.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = findViewById(
                                            R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(
                                    View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebinds the controls, which restarts polling, then shows pause and
                    // stops any blinking.
                    case Playing :
                        bindPlaybackControls();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(
                                    View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts blinking the current time; polling ends by
                    // itself because isPlaying is now false.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Preparing shows the new title and the pause button at once, and resets
                    // progress while the track loads.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(
                                    View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.peldano.twice.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // The bar and label follow seeks reported by the service, with 0 as default when
                // the extra is missing.
                if (seekBar != null) {
                    int newPosition =
                            intent.getIntExtra(
                                    "com.peldano.twice.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(
                            newPosition);
                    String posText =
                            TimeFormatter.format(newPosition);
                    setCurrentTimeText(posText);
                }
            } else if ("com.peldano.twice.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // Non-empty text is shown unless the service is stopped and the title is not the
                // no-track text, in which case it is blanked.
                String text =
                        intent.getStringExtra(
                                "com.peldano.twice.extra.NOW_PLAYING_TEXT");
                // With the service stopped, incoming text would describe a track that is no longer
                // playing, so the title is blanked instead.
                if (text != null &&
                        text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // Missing or empty text shows the no-track placeholder.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.peldano.twice.broadcast.TRACK_CHANGED".
                    equals(action)) {
            } else if ("com.peldano.twice.broadcast.ERROR".
                    equals(action)) {
                // Service errors replace the title so the message stays visible in the control
                // bar.
                String errorMessage =
                        intent.getStringExtra(
                                "com.peldano.twice.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the current
     * one while keeping the user's modes, and is synced with the service and shown. A missing
     * saved playlist triggers an expand, and an expand error clears the refresh state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: the saved JSON playlist is ready in the manager's shared slot.
            if ("com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Measured before the swap: true when the service has no playlist or one
                // equivalent to the old one, which later decides whether to push the new playlist
                // into the service.
                boolean serviceHasOurPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        serviceHasOurPlaylist =
                                true;
                    }
                }

                // The modes are read before the swap and written onto the new playlist, so user
                // preferences override whatever the saved file held.
                Playlist.RepeatMode oldRepeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode =
                        getShuffleMode();
                // The result is taken from the manager's shared slot, not from the broadcast
                // extras.
                Playlist loadedPlaylist =
                        Audio359336_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Installs the new playlist in the service (if bound) with the current track
                    // kept where possible, then shows it, which may also run a pending auto-play.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(
                            getShuffleMode());
                    updateRepeatIndicator(
                            getRepeatMode());

                    // Saved again at once so the file holds the modes just applied.
                    savePlaylist();
                    // When the service was empty or held the old playlist, it now gets the new one
                    // from the start; serviceHasOurPlaylist can only be true with a bound service.
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    bindPlaybackControls();

                    // Resumes the paused blink when the service is paused on this playlist,
                    // matching onServiceConnected.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            AudioService.PlayerState state =
                                    audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved playlist, so it is built again from the resources.
                expandPlaylist();
            } else if ("com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Expanded follows the same swap as loaded, but does not save; the manager was
                // asked to save after expanding, and the refresh state is cleared at the end.
                boolean serviceHasOurPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        serviceHasOurPlaylist =
                                true;
                    }
                }

                Playlist.RepeatMode oldRepeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode =
                        getShuffleMode();
                Playlist loadedPlaylist =
                        Audio359336_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(
                            getShuffleMode());
                    updateRepeatIndicator(
                            getRepeatMode());

                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Cleared whether or not a playlist arrived.
                hideRefreshSpinner();
            } else if (!"com.peldano.twice.Audio359336.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
                // PLAYLIST_SAVED needs no action; only ERROR is handled further.
                if ("com.peldano.twice.Audio359336.PlaylistManager.broadcast.ERROR".
                        equals(action)) {
                    String statusStr =
                            intent.getStringExtra(
                                    "com.peldano.twice.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // The status must match a PlaylistStatus name; only ERROR_EXPANDING
                        // changes anything on screen, while save and load errors are ignored.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_SAVING :
                            case ERROR_LOADING :
                                break;

                            // A failed expand clears the refresh state so the menu does not stay
                            // in its refreshing form.
                            case ERROR_EXPANDING :
                                hideRefreshSpinner();

                                break;
                        }
                    }
                }
            }
        }
    }
}
