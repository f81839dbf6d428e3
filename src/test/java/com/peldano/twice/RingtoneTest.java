/*
 * Opens a screen, picks context-menu entries on rows, and checks what the sound-setting flow does.
 * It looks at the RINGTONE_SET or ERROR broadcasts, the default sound URIs, the toasts and the
 * permission requests. Two helpers control the grants the flow checks: writing system settings
 * through app ops, and the external storage permission. The flow shows a confirm dialog, opens the
 * write-settings page for a result when needed, then asks for storage, then starts
 * SetRingtoneService. Judging by the toasts in theChecksBeforeTheServiceEachShowTheirToast, menu
 * group 1 sets the ringtone, 2 the notification sound and 3 the alarm.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Activity screen;
    private RecyclerView list;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        AppHost.startHost();
        // Storage counts as mounted unless a test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter("com.peldano.twice.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.peldano.twice.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // The first 37 characters are "com.peldano.twice.SetRingtoneService.", so each
                    // entry is RINGTONE_SET or ERROR.
                    RingtoneTest.this.heard.add(intent.getAction().substring(37));
                }
            }, filter);
    }

    @After
    public void close() {
        AppHost.stopHost();
    }

    private static void writeSettings(final boolean allowed) {
        final Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED stands for a refused write-settings grant, MODE_ALLOWED for a granted one.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void storage(final boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void open(final Class<? extends Activity> screenClass) {
        this.screen = Robolectric.setupActivity(screenClass);
        this.list = this.screen.findViewById(R.id.recycler);
        // Rows fill in after the screen starts, so this waits up to 10 s for at least one.
        AppHost.settle(() -> this.list.getAdapter() != null
            && this.list.getAdapter().getItemCount() > 0, 10000);
    }

    /** Presses the positive button of the dialog shown. */
    private static void agree() {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
        // Gives the work triggered by the click 100 ms to run.
        AppHost.settle(100);
    }

    private void choose(final int row, final int group) {
        this.screen.onContextItemSelected(AppHost.entry(AppHost.contextMenu(this.list, row), group));
    }

    private void hear(final String what, final int count) {
        // Needs an exact count, because each successful set adds one more RINGTONE_SET; the
        // message lists the whole record.
        assertTrue(this.heard.toString(), AppHost.settle(
            () -> this.heard.stream().filter(what::equals).count() == count, 5000));
    }

    private String soundOf(final int type) {
        // String.valueOf turns a missing default into the text "null", which the assertions
        // compare against.
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(this.screen, type));
    }

    @Test
    public void bundledTracksBecomeTheDefaultSounds() {
        writeSettings(true);
        storage(true);
        open(Audio359306.class);
        // Three rows go to three different types, so the count of RINGTONE_SET grows 1, 2, 3.
        choose(0, 1);
        hear("RINGTONE_SET", 1);
        choose(1, 2);
        hear("RINGTONE_SET", 2);
        choose(2, 3);
        hear("RINGTONE_SET", 3);
        final String ringtone = soundOf(RingtoneManager.TYPE_RINGTONE);
        // The ringtone must point into the shared external audio store, and the three defaults
        // must differ from one another.
        assertTrue(ringtone, ringtone.startsWith("content://media/external/audio/media/"));
        assertTrue(!ringtone.equals(soundOf(RingtoneManager.TYPE_NOTIFICATION)));
        assertTrue(!soundOf(RingtoneManager.TYPE_ALARM).equals(soundOf(RingtoneManager.TYPE_NOTIFICATION)));
        assertTrue(!"null".equals(soundOf(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void aRemoteFileBecomesTheNotificationSound() {
        writeSettings(true);
        storage(true);
        open(Audio359336.class);
        // Row 2 of this screen is a remote file, which is set as the notification sound.
        choose(2, 2);
        hear("RINGTONE_SET", 1);
        assertTrue(!"null".equals(soundOf(RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void theWriteSettingsPageComesFirstAndARefusalDropsTheRequest() {
        // Both grants are refused, so both steps of the flow are reached.
        writeSettings(false);
        storage(false);
        open(Audio359306.class);
        choose(0, 2);
        agree();
        final Intent page = shadowOf(this.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // A cancelled write-settings page ends the request before the storage permission is ever
        // asked for.
        shadowOf(this.screen).receiveResult(page, Activity.RESULT_CANCELED, null);
        AppHost.settle(200);
        assertNull("refused: nothing more is asked", shadowOf(this.screen).getLastRequestedPermission());

        choose(0, 2);
        agree();
        // Grants write settings before returning RESULT_OK, so the flow's re-check passes and it
        // goes on to storage.
        writeSettings(true);
        shadowOf(this.screen).receiveResult(
            shadowOf(this.screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // granted there: on to the storage permission
        assertNotNull(shadowOf(this.screen).getLastRequestedPermission());
        storage(true);
        // Request code 2 matches the notification group chosen above, as code 3 does for the alarm
        // in the next test.
        this.screen.onRequestPermissionsResult(2,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        hear("RINGTONE_SET", 1);
    }

    @Test
    public void theStoragePermissionIsAskedForAndADenialSetsNothing() {
        writeSettings(true);
        storage(false);
        // Makes the second attempt show a rationale dialog instead of asking again straight away.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open(Audio359306.class);
        choose(2, 3);
        agree();
        assertEquals(3, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(3,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_DENIED });
        AppHost.settle(300);
        // A denied permission leaves SetRingtoneService unstarted.
        assertNull(HostContextShadow.service(SetRingtoneService.class));

        choose(2, 3);
        final Dialog rationale = ShadowDialog.getLatestDialog();
        // Cancelling the rationale also drops the request, and the alarm default stays unset.
        rationale.cancel();
        AppHost.settle(300);
        assertNull(HostContextShadow.service(SetRingtoneService.class));
        assertEquals("null", soundOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theChecksBeforeTheServiceEachShowTheirToast() {
        writeSettings(true);
        storage(true);
        open(Audio359306.class);
        // Row 3 is a live stream, rejected with a toast before any permission step.
        choose(3, 2);
        assertEquals("A live stream cannot be set as notification sound",
            ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = AppHost.entry(AppHost.contextMenu(this.list, 0), 1);
        // A device without a phone refuses the ringtone entry of row 0, which was taken from the
        // menu before the change.
        shadowOf(this.screen.getSystemService(TelephonyManager.class))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, 3);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // Waits so that a late service start would still be seen.
        AppHost.settle(300);
        assertNull(HostContextShadow.service(SetRingtoneService.class));
    }

    @Test
    public void audioThatCannotBeReadIsAnErrorAndChangesNothing() {
        final Context app = RuntimeEnvironment.getApplication();
        // Starts the service directly with an asset name the folder does not hold, expecting ERROR
        // and an unchanged ringtone.
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra("com.peldano.twice.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("gone.mp3", "Gone", "", AudioItem.Source.ASSET))
            .putExtra("com.peldano.twice.SetRingtoneService.AUDIO_FOLDER", "Audio359306")
            .putExtra("com.peldano.twice.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE));
        hear("ERROR", 1);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
