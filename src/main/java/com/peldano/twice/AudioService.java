/*
 * Keeps at most one MediaPlayer and a PlayerState, which setState mirrors into the playlist, a
 * local broadcast and the foreground notification. Commands arrive as started intents (PLAY,
 * PAUSE, STOP, NEXT, PREV) and as calls on the bound instance. play builds a new player for each
 * track; prepareAsync leads to onPrepared, which seeks and starts, and onCompletion asks the
 * playlist for the next index. A PLAY for a playlist the service does not hold waits in
 * pendingPlaylistId until a manager's static callback reaches the live instance, or until the
 * manager's error broadcast cancels it.
 */
package com.peldano.twice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists in the background with MediaPlayer. The screens bind to it and
 * command it through its members and through started intents; it tells them what it does through
 * local broadcasts, and shows a notification that opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped also covers the state after a failure; Preparing lasts from prepareAsync until
     * onPrepared.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The id is fixed, so each startForeground call replaces the one playback notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_PREFIX = "com.peldano.twice.audio.action.";
    private static final String EXTRA_PREFIX = "com.peldano.twice.extra.";
    private static final String BROADCAST_PREFIX = "com.peldano.twice.broadcast.";

    /**
     * Set in onCreate and cleared in onDestroy. The static playlist callbacks reach the service
     * only through this field, and they do nothing while it is null.
     */
    private static AudioService instance;

    /**
     * Position in milliseconds at which the next track starts.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and releasePlayer. Position, duration and seekTo check it
     * because those MediaPlayer calls are not valid on a player that is unprepared or released.
     */
    private boolean prepared;
    /**
     * Set by setDataSource only when the player reads the item's url directly.
     */
    private boolean streaming;
    private boolean autoStart;
    /**
     * The position saved by stop; onPrepared uses it in place of startPosition while autoStart is
     * set.
     */
    private int resumePosition;

    /**
     * A PLAY for a playlist that the service does not hold waits here for that playlist to load.
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives.
     */
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    /**
     * Called by a playlist manager, on its own thread, when it has loaded a playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        deliver(loaded);
    }

    /**
     * Called by a playlist manager, on its own thread, when it has expanded a playlist.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // A loaded playlist and an expanded playlist are handled alike: each is offered to the
        // pending request.
        deliver(expanded);
    }

    /**
     * Managers call on their own threads, so the work is posted to the main looper, where the
     * service's other state changes run. A null playlist, or no live service, drops the call.
     */
    private static void deliver(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    service.takePendingPlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        // Cleared only when the field still points to this instance, so a reference to a newer
        // service is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance, for clients in the same
        // process.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which matches none of the equals checks below.
        final String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            if (this.playlist != null) {
                // NEXT uses the MANUAL advance and PREV uses previous(); without a playlist both
                // do nothing.
                play(this.playlist.advance(Playlist.Advance.MANUAL));
            }
        }
        else if (getPrevAction().equals(action)) {
            if (this.playlist != null) {
                play(this.playlist.previous());
            }
        }
        // If the process is killed, the service is not recreated to redeliver these commands.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(final Intent intent) {
        // Without a TRACK_INDEX extra, the held playlist's current index is played, or 0 when no
        // playlist is held.
        final int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
            (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
        final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Only a named playlist that differs from the held one takes the load path; a request
        // without an id plays the held playlist.
        if ((playlistId != null) && !isPlaylist(this.playlist, playlistId)) {
            // the screen that asked may be gone: have its manager load the playlist, then play
            final PendingIntent loadIntent =
                intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped, and the held playlist is not played
            // either.
            if (loadIntent != null) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = trackIndex;
                // The receiver is registered before the load intent is sent, so an error broadcast
                // from the manager cannot arrive before anyone is listening.
                registerManagerReceiver(intent.getStringExtra(EXTRA_PREFIX
                    + "PLAYLIST_MANAGER_PREFIX"));
                final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                if (title != null) {
                    // The requested title shows as now-playing text straight away, while the
                    // playlist loads.
                    broadcastNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending request. The manager receiver
                    // stays registered until the next registration or onDestroy, and it ignores
                    // broadcasts while nothing is pending.
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        play(trackIndex);
    }

    /**
     * A playlist is named by its id or by the class name of its screen.
     */
    private static boolean isPlaylist(final Playlist playlist, final String playlistId) {
        // playlistId is non-null here: onPlayIntent checks it first, and takePendingPlaylist
        // passes pendingPlaylistId only after a null check.
        return (playlist != null)
            && (playlistId.equals(playlist.id) || playlistId.equals(playlist.playlistId));
    }

    private void takePendingPlaylist(final Playlist loaded) {
        // A playlist that is not the pending one, or that is empty, is ignored and the request
        // keeps waiting, so a later callback with tracks can still fulfil it.
        if ((this.pendingPlaylistId != null) && isPlaylist(loaded, this.pendingPlaylistId)
            && (loaded.size() > 0)) {
            this.pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(loaded);
            play(this.pendingTrackIndex);
        }
    }

    /**
     * Listens to the manager that reloads a pending playlist, to give up when it cannot.
     */
    private void registerManagerReceiver(final String managerPrefix) {
        // Only one manager receiver exists at a time; a new pending request replaces the previous
        // listener.
        unregisterManagerReceiver();
        // Without a manager prefix no failure can be heard, so the request waits until a matching
        // playlist arrives.
        if (managerPrefix == null) {
            return;
        }
        this.managerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // ERROR or PLAYLIST_NOT_LOADED from that manager abandons the pending request and
                // reports it as an error. Once the request has been taken or cleared, further
                // broadcasts are ignored.
                if (AudioService.this.pendingPlaylistId != null) {
                    AudioService.this.pendingPlaylistId = null;
                    unregisterManagerReceiver();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        // A prefix P gives the actions P + "broadcast.ERROR" and P +
        // "broadcast.PLAYLIST_NOT_LOADED".
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.registerReceiver(this.managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (this.managerReceiver != null) {
            this.broadcaster.unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }
    }

    /**
     * Plays the track at this index of the playlist; the paused track resumes where it was.
     */
    private void play(final int trackIndex) {
        // A call with no playlist, or with an index the playlist rejects, does nothing.
        if ((this.playlist == null) || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(trackIndex);
        // Paused on the same audio: the existing player resumes at its position instead of being
        // rebuilt. Only the index is updated, which matters when the same audio appears at two
        // indices.
        if ((this.state == PlayerState.Paused) && item.matches(this.currentItem)) {
            this.playlist.setCurrentIndex(trackIndex);
            this.player.start();
            setState(PlayerState.Playing);
            return;
        }
        // Already playing the same audio: nothing happens, not even an index change. A player
        // still Preparing the same item falls through and is rebuilt.
        if ((this.state == PlayerState.Playing) && item.matches(this.currentItem)) {
            return;
        }
        this.playlist.setCurrentIndex(trackIndex);
        this.currentItem = item;
        // The old player is released before the new one is built, so at most one player exists.
        releasePlayer();
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // The now-playing text and TRACK_CHANGED go out before preparation starts, because
        // currentItem is already set; a later failure is reported through ERROR.
        broadcastNowPlayingText(getNowPlayingText());
        final Intent trackChanged = newBroadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
        this.broadcaster.sendBroadcast(trackChanged);
        try {
            setDataSource(item);
            setState(PlayerState.Preparing);
            this.player.prepareAsync();
        } catch (final IOException e) {
            // An IOException from opening the asset or setting the source ends the service through
            // fail. Errors during asynchronous preparation arrive through onError instead.
            fail();
        }
    }

    /**
     * An asset comes from the playlist's folder, a remote file from its saved copy when the cache
     * has one, anything else from its url.
     */
    private void setDataSource(final AudioItem item) throws IOException {
        // Reset first, so that assets and cached copies report false.
        this.streaming = false;
        if (item.isAsset()) {
            final String folder = this.playlist.folder;
            // Example: folder music and url a.mp3 open music/a.mp3. With an empty or null folder,
            // the url itself is used as the asset path.
            final AssetFileDescriptor afd = getAssets().openFd(
                (folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
            this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
            // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
            afd.close();
            return;
        }
        // savedCopy checks only the shared cache file and returns a copy only if it exists on
        // disk, so a copy that is recorded but deleted falls back to the url.
        final File cached = AudioCacheMap.savedCopy(item.url);
        if (cached != null) {
            this.player.setDataSource(cached.getAbsolutePath());
            return;
        }
        this.streaming = true;
        this.player.setDataSource(item.url);
    }

    private void pause() {
        // Pause acts only while Playing; in Preparing, Paused or Stopped the call does nothing.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (this.state != PlayerState.Stopped) {
            // The position is read before release because getPosition reads the player. A stop
            // before preparation records -1, which onPrepared treats as no seek.
            this.resumePosition = getPosition();
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        // prepared is cleared before release, so position and duration queries never reach a
        // released player.
        this.prepared = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void fail() {
        // The title is read before release so that the error message names the track that failed.
        final String title = getNowPlayingText();
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        // A failure ends the whole service, after the Stopped state and the error have been
        // broadcast.
        stopSelf();
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.prepared = true;
        // With autoStart set, resumePosition (saved by stop) is used; otherwise startPosition. A
        // value of 0 or less starts at the beginning. Example: autoStart off and startPosition
        // 30000 seek to 30 s.
        final int start = (this.autoStart ? this.resumePosition : this.startPosition);
        if (start > 0) {
            mediaPlayer.seekTo(start);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // With no playlist, next is -1 and playback stops as it does at the end of the list.
        final int next = (this.playlist != null
            ? this.playlist.advance(Playlist.Advance.AUTOMATIC) : -1);
        if (next == -1) {
            stop();
            return;
        }
        // a track repeated by ONE_TRACK starts again
        this.currentItem = null;
        // The state is set directly, not through setState, so no Stopped broadcast goes out and
        // the foreground notification stays up between tracks. With currentItem cleared, play
        // cannot take the same-audio paths and builds a new player.
        this.state = PlayerState.Stopped;
        play(next);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void setState(final PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // Mirrored into the playlist; setPlaylist copies the state the same way into a rebuilt
            // copy of the playlist.
            this.playlist.playerState = newState;
        }
        final Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        this.broadcaster.sendBroadcast(intent);
        // Stopped leaves the foreground and removes the notification. Every other state rebuilds
        // the notification, so its icon follows pause and play.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(this.state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        // Without a screen class name the notification has no content text and no tap action.
        if ((this.playlist != null) && (this.playlist.playlistId != null)) {
            builder.setContentText(this.playlist.name);
            final Intent open = new Intent().setClassName(this, this.playlist.playlistId);
            open.putExtra("fromNotification", true);
            // NEW_TASK is needed to start a screen from outside an activity; SINGLE_TOP reuses the
            // screen if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the extras of one
            // shared PendingIntent instead of creating another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent newBroadcast(final String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlayingText(final String text) {
        final Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        this.broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Takes a playlist. The same playlist built again keeps the track that is playing.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // A rebuilt playlist is recognised by isSameAs. If the playing audio is not found in it,
        // the new list keeps its own index, but the player state is still copied.
        if ((newPlaylist != null) && newPlaylist.isSameAs(this.playlist)
            && (this.currentItem != null)) {
            final int index = newPlaylist.indexOf(this.currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = this.state;
        }
        this.playlist = newPlaylist;
    }

    /**
     * When set, a track started again resumes where it was stopped rather than at startPosition.
     */
    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return this.state;
    }

    /**
     * The playback position in milliseconds, or -1 before the track is prepared.
     */
    public int getPosition() {
        // -1 also covers a player that is still preparing and the Stopped state after release.
        return (this.prepared ? this.player.getCurrentPosition() : -1);
    }

    public int getDuration() {
        return (this.prepared ? this.player.getDuration() : -1);
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /**
     * Tells whether the track plays from its url rather than from the app or its cache.
     */
    public boolean isStreaming() {
        // The streaming flag survives stop, so the Stopped check masks it.
        return this.streaming && (this.state != PlayerState.Stopped);
    }

    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An empty or null title falls back to the url; with no item at all the text is empty.
        return ((item.title != null) && (item.title.length() > 0) ? item.title : item.url);
    }

    public AudioItem getCurrentItem() {
        if (this.currentItem != null) {
            return this.currentItem;
        }
        // Before any track has been played, the playlist's current item is used.
        return (this.playlist != null ? this.playlist.getCurrentItem() : null);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null ? this.playlist.shuffleMode
            : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void seekTo(final int position) {
        // A seek before preparation is dropped rather than queued, and no POSITION_CHANGED is
        // sent.
        if (this.prepared) {
            this.player.seekTo(position);
            final Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Each action is the prefix plus a fixed name, for example
     * com.peldano.twice.audio.action.PLAY, and onStartCommand compares against these same methods.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }
}
