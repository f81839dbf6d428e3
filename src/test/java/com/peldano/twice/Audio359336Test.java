/*
 * Tests the online tones screen with its playlist manager, using the host's request count to tell
 * a fresh fetch of the playlist from a load of the saved file. Before each test the host and
 * device are set up and a local receiver records each of the manager's five broadcasts as "action
 * status". open builds the screen. closeScreen destroys it and waits for the save that follows.
 * status reads the status the manager stored, and rows lists the titles in order. Each test calls
 * open itself so that it controls when the first load starts.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubhost.StubHost;

/**
 * The online tones screen with its playlist manager: the remote playlist is expanded, saved,
 * loaded again and refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359336Test {

    /**
     * The playlist's path on the host; its request count rises only when the manager actually
     * fetches it.
     */
    private static final String M3U = "/playlists/twice.m3u";
    /**
     * The action prefix the receiver strips, so recorded entries read like
     * "broadcast.PLAYLIST_SAVED null".
     */
    private static final String PREFIX = "com.peldano.twice.Audio359336.PlaylistManager.";

    private StubHost host;
    private ActivityController<Audio359336> controller;
    private Audio359336 screen;
    private RecyclerView list;
    /** What the manager broadcast, as action and status. */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void listen() throws Exception {
        this.host = AppHost.startHost();
        AppHost.installDevice();
        final IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so this lets broadcasts in the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // The receiver is registered before any screen opens, so the first load's broadcasts are
        // caught; stopHost clears the broadcast manager's singleton, so each test registers on a
        // new one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // The status is null when the broadcast has no status extra, which yields
                    // entries like "broadcast.PLAYLIST_EXPANDED null".
                    Audio359336Test.this.heard.add(intent.getAction().substring(PREFIX.length())
                        + " " + intent.getStringExtra(
                            "com.peldano.twice.PlaylistManager.extra.STATUS"));
                }
            }, filter);
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    private void open() {
        this.controller = Robolectric.buildActivity(Audio359336.class).setup();
        this.screen = this.controller.get();
        this.list = this.screen.findViewById(R.id.recycler);
    }

    /** Closes the screen, which saves its playlist, and forgets what was heard. */
    private void closeScreen() {
        // Clearing before the close means only its own save can end the wait, and clearing again
        // afterwards hands the next open an empty record; the wait gives up silently after 5 s.
        this.heard.clear();
        this.controller.pause().stop().destroy();
        AppHost.settle(() -> this.heard.contains("broadcast.PLAYLIST_SAVED null"), 5000);
        this.heard.clear();
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored, not the broadcasts, so the check does not depend on
        // when a broadcast arrives.
        return Audio359336_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private boolean settledAt(final PlaylistStatus status) {
        // Polls for up to 10 s and returns false on timeout, so the callers assert the result.
        return AppHost.settle(() -> status() == status, 10000);
    }

    private String rows() {
        final StringBuilder rows = new StringBuilder();
        // Each title is followed by ';', giving "Morning Tone;Evening Tone;Single Tone;" for three
        // rows.
        for (int i = 0; i < this.list.getAdapter().getItemCount(); i++) {
            rows.append(((TextView)AppHost.row(this.list, i).findViewById(R.id.row_title))
                .getText()).append(';');
        }
        return rows.toString();
    }

    private MenuItem refresh() {
        return AppHost.optionsMenu(this.screen).findItem(R.id.refresh);
    }

    private File savedFile() {
        // The saved playlist lives in the app's private files directory under this name.
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio359336_playlist.json");
    }

    @Test
    public void firstOpenExpandsTheRemotePlaylistAndSavesIt() {
        open();
        assertEquals("Online Tones", ((Toolbar)this.screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // At this point the fetch has not finished, so next has no playlist to move through and
        // only shows a toast.
        this.screen.findViewById(R.id.next).performClick();
        assertEquals("no playlist yet", "There is no playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(settledAt(PlaylistStatus.SAVED));
        // With no saved file the manager reports NOT_FOUND, expands the remote playlist, saves it,
        // and makes exactly one request.
        assertTrue(this.heard.toString(), this.heard.contains("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertTrue(this.heard.contains("broadcast.PLAYLIST_EXPANDED null"));
        assertEquals("Morning Tone;Evening Tone;Single Tone;", rows());
        assertEquals(1, this.host.getRequestCount(M3U));
        // Once the save is done the refresh spinner is collapsed.
        assertFalse(refresh().isActionViewExpanded());
        assertTrue(savedFile().exists());
        // After recreating, the refresh item is still in the menu.
        this.controller.recreate();
        this.screen = this.controller.get();
        assertTrue("the refresh item stays", refresh() != null);
    }

    @Test
    public void aLaterOpenLoadsTheSavedPlaylistUntilItIsStale() throws Exception {
        open();
        assertTrue(settledAt(PlaylistStatus.SAVED));
        // The first open saved a file, so the second open loads it, then saves again, without
        // fetching.
        closeScreen();
        open();
        AppHost.settle(() -> this.heard.contains("broadcast.PLAYLIST_SAVED null"), 5000);
        assertTrue(this.heard.toString(), this.heard.contains("broadcast.PLAYLIST_LOADED null"));
        assertEquals("Morning Tone;Evening Tone;Single Tone;", rows());
        assertEquals("loaded without fetching", 1, this.host.getRequestCount(M3U));

        // back from another app: the saved playlist is loaded again
        this.heard.clear();
        // Stopping saves without destroying the screen; restarting loads the file again and saves
        // again with the screen's modes, and the request count stays at 1.
        this.controller.stop();
        AppHost.settle(() -> this.heard.contains("broadcast.PLAYLIST_SAVED null"), 5000);
        this.heard.clear();
        this.controller.restart();
        // loaded, and saved again with the screen's modes
        AppHost.settle(() -> this.heard.contains("broadcast.PLAYLIST_LOADED null")
            && this.heard.contains("broadcast.PLAYLIST_SAVED null"), 5000);
        assertEquals(1, this.host.getRequestCount(M3U));
        closeScreen();

        // two days later the file is stale and the playlist is expanded again
        final JSONObject saved = new JSONObject(
            new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        saved.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        open();
        AppHost.settle(() -> this.host.getRequestCount(M3U) == 2, 5000);
        assertTrue(this.heard.toString(), this.heard.contains("broadcast.PLAYLIST_NOT_LOADED STALE"));
        assertTrue(settledAt(PlaylistStatus.SAVED));
    }

    @Test
    public void refreshExpandsAgainAndAFailedFetchKeepsTheList() {
        open();
        assertTrue(settledAt(PlaylistStatus.SAVED));
        // A 300 ms delay keeps the fetch running long enough to see the refresh spinner expanded.
        this.host.setDelay(M3U, 300);
        this.screen.onOptionsItemSelected(refresh());
        assertTrue("the spinner turns", refresh().isActionViewExpanded());
        assertTrue(AppHost.settle(() -> !refresh().isActionViewExpanded(), 5000));
        assertEquals(2, this.host.getRequestCount(M3U));
        assertEquals("Morning Tone;Evening Tone;Single Tone;", rows());

        // A 404 leads to the ERROR_EXPANDING status and an ERROR broadcast, while the list keeps
        // its three rows.
        this.host.setBroken(M3U, 404);
        this.screen.onOptionsItemSelected(refresh());
        assertTrue(settledAt(PlaylistStatus.ERROR_EXPANDING));
        // The stored status can be seen before the ERROR broadcast has been delivered, so a short
        // settle comes before checking the record.
        AppHost.settle(100);
        assertTrue(this.heard.contains("broadcast.ERROR ERROR_EXPANDING"));
        assertFalse(refresh().isActionViewExpanded());
        assertEquals("Morning Tone;Evening Tone;Single Tone;", rows());

        // the host is down
        this.host.stop();
        this.heard.clear();
        this.screen.onOptionsItemSelected(refresh());
        assertTrue(AppHost.settle(() -> this.heard.contains("broadcast.ERROR ERROR_EXPANDING"), 5000));
        assertEquals("Morning Tone;Evening Tone;Single Tone;", rows());
    }

    @Test
    public void theModesComeFromThePreferencesAndTheTrackFromTheFile() {
        open();
        assertTrue(settledAt(PlaylistStatus.SAVED));
        // With repeat all, two clicks on next move the highlight from row 0 to row 2; after
        // closing and reopening, row 2 and repeat all are restored.
        this.screen.onOptionsItemSelected(
            AppHost.optionsMenu(this.screen).findItem(R.id.repeat_mode_all));
        this.screen.findViewById(R.id.next).performClick();
        this.screen.findViewById(R.id.next).performClick();
        assertEquals(2, AppHost.currentRow(this.list));
        closeScreen();
        open();
        AppHost.settle(() -> this.heard.contains("broadcast.PLAYLIST_LOADED null"), 5000);
        assertEquals(2, AppHost.currentRow(this.list));
        assertTrue(AppHost.optionsMenu(this.screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void upGoesToTheBundledTonesScreen() {
        open();
        // The online screen has DISPLAY_HOME_AS_UP set, so it shows an up arrow.
        assertTrue((this.screen.getSupportActionBar().getDisplayOptions()
            & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting home starts the bundled tones screen, and the test checks the class of the
        // started activity.
        this.screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(Audio359306.class.getName(), org.robolectric.Shadows.shadowOf(this.screen)
            .getNextStartedActivity().getComponent().getClassName());
        // The bundled screen is built separately to show that the up flag is clear there.
        final Audio359306 parent = Robolectric.setupActivity(Audio359306.class);
        assertEquals("the first screen has none above it", 0,
            parent.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
    }
}
