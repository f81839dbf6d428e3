/*
 * Drives the two screens' playlist manager services with intents and checks the replies they
 * broadcast. The receiver registered in listen records each reply as the last segment of its
 * action plus its STATUS extra, for example "PLAYLIST_SAVED null" or "ERROR ERROR_SAVING". A test
 * starts a service and then waits on that record with hear. The static current playlist on each
 * manager is set before a request and read back after it. The stub host started in setup serves
 * the remote playlists, and its per-path delay lets a CANCEL arrive while a request is still
 * running.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubhost.StubHost;

/**
 * The playlist managers driven by the intents that the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key, both in the requests and for the STATUS extra read from replies;
     * a key such as STATUS or FILENAME is appended to it.
     */
    private static final String EXTRA = "com.peldano.twice.PlaylistManager.extra.";

    private StubHost host;
    private Application app;
    /**
     * Written by the receiver callback and read by hear and the assertions. Only a test itself
     * clears it, as savingNeedsAPlaylistAndAFileName does between its two cases.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void listen() throws Exception {
        this.host = AppHost.startHost();
        this.app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers ten actions, five reply names for each of the two screens; a reply with any
        // other screen or name is never recorded.
        for (final String screen : new String[] { "Audio359306", "Audio359336" }) {
            for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction("com.peldano.twice." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Keeps only the text after the last dot, so ".../broadcast.PLAYLIST_SAVED" sent
                // without a STATUS extra is recorded as "PLAYLIST_SAVED null".
                PlaylistManagerTest.this.heard.add(action.substring(action.lastIndexOf('.') + 1)
                    + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    /**
     * Builds an explicit intent aimed at the given service class, with the screen name inside the
     * action: screen "Audio359336" and action "SAVE" give
     * "com.peldano.twice.Audio359336.PlaylistManager.action.SAVE". No data URI is set.
     */
    private Intent request(final Class<?> manager, final String screen, final String action) {
        return new Intent("com.peldano.twice." + screen + ".PlaylistManager.action." + action, null,
            this.app, manager);
    }

    /**
     * Seeds the current playlist with a folder and id before EXPAND, so the test can check that
     * both survive expansion. The four resource arrays supply the tracks, and SAVE_AFTER_EXPANDING
     * asks for the save whose reply the test waits on.
     */
    private Intent expand306() {
        final Playlist.Builder base = new Playlist.Builder(this.app);
        base.folder = "Audio359306/playlist_827242_681005_359306";
        base.playlistId = Audio359306.class.getName();
        Audio359306_PlaylistManager.setCurrentPlaylist(base.build());
        return request(Audio359306_PlaylistManager.class, "Audio359306", "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio359306_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio359306_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio359306_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio359306_track_types)
            .putExtra(EXTRA + "FILENAME", "Audio359306_playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Waits up to 5000 ms for an exact entry; on timeout the message shows everything heard so
     * far.
     */
    private void hear(final String what) {
        assertTrue(what + " in " + this.heard,
            AppHost.settle(() -> this.heard.contains(what), 5000));
    }

    @Test
    public void theBundledTonesManagerExpandsSavesAndLoads() {
        this.app.startService(expand306());
        // Waits for the save reply only, then expects the expansion reply to be in the record
        // already.
        hear("PLAYLIST_SAVED null");
        assertTrue(this.heard.contains("PLAYLIST_EXPANDED null"));
        final Playlist expanded = Audio359306_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio359306/playlist_827242_681005_359306", expanded.folder);

        // Clears the current playlist, so a matching playlist afterwards can only have come from
        // the file.
        Audio359306_PlaylistManager.setCurrentPlaylist(null);
        this.app.startService(Audio359306_PlaylistManager.createLoadIntent(this.app,
            "Audio359306_playlist.json"));
        hear("PLAYLIST_LOADED null");
        assertEquals(PlaylistStatus.FRESH, Audio359306_PlaylistManager.readStatus(this.app));
        // Compares by content with isEqualTo, because the load builds a new playlist object.
        assertTrue(expanded.isEqualTo(Audio359306_PlaylistManager.getCurrentPlaylist()));
        assertEquals(Audio359306.class.getName(),
            Audio359306_PlaylistManager.getCurrentPlaylist().playlistId);
    }

    @Test
    public void savingNeedsAPlaylistAndAFileName() {
        // First error case: a playlist is set but the request has no FILENAME extra.
        Audio359336_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(this.app).build());
        this.app.startService(request(Audio359336_PlaylistManager.class, "Audio359336", "SAVE"));
        hear("ERROR ERROR_SAVING");
        this.heard.clear();
        // Second case: a file name is given but there is no playlist, and the file must not be
        // created.
        Audio359336_PlaylistManager.setCurrentPlaylist(null);
        this.app.startService(request(Audio359336_PlaylistManager.class, "Audio359336", "SAVE")
            .putExtra(EXTRA + "FILENAME", "Audio359336_playlist.json"));
        hear("ERROR ERROR_SAVING");
        assertTrue(!this.app.getFileStreamPath("Audio359336_playlist.json").exists());
    }

    @Test
    public void aCancelStopsAnExpansionOrALoad() throws Exception {
        // Holds the remote list back for a second, so the CANCEL below reaches an expansion that
        // is still waiting for it.
        this.host.setDelay("/playlists/twice.m3u", 1000);
        final Playlist.Builder base = new Playlist.Builder(this.app);
        Audio359336_PlaylistManager.setCurrentPlaylist(base.build());
        this.app.startService(request(Audio359336_PlaylistManager.class, "Audio359336", "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio359336_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio359336_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio359336_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio359336_track_types));
        // Waits until the host has seen the request, so the cancel does not arrive before the
        // expansion has begun; the result of the wait is not checked.
        AppHost.settle(() -> this.host.getRequestCount("/playlists/twice.m3u") == 1, 5000);
        this.app.startService(request(Audio359336_PlaylistManager.class, "Audio359336", "CANCEL"));
        hear("ERROR CANCELLED_EXPANDING");

        // a playlist file big enough to take a while to read
        final JSONArray items = new JSONArray();
        // 40000 items make the file large enough that the load is still running when the cancel
        // arrives.
        for (int i = 0; i < 40000; i++) {
            items.put(new JSONObject().put("url", "http://media.peldano.com/audio/" + i + ".mp3")
                .put("title", "Tone " + i).put("source", "FILE"));
        }
        try (FileOutputStream out = this.app.openFileOutput("big.json", 0)) {
            // Writes the whole document as one UTF-8 JSON object, with an empty order and
            // currentIndex 0.
            out.write(new JSONObject().put("id", "big").put("source", "AUTOMATIC")
                .put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL")
                .put("playerState", "Stopped").put("currentIndex", 0).put("order", new JSONArray())
                .put("timestamp", System.currentTimeMillis()).put("items", items).toString()
                .getBytes("UTF-8"));
        }
        this.app.startService(Audio359336_PlaylistManager.createLoadIntent(this.app, "big.json"));
        // Cancels only once the manager reports a load in progress.
        AppHost.settle(() -> Audio359336_PlaylistManager.isLoading(this.app), 5000);
        this.app.startService(request(Audio359336_PlaylistManager.class, "Audio359336", "CANCEL"));
        hear("ERROR CANCELLED_LOADING");
    }
}
