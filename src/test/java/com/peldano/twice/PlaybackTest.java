/*
 * Drives AudioService from the Audio359306 and Audio359336 screens under Robolectric. Each test
 * opens a screen with open, which waits for a non-empty list and a running service. It then taps
 * rows, clicks controls or chooses context menu entries, and checks the service state and the
 * screen's views. Each interaction helper advances playback through AppHost.play so its effects
 * are visible before the assertions. Opening a second screen in the same test replaces screen and
 * list, while the service keeps its state.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback through the audio service, as the screens ask for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The screen most recently opened; text, shown, click and choose all read from it.
     */
    private Activity screen;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        AppHost.startHost();
        AppHost.installDevice();
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    private Activity open(final Class<? extends Activity> screenClass, final Intent intent) {
        // setup brings the activity to resumed before its views are looked up.
        this.screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        this.list = this.screen.findViewById(R.id.recycler);
        // Waits up to 10000 for at least one row and a running AudioService; the screens have
        // different row counts, so only a non-empty list is required.
        AppHost.settle(() -> this.list.getAdapter() != null
            && this.list.getAdapter().getItemCount() > 0 && service() != null, 10000);
        return this.screen;
    }

    private Activity open(final Class<? extends Activity> screenClass) {
        return open(screenClass, null);
    }

    private static AudioService service() {
        return HostContextShadow.service(AudioService.class);
    }

    private String text(final int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(final int row) {
        AppHost.row(this.list, row).performClick();
        // Each action is followed by 200 of play, so assertions see its effects.
        AppHost.play(200);
    }

    private void click(final int id) {
        this.screen.findViewById(id).performClick();
        AppHost.play(200);
    }

    private void choose(final int row, final int group) {
        this.screen.onContextItemSelected(AppHost.entry(AppHost.contextMenu(this.list, row), group));
        AppHost.play(200);
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        // Row 1 of Audio359306 is Chime, shown with a total of 0:03.
        open(Audio359306.class);
        tap(1);
        assertTrue(service().isPlaying());
        assertFalse("a bundled track plays from the app", service().isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // After 1100 more, the elapsed time shows whole seconds, 0:01.
        AppHost.play(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE,
            AppHost.row(this.list, 1).findViewById(R.id.row_state).getVisibility());

        // Row 2 of the second screen is the single tone, which plays by streaming its URL.
        open(Audio359336.class);
        tap(2);
        assertTrue(service().isStreaming());
        assertEquals("http://media.peldano.com/audio/single.mp3", service().getCurrentItem().url);
        assertEquals("Single Tone", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopClears() {
        open(Audio359306.class);
        tap(0);
        // 1200 of play gives a nonzero position to pause at.
        AppHost.play(1200);
        click(R.id.pause);
        assertTrue(service().isPaused());
        final int paused = service().getPosition();
        final View time = this.screen.findViewById(R.id.time_current);
        final Set<Integer> seen = new HashSet<Integer>();
        // Four samples 250 apart while paused; the visibility takes exactly two values, so the
        // elapsed time view alternates.
        for (int i = 0; i < 4; i++) {
            AppHost.play(250);
            seen.add(time.getVisibility());
        }
        assertEquals("the time blinks", 2, seen.size());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming continues within 250 of the paused position rather than from the start.
        assertEquals(paused, service().getPosition(), 250);
        assertEquals(View.VISIBLE, time.getVisibility());

        this.screen.onOptionsItemSelected(AppHost.optionsMenu(this.screen).findItem(R.id.stop));
        AppHost.play(200);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void tracksFollowTheOrderAndTheRepeatMode() {
        open(Audio359336.class);
        // From row 0, next and previous move through the list in order.
        tap(0);
        click(R.id.next);
        assertEquals("Evening Tone", service().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Morning Tone", service().getNowPlayingText());

        // 3200 of play lets the last track end; with repeat off nothing follows it.
        tap(2);
        AppHost.play(3200);
        assertTrue("repeat off stops after the last track", service().isStopped());

        // One click of repeat makes the same track play again after it ends.
        click(R.id.indicator_repeat);
        tap(2);
        AppHost.play(3200);
        assertEquals("Single Tone", service().getNowPlayingText());
        assertTrue(service().isPlaying());

        // A second click makes play wrap from the last track to the first.
        click(R.id.indicator_repeat);
        AppHost.play(3000);
        assertEquals("all tracks go round", "Morning Tone", service().getNowPlayingText());

        // With shuffle on, three samples about one track apart must name three different tracks.
        click(R.id.indicator_shuffle);
        final Set<String> played = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            played.add(service().getNowPlayingText());
            AppHost.play(3050);
        }
        assertEquals("a shuffled round plays each track once", 3, played.size());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(Audio359306.class);
        tap(0);
        final SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; the service position must
        // land within 60 of 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.play(50);
        assertEquals(2000, service().getPosition(), 60);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theRowMenuPlaysPausesRestartsAndStopsTheCurrentTrack() {
        open(Audio359306.class);
        // On row 2, group 14 plays Hum, 16 pauses, 18 returns to position 0 and 17 stops.
        choose(2, 14);
        assertEquals("Hum", service().getNowPlayingText());
        AppHost.play(1500);
        choose(2, 16);
        assertTrue(service().isPaused());
        choose(2, 18);
        assertEquals(0, service().getPosition());
        choose(2, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void aLaunchWithATrackPlaysIt() {
        // The AutoPlayTrack extra with value 2 makes the screen start that track on launch.
        open(Audio359306.class, new Intent(RuntimeEnvironment.getApplication(), Audio359306.class)
            .putExtra("AutoPlayTrack", 2));
        AppHost.play(200);
        assertEquals("Hum", service().getNowPlayingText());
        assertTrue(service().isPlaying());
    }

    @Test
    public void anotherScreensPlaylistLeavesTheControlsUntilPlayIsPressed() {
        open(Audio359306.class);
        tap(0);
        open(Audio359336.class);
        // Waits until the service holds the second screen's playlist of four entries; that screen
        // keeps play shown and the seek bar disabled until play is pressed.
        AppHost.settle(() -> service().getPlaylist().size() == 4, 5000);
        assertTrue(shown(R.id.play));
        assertFalse(this.screen.findViewById(R.id.seekbar).isEnabled());
        click(R.id.play);
        assertEquals("Morning Tone", service().getNowPlayingText());
        assertTrue(shown(R.id.pause));
        assertTrue(this.screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItFirst() {
        open(Audio359336.class);
        // Waits for the status SAVED before taking the current playlist's id.
        AppHost.settle(() -> Audio359336_PlaylistManager.readStatus(this.screen)
            == PlaylistStatus.SAVED, 10000);
        final String id = Audio359336_PlaylistManager.getCurrentPlaylist().id;
        // Opening Audio359306 changes the playlist the service holds, so the PLAY intent below
        // names one it does not hold.
        open(Audio359306.class);
        final Intent load = Audio359336_PlaylistManager.createLoadIntent(this.screen,
            "Audio359336_playlist.json");
        // PLAY carries a track index, a playlist id and a PendingIntent that loads that playlist;
        // the service must load the playlist and then play index 1, Evening Tone.
        this.screen.startService(new Intent("com.peldano.twice.audio.action.PLAY", null,
            this.screen, AudioService.class)
            .putExtra("com.peldano.twice.extra.TRACK_INDEX", 1)
            .putExtra("com.peldano.twice.extra.PLAYLIST_ID", id)
            .putExtra("com.peldano.twice.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this.screen, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        AppHost.settle(() -> service().isPreparing() || service().isPlaying(), 5000);
        assertEquals(id, service().getPlaylist().id);
        assertEquals("Evening Tone", service().getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsStopsTheServiceWithAnError() {
        // Robolectric's media player throws this IOException when given the single tone's URL as
        // its data source.
        ShadowMediaPlayer.addException(
            DataSource.toDataSource("http://media.peldano.com/audio/single.mp3"),
            new IOException("no audio"));
        open(Audio359336.class);
        tap(2);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Single Tone", text(R.id.track_title));
        // isStoppedBySelf shows the service called stopSelf itself rather than being stopped from
        // outside.
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void sharingWhilePlayingNamesTheTrackAndTheStreamsUrl() {
        open(Audio359306.class);
        tap(3);
        this.screen.onOptionsItemSelected(AppHost.optionsMenu(this.screen).findItem(R.id.share));
        // Row 3 is a live stream; the share text names it and its stream URL, and afterwards the
        // position is not -1.
        assertEquals("Listening to Twice Live http://stream.peldano.com:8000/live",
            shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertNotEquals(-1, service().getPosition());
    }
}
