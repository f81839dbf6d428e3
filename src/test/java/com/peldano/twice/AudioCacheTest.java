/*
 * Exercises the audio cache service in two ways: through the online tones screen, and through
 * intents sent straight to the service, under Robolectric with a stub host serving the three track
 * URLs. Each test starts the host and a device in start, then calls open, which waits until the
 * list holds three rows and the cache service is running. Tests then drive a row's context menu
 * with choose and wait on broadcasts or cache state with until. A local receiver registered in
 * start turns every cache broadcast into a string in heard, so tests match entries such as "SAVED
 * null". Files written before open seed the cache that the service loads.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubhost.StubHost;

/**
 * Downloads to the audio cache from the online tones screen, and the cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Rows 0, 1 and 2 of the screen's list stand for these three URLs in this order, as the tests
     * that pair a row with a URL rely on.
     */
    private static final String MORNING = "http://media.peldano.com/audio/morning.mp3";
    private static final String EVENING = "http://media.peldano.com/audio/evening.mp3";
    private static final String SINGLE = "http://media.peldano.com/audio/single.mp3";

    private StubHost host;
    private Context app;
    private ActivityController<Audio359336> controller;
    private Activity screen;
    private RecyclerView list;
    /**
     * One entry per cache broadcast: the action's last segment, a space, then the error message
     * extra; a broadcast without that extra gives the word null, so success entries read like
     * "DELETED null".
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Progress value of the download notification at each downloader progress broadcast; it stays
     * empty unless watchProgress has been called.
     */
    private final List<Integer> progress = new ArrayList<Integer>();

    @Before
    public void start() throws Exception {
        // Kept so tests can delay, break or replace individual paths on the host.
        this.host = AppHost.startHost();
        AppHost.installDevice();
        this.app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED",
            "LOADED" }) {
            filter.addAction("com.peldano.twice.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // lastIndexOf('.') + 1 keeps only the suffix, so an action ending in
                // broadcast.SAVED with no error extra is recorded as "SAVED null".
                AudioCacheTest.this.heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra("com.peldano.twice.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void close() {
        // Runs after every test, passing or failing.
        AppHost.stopHost();
    }

    private void open() {
        // setup takes the activity through create, start and resume before the list is looked up.
        this.controller = Robolectric.buildActivity(Audio359336.class).setup();
        this.screen = this.controller.get();
        this.list = this.screen.findViewById(R.id.recycler);
        // Waits up to 10000 for the adapter to show all three tones and for the cache service
        // instance to exist; cache() returns null until HostContextShadow holds a running
        // AudioCacheService.
        AppHost.settle(() -> this.list.getAdapter() != null
            && this.list.getAdapter().getItemCount() == 3 && cache() != null, 10000);
    }

    /**
     * Records the progress that the cache service's notification shows after each progress
     * report of the downloader; registered after the service, so its receiver runs first.
     */
    private void watchProgress() {
        final IntentFilter filter = new IntentFilter("com.peldano.twice.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The notification is read by its id from the Robolectric shadow of the
                // notification manager, so it must already reflect this progress report when this
                // receiver runs.
                final Notification shown = shadowOf(context.getSystemService(
                    NotificationManager.class)).getNotification(R.id.audio_download_notification);
                // Test one compares the last recorded value with the downloaded file's length in
                // bytes.
                AudioCacheTest.this.progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
    }

    private static AudioCacheService cache() {
        return HostContextShadow.service(AudioCacheService.class);
    }

    /**
     * Requires the cache service to be running, because cache() is dereferenced.
     */
    private static CacheItem item(final String url) {
        return cache().getCacheItem(url);
    }

    private void choose(final int row, final int group) {
        // Builds the context menu for the given row, picks the entry of the given group and hands
        // it to the screen as a long press and selection would, then settles briefly.
        this.screen.onContextItemSelected(AppHost.entry(AppHost.contextMenu(this.list, row), group));
        AppHost.settle(50);
    }

    private boolean until(final java.util.function.BooleanSupplier condition) {
        // Callers assert on the returned value, treating true as the condition having held within
        // 5000.
        return AppHost.settle(condition, 5000);
    }

    private String read(final String name) {
        try {
            return new String(Files.readAllBytes(this.app.getFileStreamPath(name).toPath()),
                StandardCharsets.UTF_8).replace("\\/", "/");
        } catch (final java.io.IOException e) {
            // A missing file reads as empty text, so polling it with until keeps waiting instead
            // of failing on an exception.
            return "";
        }
    }

    @Test
    public void aDownloadFromTheRowMenuIsSavedInTheCache() throws Exception {
        open();
        watchProgress();
        // A delay of 300 on the single track keeps the download running long enough to check its
        // state, the foreground notification and the menu before it finishes.
        this.host.setDelay("/audio/single.mp3", 300);
        choose(2, 12);
        // Either state is accepted, because whether the download has begun by this point depends
        // on timing.
        assertTrue(item(SINGLE).state == CacheItem.State.QUEUED
            || item(SINGLE).state == CacheItem.State.DOWNLOADING);
        assertEquals("Downloading", shadowOf(cache()).getLastForegroundNotification().extras
            .getString(Notification.EXTRA_TITLE));
        assertNotNull("cancel is offered meanwhile", AppHost.entry(AppHost.contextMenu(this.list, 2), 13));
        assertTrue(until(() -> this.heard.contains("SAVED null")));
        assertEquals(CacheItem.State.DOWNLOADED, item(SINGLE).state);
        assertTrue(item(SINGLE).saved);
        final File copy = new File(cache().getCachePath(SINGLE));
        // Copies are written to the audio_cache directory under the app's files directory.
        assertEquals(new File(this.app.getFilesDir(), "audio_cache"), copy.getParentFile());
        // The copy must be exactly as long as the stub file the host serves from disk.
        assertEquals(new File("stubs/host/files/audio/single.mp3").length(), copy.length());
        // The last progress the notification showed equals the file length, so progress counts
        // bytes and reaches the total.
        assertEquals((int)copy.length(), (int)this.progress.get(this.progress.size() - 1));
        assertTrue(read("audio_cache.dat").contains(SINGLE));
        // Once saved, row 2's menu offers group 19 and no longer offers group 12.
        assertNotNull(AppHost.entry(AppHost.contextMenu(this.list, 2), 19));
        assertNull(AppHost.entry(AppHost.contextMenu(this.list, 2), 12));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // requests that start no download leave the foreground again
        for (final String url : new String[] { null, SINGLE }) {
            // The two cases are a null URL and the already saved SINGLE; the url is the assertion
            // message, so a failure names which case broke.
            this.app.startService(new Intent("com.peldano.twice.AudioCache.action.DOWNLOAD", null,
                this.app, AudioCacheService.class).putExtra("com.peldano.twice.extra.FROM_URI", url));
            AppHost.settle(100);
            assertTrue(url, shadowOf(cache()).isForegroundStopped());
        }

        // deleting it
        choose(2, 19);
        assertTrue(until(() -> this.heard.contains("DELETED null")));
        // Deleting removes the file and clears saved, while the item stays tracked, since
        // item(SINGLE) is still not null.
        assertFalse(copy.exists());
        assertFalse(item(SINGLE).saved);
    }

    @Test
    public void playCachedPlaysTheDownloadedFile() {
        open();
        choose(1, 11);
        // Preparing or playing either shows that the request reached AudioService.
        assertTrue(until(() -> HostContextShadow.service(AudioService.class).isPreparing()
            || HostContextShadow.service(AudioService.class).isPlaying()));
        AppHost.play(200);
        final AudioService player = HostContextShadow.service(AudioService.class);
        // Row 1 is EVENING, and isStreaming being false shows its cached copy is played.
        assertEquals(EVENING, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        assertFalse("it plays the local copy", player.isStreaming());
    }

    @Test
    public void aCancelledDownloadLeavesNoCopy() {
        open();
        // A delay of 1000 keeps the download in DOWNLOADING long enough for group 13 to be chosen.
        this.host.setDelay("/audio/single.mp3", 1000);
        choose(2, 12);
        assertTrue(until(() -> item(SINGLE).state == CacheItem.State.DOWNLOADING));
        choose(2, 13);
        assertTrue(until(() -> item(SINGLE).state == CacheItem.State.CANCELLED));
        assertFalse(item(SINGLE).saved);
        assertFalse(new File(cache().getCachePath(SINGLE)).exists());
        // The directory must exist and be empty, so no partial file is left; File.list returns
        // null when the directory is missing, which would fail here.
        assertEquals(0, new File(this.app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void aServerErrorOrAWebPageIsAnError() {
        open();
        // The host answers status 500 for the single track.
        this.host.setBroken("/audio/single.mp3", 500);
        choose(2, 12);
        assertTrue(until(() -> item(SINGLE).state == CacheItem.State.ERROR));
        // The whole heard list is the failure message, so a failure shows every broadcast
        // received.
        assertTrue(this.heard.toString(), this.heard.stream().anyMatch(
            heard -> heard.startsWith("ERROR Unable to download " + SINGLE)));
        // An HTML page served in place of the MORNING mp3 must also end in ERROR, with nothing
        // saved.
        this.host.setHtmlInstead("/audio/morning.mp3");
        choose(0, 12);
        assertTrue(until(() -> item(MORNING).state == CacheItem.State.ERROR));
        assertFalse(item(MORNING).saved);
    }

    @Test
    public void restartingATrackThatIsNotPlayingForgetsItsPosition() {
        open();
        // Group 14 starts EVENING, group 17 stops it, progress is then set to 1500 by hand, and
        // group 18 on the stopped track must reset the stored position to 0.
        choose(1, 14);
        AppHost.play(500);
        choose(1, 17);
        cache().setProgress(EVENING, 1500);
        choose(1, 18);
        assertEquals(0, item(EVENING).progress);
    }

    @Test
    public void theCacheFilesMergeSaveAndLoad() throws Exception {
        // Seeds a file named Audio359336_cache.dat in which MORNING is DOWNLOADED with progress
        // 700; loading must merge it into the service's cache.
        try (FileOutputStream out = this.app.openFileOutput("Audio359336_cache.dat", 0)) {
            out.write(("{\"items\":[{\"key\":\"" + MORNING + "\",\"filePath\":\"old.mp3\","
                + "\"state\":\"DOWNLOADED\",\"saved\":false,\"progress\":700}]}").getBytes("UTF-8"));
        }
        open();
        assertTrue(until(() -> this.heard.contains("LOADED null")));
        assertEquals(700, item(MORNING).progress);
        assertFalse("merged, then deleted", this.app.getFileStreamPath("Audio359336_cache.dat").exists());
        // A true preference under notfound_Audio359336_cache.dat is expected as well.
        assertTrue(this.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_Audio359336_cache.dat", false));

        // saving only if changed, and loading, by the service's intents
        this.app.startService(new Intent("com.peldano.twice.AudioCache.action.SAVE_CACHE", null,
            this.app, AudioCacheService.class));
        assertTrue(until(() -> this.heard.contains("SAVED null")));
        // Cleared so the next check sees only broadcasts from the intents that follow.
        this.heard.clear();
        // Starts are delivered in order on the main thread, so LOADED from the following
        // LOAD_CACHE marks the point by which an unneeded SAVED would already have appeared.
        this.app.startService(new Intent("com.peldano.twice.AudioCache.action.SAVE_CACHE", null,
            this.app, AudioCacheService.class).putExtra("com.peldano.twice.extra.ONLY_IF_CHANGED", true));
        this.app.startService(new Intent("com.peldano.twice.AudioCache.action.LOAD_CACHE", null,
            this.app, AudioCacheService.class));
        assertTrue(until(() -> this.heard.contains("LOADED null")));
        assertFalse("nothing changed, nothing saved", this.heard.contains("SAVED null"));

        // a download and a delete asked for by intent
        this.app.startService(new Intent("com.peldano.twice.AudioCache.action.DOWNLOAD", null,
            this.app, AudioCacheService.class).putExtra("com.peldano.twice.extra.FROM_URI", EVENING));
        // EVENING is downloaded and saved by intent alone, with no menu involved.
        assertTrue(until(() -> item(EVENING).saved));
        this.app.startService(new Intent("com.peldano.twice.AudioCache.action.DELETE", null,
            this.app, AudioCacheService.class).putExtra("com.peldano.twice.extra.FROM_URI", EVENING));
        assertTrue(until(() -> this.heard.contains("DELETED null")));

        // a download made for another cache file goes into that file
        this.app.startService(new Intent(this.app, FileDownloader.class)
            .putExtra("com.peldano.twice.extra.FROM_URI", SINGLE)
            .putExtra("com.peldano.twice.extra.TO_PATH", new File(this.app.getFilesDir(), "s.mp3").getPath())
            .putExtra("com.peldano.twice.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
            .putExtra("com.peldano.twice.extra.TIMESTAMP", System.currentTimeMillis()));
        // FileDownloader, given AUDIO_CACHE_FILENAME, records SINGLE in other_cache.dat, and the
        // running cache service does not start tracking it.
        assertTrue(until(() -> read("other_cache.dat").contains(SINGLE)));
        assertFalse(cache().isTracked(SINGLE));
    }

    @Test
    public void theSyncTaskSetsTheRowsRight() throws Exception {
        // Seeds audio_cache.dat with rows the sync must correct: MORNING saved with a gone.mp3
        // path, EVENING queued and unsaved, and SINGLE in state PLAYING.
        try (FileOutputStream out = this.app.openFileOutput("audio_cache.dat", 0)) {
            out.write(("{\"items\":["
                + "{\"key\":\"" + MORNING + "\",\"filePath\":\"gone.mp3\",\"state\":\"READY\",\"saved\":true},"
                + "{\"key\":\"" + EVENING + "\",\"filePath\":\"\",\"state\":\"QUEUED\",\"saved\":false},"
                + "{\"key\":\"" + SINGLE + "\",\"filePath\":\"\",\"state\":\"PLAYING\",\"saved\":false}"
                + "]}").getBytes("UTF-8"));
        }
        open();
        // Waits until the seeded file has been loaded into the service.
        assertTrue(until(() -> cache().isTracked(MORNING)));
        // the list is refreshed, and the rows are synced with the cache
        this.screen.onOptionsItemSelected(AppHost.optionsMenu(this.screen).findItem(R.id.refresh));
        // After the refresh, EVENING ends up saved, MORNING loses saved, and SINGLE's PLAYING
        // becomes STOPPED.
        assertTrue(until(() -> item(EVENING).saved));
        assertFalse(item(MORNING).saved);
        assertEquals(CacheItem.State.STOPPED, item(SINGLE).state);
    }
}
