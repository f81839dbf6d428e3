/*
 * Launches each launcher activity of this app, or only the one the activity property names, and
 * lets its list fill before it renders the window into a PNG under target. It then prints the
 * toolbar title, each attached row's title, description and marks, and the state of the controls.
 * The host and media info are prepared before any activity is built. The @After step tears them
 * down afterwards, clearing the playlists, cache maps and broadcast manager that AppHost.stopHost
 * resets.
 */
package com.peldano.twice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app under Robolectric as Android starts it: each launcher activity of the manifest,
 * or the one named by -Dactivity, created through its launch intent, with the stand-in media
 * host behind the proxy settings. Writes a picture of each screen to target/ and prints what it
 * shows. Run it with: mvn -q test -Dtest=AppStart [-Dactivity=Audio359336]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * JUnit runs this even when start throws, so a failed launch still stops the host and clears
     * the static state.
     */
    @After
    public void stopHost() {
        AppHost.stopHost();
    }

    @Test
    public void start() throws Exception {
        // The proxy and the media info provider are set first, so whatever an activity opens
        // during setup already goes through them.
        AppHost.startHost();
        AppHost.installDevice();
        // The empty default makes the filter below accept every launcher activity.
        final String named = System.getProperty("activity", "");
        // Setting the package limits the query to this app's own launcher activities.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> launchers =
            RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        for (final ResolveInfo launcher : launchers) {
            final String name = launcher.activityInfo.name;
            // A name matches in full or as the part after a dot: with -Dactivity=Audio359336, a
            // class x.y.Audio359336 matches through endsWith(".Audio359336"), while
            // x.y.MyAudio359336 does not.
            if (named.isEmpty() || name.equals(named) || name.endsWith("." + named)) {
                // The copy keeps the main action and launcher category and pins the component, and
                // FLAG_ACTIVITY_NEW_TASK is added so the start looks like a launcher start.
                show(new Intent(main).setClassName(launcher.activityInfo.packageName, name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    private static void show(final Intent launch) throws ClassNotFoundException, IOException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the list is looked up; the class comes from the intent's component name.
        final Activity screen = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
            .setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // a playlist that its manager loads or expands arrives a moment later
        AppHost.settle(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0),
            10000);
        // The first settle returns false after 10 s without failing, so a screen whose list stays
        // empty is still drawn; this half second lets posted work run first.
        AppHost.settle(500);
        final View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window,
        // toolbar included.
        final Bitmap picture =
            Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, for example target/Audio359306.png;
        // FileOutputStream does not create the target directory.
        final File file = new File("target", screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")");
        System.out.println("title: " + ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        // Only attached children are printed, so rows beyond the laid-out area are not listed;
        // "[current]" marks the selected row, "[playing]" a row whose state view is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + text(row, R.id.row_title) + " | "
                + text(row, R.id.row_description) + (row.isSelected() ? "  [current]" : "")
                + (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? "  [playing]" : ""));
        }
        // Both play and pause flags are joined with no separator, so a line reads like "controls:
        // play, 0:00 / 0:03, track: 'Bell'".
        System.out.println("controls: " + (shown(screen, R.id.play) ? "play" : "")
            + (shown(screen, R.id.pause) ? "pause" : "") + ", " + text(screen.getWindow()
                .getDecorView(), R.id.time_current) + " / " + text(decor, R.id.time_total)
            + ", track: '" + text(decor, R.id.track_title) + "'");
    }

    private static boolean shown(final Activity screen, final int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * String.valueOf turns null text into "null" instead of throwing; the id must name a TextView
     * or the cast fails.
     */
    private static String text(final View parent, final int id) {
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }
}
