package com.peldano.twice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubhost.StubHost;

/**
 * What the tests and the start put around the app under Robolectric: the stand-in media host,
 * reached through the JVM's proxy settings, and the media info that a device would decode from
 * each source.
 */
final class AppHost {

    static final int TRACK_MILLIS = 3000;
    static final int STREAM_MILLIS = 3600000;
    static final int PREPARE_MILLIS = 100;

    private static StubHost host;

    private AppHost() {
    }

    static StubHost startHost() throws IOException {
        host = StubHost.start(0, new File("stubs/host/files"));
        host.useAsProxy();
        return host;
    }

    /**
     * Stops the host and ends the app's process: its services end, and what it kept in static
     * fields goes.
     */
    static void stopHost() {
        if (host != null) {
            host.stop();
            host = null;
        }
        StubHost.clearProxy();
        HostContextShadow.reset();
        // what the services start as they end, such as a last save, runs now and ends too
        settle(300);
        HostContextShadow.reset();
        Audio359306_PlaylistManager.setCurrentPlaylist(null);
        Audio359336_PlaylistManager.setCurrentPlaylist(null);
        for (final String file : new String[] { "audio_cache.dat", "Audio359306_cache.dat",
            "Audio359336_cache.dat" }) {
            AudioCacheService.registerCacheMap(file, null);
        }
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sources are named by their url or, for a file descriptor, by the file's path; every track
     * plays for three seconds and a live stream for an hour.
     */
    static void installDevice() {
        DataSource.setFileDescriptorTransform(AppHost::pathOf);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
            nameOf(source).endsWith("/live") ? STREAM_MILLIS : TRACK_MILLIS, PREPARE_MILLIS));
    }

    /**
     * The data source name of a bundled file, as the app opens it.
     */
    static String assetSource(final android.content.Context context, final String name)
        throws IOException {
        try (android.content.res.AssetFileDescriptor afd = context.getAssets().openFd(name)) {
            return pathOf(afd.getFileDescriptor(), afd.getStartOffset());
        }
    }

    /**
     * The path of an open file and the offset read from, as the data source name of a file
     * descriptor.
     */
    static String pathOf(final FileDescriptor descriptor, final long offset) {
        try {
            final Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor)))
                + "@" + offset;
        } catch (final ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String nameOf(final DataSource source) {
        try {
            final Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            return (String)name.get(source);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, letting background work go on, until the condition holds or the time
     * is up; returns whether it holds.
     */
    static boolean settle(final java.util.function.BooleanSupplier condition, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Lets playback time pass on the main looper, in steps.
     */
    static void play(final long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /**
     * Lets the main looper and background work run for a while.
     */
    static void settle(final long millis) {
        settle(() -> false, millis);
    }

    /**
     * Lays the list out again and returns the adapter position of the highlighted row, or -1.
     */
    static int currentRow(final RecyclerView list) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    static View row(final RecyclerView list, final int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(final RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * The context menu that a long press on the row builds.
     */
    static ContextMenu contextMenu(final RecyclerView list, final int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        row(list, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The entry of the menu in the given group, or null.
     */
    static MenuItem entry(final Menu menu, final int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The options menu as the toolbar holds it, prepared again.
     */
    static Menu optionsMenu(final Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        final Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }
}
