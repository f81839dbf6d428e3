/*
 * Exercises the bundled tones screen without letting any track play to its end. Before each test
 * the host and the media info provider are set up, an Audio359306 is built through setup() and 200
 * ms of settling follow. After each test AppHost.stopHost clears the static playlists, cache maps
 * and broadcast manager. Clicks settle 100 ms so that toasts and mode changes have landed before
 * anything is checked. Rows and menus are read through AppHost, which lays the list out again or
 * prepares the options menu again before it looks.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the bundled tones screen that need no playback: opening, modes, moving through
 * the list, sharing and the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359306Test {

    private ActivityController<Audio359306> controller;
    private Audio359306 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        AppHost.startHost();
        AppHost.installDevice();
        // The controller is kept so that a test can recreate the activity; setup() runs it up to
        // resume.
        this.controller = Robolectric.buildActivity(Audio359306.class).setup();
        this.screen = this.controller.get();
        this.list = this.screen.findViewById(R.id.recycler);
        // Lets work the screen posts during setup, such as filling the list, run before the first
        // assertion.
        AppHost.settle(200);
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    private String text(final int id) {
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the listener at once, and the settle lets whatever it posts, toasts
     * included, run before the caller checks.
     */
    private void click(final int id) {
        this.screen.findViewById(id).performClick();
        AppHost.settle(100);
    }

    @Test
    public void opensWithItsTitleTracksAndStoppedControls() {
        assertEquals("Tones", ((Toolbar)this.screen.findViewById(R.id.toolbar)).getTitle());
        final String[] titles =
            this.screen.getResources().getStringArray(R.array.Audio359306_track_titles);
        // The row count must equal the length of the string array, and row i must show title i.
        assertEquals(titles.length, this.list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView)AppHost.row(this.list, i)
                .findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, this.screen.findViewById(R.id.pause).getVisibility());
        // A stopped screen shows play and hides pause; TimeFormatter.format(0) gives 0 seconds, no
        // hours, so "%d:%02d" yields "0:00".
        assertEquals("0:00", text(R.id.time_current));
        // the toolbar's colours reach the controls through onToolbarSwatchReady
        assertEquals(this.screen.getResources().getColor(R.color.primary),
            ((ColorDrawable)this.screen.findViewById(R.id.music_controls).getBackground())
                .getColor());
        // 0xFFFFFFFF is opaque white, the title colour expected over the primary-coloured controls
        // bar.
        assertEquals(0xFFFFFFFF, ((TextView)this.screen.findViewById(R.id.track_title))
            .getCurrentTextColor());
    }

    @Test
    public void indicatorsCycleTheModesAndTheMenuShowsThem() {
        final ImageButton shuffle = this.screen.findViewById(R.id.indicator_shuffle);
        // This test compares filters with assertEquals, which counts on PorterDuffColorFilter
        // treating two filters of the same colour and mode as equal.
        final ColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // optionsMenu prepares the menu again, so the checked item shows the mode the click just
        // set.
        assertTrue(AppHost.optionsMenu(this.screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(active, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.optionsMenu(this.screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertNotEquals(active, shuffle.getColorFilter());

        // The three arrays line up by index: each click moves repeat off → single → all → off, so
        // the second click toasts "Repeating all tracks", checks repeat_mode_all and shows the
        // plain repeat icon.
        final String[] toasts = { "Repeating the current track", "Repeating all tracks",
            "Repeat is off" };
        final int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all,
            R.id.repeat_mode_off };
        // All and off share one icon, so off is told apart only by its toast and checked item.
        final int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
            R.drawable.ic_repeat_black_24dp };
        final ImageView repeat = this.screen.findViewById(R.id.indicator_repeat);
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.optionsMenu(this.screen).findItem(checked[i]).isChecked());
            // getCreatedFromResId tells which drawable resource the indicator was last given.
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // the menu sets the same modes, and a new screen starts with them
        final Menu menu = AppHost.optionsMenu(this.screen);
        // After the loop shuffle and repeat are both off; selecting the menu items sets shuffle on
        // and repeat all directly.
        this.screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        this.screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // The second screen is built in the same test and starts with both modes checked, so they
        // are kept beyond the first activity instance.
        final Audio359306 next = Robolectric.setupActivity(Audio359306.class);
        assertTrue(AppHost.optionsMenu(next).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(AppHost.optionsMenu(next).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void previousAndNextMoveTheHighlightByTheRepeatMode() {
        // The highlight starts on row 0, and with repeat off prev leaves it there.
        assertEquals(0, AppHost.currentRow(this.list));
        click(R.id.prev);
        assertEquals(0, AppHost.currentRow(this.list));
        // The list has four rows, so three clicks on next reach the last one, row 3.
        for (int i = 1; i <= 3; i++) {
            click(R.id.next);
            assertEquals(i, AppHost.currentRow(this.list));
        }
        click(R.id.next);
        assertEquals("repeat off stays on the last track", 3, AppHost.currentRow(this.list));
        // With repeat all, next wraps from 3 to 0 and prev wraps from 0 back to 3.
        this.screen.onOptionsItemSelected(
            AppHost.optionsMenu(this.screen).findItem(R.id.repeat_mode_all));
        click(R.id.next);
        assertEquals(0, AppHost.currentRow(this.list));
        click(R.id.prev);
        assertEquals(3, AppHost.currentRow(this.list));
    }

    @Test
    public void sharesTheCurrentTrackAndARow() {
        // The share item sends a text/plain ACTION_SEND whose text is "Listening to " plus the
        // title of the highlighted row, here row 0.
        this.screen.onOptionsItemSelected(AppHost.optionsMenu(this.screen).findItem(R.id.share));
        Intent shared = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Bell", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Entries are found by group id; group 4 shares row 3, whose text carries that row's title
        // and its stream address.
        final ContextMenu menu = AppHost.contextMenu(this.list, 3);
        this.screen.onContextItemSelected(AppHost.entry(menu, 4));
        shared = shadowOf(this.screen).getNextStartedActivity();
        assertEquals("Listening to Twice Live http://stream.peldano.com:8000/live",
            shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowMenuOffersWhatAppliesToTheRow() {
        // The groups present on row 1 are 6, 1, 2, 3, 4 and 14; group 1 appears only while the
        // device reports a phone.
        final ContextMenu menu = AppHost.contextMenu(this.list, 1);
        assertNotNull(AppHost.entry(menu, 6));
        assertNotNull("the test device has a phone", AppHost.entry(menu, 1));
        assertNotNull(AppHost.entry(menu, 2));
        assertNotNull(AppHost.entry(menu, 3));
        assertNotNull(AppHost.entry(menu, 4));
        assertNotNull(AppHost.entry(menu, 14));
        // a bundled track has no download entries, and nothing plays
        assertNull(AppHost.entry(menu, 12));
        assertNull(AppHost.entry(menu, 16));

        // The menu is built afresh after the phone type changes, and group 1 is then gone, so the
        // phone check runs each time the menu is built.
        shadowOf(this.screen.getSystemService(android.telephony.TelephonyManager.class))
            .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.entry(AppHost.contextMenu(this.list, 1), 1));
    }

    @Test
    public void goToCurrentTrackSaysSo() {
        // With nothing playing, going to the current track shows a toast and nothing else.
        this.screen.onOptionsItemSelected(
            AppHost.optionsMenu(this.screen).findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingKeepsTheStatusTextAndHasNoRefreshItem() {
        // Clicking row 2 selects that track; 300 ms covers the 100 ms prepare time that
        // installDevice gives every source.
        AppHost.row(this.list, 2).performClick();
        AppHost.settle(300);
        assertEquals("Hum", text(R.id.track_title));
        // recreate() destroys the activity and builds a new one, so the screen must be read from
        // the controller again.
        this.controller.recreate();
        this.screen = this.controller.get();
        assertEquals("Hum", text(R.id.track_title));
        // Only the online screen has a refresh item; this screen's menu has none.
        assertNull(AppHost.optionsMenu(this.screen).findItem(R.id.refresh));
        // After recreating, at least one of play and pause is still visible.
        assertFalse(this.screen.findViewById(R.id.pause).getVisibility() == View.GONE
            && this.screen.findViewById(R.id.play).getVisibility() == View.GONE);
    }
}
