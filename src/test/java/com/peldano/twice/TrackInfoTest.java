/*
 * Opens a screen, picks menu entry 6 on a row, waits for the progress dialog to be replaced by the
 * info dialog, then reads its text views. A hidden view reads as "(hidden)". A live stream's info
 * comes from its status page at /7.html on the stub host. Tags of bundled and remote files come
 * from Robolectric's metadata retriever shadow, keyed by asset path or URL. When a file cannot be
 * opened, the item's own title and description are shown. Setup starts the host and calls
 * installDevice before each test.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubhost.StubHost;

/**
 * The track info dialog that a row's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line dialog text is compared using the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private StubHost host;
    /**
     * Kept so the last test can recreate the activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        this.host = AppHost.startHost();
        AppHost.installDevice();
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    private void open(final Class<? extends Activity> screenClass) {
        // buildActivity plus setup is used in place of setupActivity so the controller stays
        // available.
        this.controller = Robolectric.buildActivity(screenClass).setup();
        this.screen = this.controller.get();
        this.list = this.screen.findViewById(R.id.recycler);
        AppHost.settle(() -> this.list.getAdapter() != null
            && this.list.getAdapter().getItemCount() > 0, 10000);
    }

    /** Asks for a row's info and waits for the info dialog. */
    private Dialog info(final int row) {
        // Group 6 is the info entry. The wait returns the latest dialog even on timeout, so a
        // failed lookup surfaces in the assertions.
        this.screen.onContextItemSelected(AppHost.entry(AppHost.contextMenu(this.list, row), 6));
        AppHost.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Hidden rows compare as "(hidden)" without their text being read.
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)");
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        open(Audio359306.class);
        // Holds a listener open with one byte read, so the status page reports one listener; it is
        // closed only after the dialog is shown.
        final InputStream listener = new URL("http://stream.peldano.com:8000/live").openStream();
        listener.read();
        final Dialog dialog = info(3);
        listener.close();
        // The title view holds two parts separated by an empty line.
        assertEquals("Twice Live" + NL + NL + "Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
            + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
    }

    @Test
    public void anUnreadableStatusPageIsRememberedAsBad() {
        // A status page answering 500 gives the item's own title and description with the status
        // row hidden. Opening info a second time does not ask again, so the request count stays at
        // 1.
        this.host.setBroken("/7.html", 500);
        open(Audio359306.class);
        Dialog dialog = info(3);
        assertEquals("Twice Live", text(dialog, R.id.title_text));
        assertEquals("Tones around the clock", text(dialog, R.id.description_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        dialog = info(3);
        assertEquals("Twice Live", text(dialog, R.id.title_text));
        assertEquals("asked once", 1, this.host.getRequestCount("/7.html"));
    }

    @Test
    public void aBundledTrackShowsItsTags() throws Exception {
        // The tags are registered under the same path the retriever is given for the bundled file.
        final String path = AppHost.assetSource(org.robolectric.RuntimeEnvironment.getApplication(),
            "Audio359306/playlist_827242_681005_359306/bell.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "Twice Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "Bundled Tones");
        open(Audio359306.class);
        final Dialog dialog = info(0);
        assertEquals("Bell", text(dialog, R.id.title_text));
        assertEquals("Twice Tones", text(dialog, R.id.artist_text));
        assertEquals("Bundled Tones", text(dialog, R.id.album_text));
        // No year tag is registered, so the year row is hidden.
        assertEquals("no year tag, no year row", "(hidden)", text(dialog, R.id.year_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        assertEquals("A bright bell tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsTheTagsReadFromItsUrl() {
        final String url = "http://media.peldano.com/audio/single.mp3";
        // A remote file's tags are keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE,
            "Single Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(Audio359336.class);
        final Dialog dialog = info(2);
        assertEquals("Single Tone", text(dialog, R.id.title_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("One clear tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aBundledFileThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        open(Audio359306.class);
        // the manager delivers a saved playlist that names a file the app does not hold
        try (FileOutputStream out = this.screen.openFileOutput("gone.json", 0)) {
            // The id is the screen class name, '#', then the folder; the one ASSET item, gone.mp3,
            // names a file the assets do not hold.
            out.write(("{\"id\":\"" + Audio359306.class.getName() + "#Audio359306/playlist_827242_681005_359306\","
                + "\"folder\":\"Audio359306/playlist_827242_681005_359306\",\"source\":\"AUTOMATIC\","
                + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"playerState\":\"Stopped\","
                + "\"currentIndex\":0,\"order\":[0],\"timestamp\":" + System.currentTimeMillis() + ","
                + "\"items\":[{\"url\":\"gone.mp3\",\"title\":\"Gone\",\"description\":\"Not here\","
                + "\"source\":\"ASSET\"}]}").getBytes("UTF-8"));
        }
        this.screen.startService(Audio359306_PlaylistManager.createLoadIntent(this.screen, "gone.json"));
        // Waits until the list shows only the loaded item, before asking for its info.
        AppHost.settle(() -> this.list.getAdapter().getItemCount() == 1, 5000);
        final Dialog dialog = info(0);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals("Not here", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitEndsTheLookupAndRecreatingKeepsTheDialog() {
        // A 500 ms delay keeps the progress dialog up when it is checked 50 ms after the request.
        this.host.setDelay("/7.html", 500);
        open(Audio359306.class);
        this.screen.onContextItemSelected(AppHost.entry(AppHost.contextMenu(this.list, 3), 6));
        AppHost.settle(50);
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        // Cancelling the wait ends the lookup; after 1000 ms, past the delay, the latest dialog is
        // still the closed progress one, so no info dialog ever appeared.
        wait.cancel();
        AppHost.settle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        this.host.setDelay("/7.html", 0);
        final String shown = text(info(3), R.id.shoutcast_text);
        // After recreation, the info dialog must be showing again with the same status text.
        this.controller.recreate();
        AppHost.settle(100);
        final Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(shown, text(again, R.id.shoutcast_text));
    }
}
