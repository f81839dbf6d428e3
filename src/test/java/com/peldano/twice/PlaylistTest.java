/*
 * Tests Playlist on its own, without services: how advancing behaves under the repeat and shuffle
 * modes, and how building from track arrays works. When a track's type is "playlist", the builder
 * fetches that entry as an M3U file and expands it into tracks. Remote fetches go to a StubHost
 * that serves a temporary folder and is installed as the proxy, so media.peldano.com URLs resolve
 * to files the test writes. close stops the host and clears the proxy.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import stubhost.StubHost;

/**
 * The rules of the play order and of expanding remote playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The host's document root; the file lists/a.m3u written under it is served at /lists/a.m3u.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubHost host;

    @After
    public void close() {
        // Only the expansion test starts a host; in the other tests it stays null.
        if (this.host != null) {
            this.host.stop();
        }
        StubHost.clearProxy();
    }

    /**
     * Makes count tracks named t0.mp3, t1.mp3 and so on, using the names as titles too, with empty
     * description and type arrays.
     */
    private static Playlist tracks(final int count) {
        final String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
        }
        final Playlist.Builder builder = new Playlist.Builder("screen#folder", "tracks");
        return builder.addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void oneTrackRepeatsOnlyWhenATrackEndsByItself() {
        final Playlist playlist = tracks(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a track that ends by itself plays again (index 0), while a manual skip
        // still moves on to 1.
        assertEquals(0, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.advance(Playlist.Advance.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, advancing gives -1 and the current index stays at 2.
        assertEquals("the end of the list", -1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling after setting index 5 starts the order at track 5, so seven automatic advances
        // return the other seven tracks.
        playlist.shuffle();
        final Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            played.add(playlist.advance(Playlist.Advance.AUTOMATIC));
        }
        assertEquals(8, played.size());
        // An eighth advance runs past the end of the shuffled order.
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        // Seven previous steps walk back through the order to its first entry.
        for (int i = 1; i < 8; i++) {
            playlist.previous();
        }
        assertEquals("back at the start of the order", 5, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in sequential mode, advancing from 3 gives 4, whatever the shuffled order was.
        playlist.setCurrentIndex(3);
        assertEquals("sequential again", 4, playlist.advance(Playlist.Advance.MANUAL));
    }

    @Test
    public void expandingReadsTitlesStreamsAndRelativeUrlsAndStopsOnFailureOrCancel()
        throws Exception {
        final File lists = this.folder.newFolder("lists");
        // Three entries: a titled relative file, a titled live stream with duration -1, and an
        // untitled absolute URL, with a blank line among them.
        Files.write(new File(lists, "a.m3u").toPath(), ("#EXTM3U\n#EXTINF:120,First\n"
            + "one.mp3\n\n#EXTINF:-1,Radio\nhttp://stream.peldano.com:8000/live\n"
            + "http://media.peldano.com/untitled.mp3\n").getBytes(StandardCharsets.UTF_8));
        this.host = StubHost.start(0, this.folder.getRoot());
        this.host.useAsProxy();
        final String list = "http://media.peldano.com/lists/a.m3u";
        final String[] files = { list, "x.mp3" };
        final String[] types = { "playlist", "asset" };

        // The list expands to three tracks and x.mp3 stays one, giving 4. Expanded tracks take
        // their #EXTINF titles in place of the empty given title, and they keep the given
        // description "D". A relative entry is resolved against the list's URL, and an untitled
        // entry takes its file name as its title.
        final Playlist playlist = new Playlist.Builder("id", "name")
            .addTracks(files, new String[] { "", "X" }, new String[] { "D", "" }, types).build();
        assertEquals(4, playlist.size());
        assertEquals("First", playlist.getItem(0).title);
        assertEquals("http://media.peldano.com/lists/one.mp3", playlist.getItem(0).url);
        assertEquals("D", playlist.getItem(0).description);
        assertTrue(playlist.getItem(1).source.isLive());
        assertEquals("untitled.mp3", playlist.getItem(2).title);
        assertTrue(playlist.getItem(3).isAsset());

        // A list the host does not hold makes build return null.
        final String[] missing = { "http://media.peldano.com/lists/none.m3u" };
        assertNull(new Playlist.Builder("id", "name")
            .addTracks(missing, missing, missing, new String[] { "playlist" }).build());

        final Playlist.Builder cancelled = new Playlist.Builder("id", "name");
        // A cancel made before addTracks stops any fetch, so the request count stays at the 1 left
        // by the first build.
        cancelled.cancel();
        cancelled.addTracks(files, files, files, types);
        assertEquals("nothing fetched after the cancel", 1, this.host.getRequestCount("/lists/a.m3u"));
    }
}
