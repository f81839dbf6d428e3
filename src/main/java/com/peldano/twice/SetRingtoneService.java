/*
 * Handles each intent on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the extras, opens the audio, writes it into the media store and sets the new uri
 * as the default sound of that type. Success broadcasts RINGTONE_SET with the type. An IOException
 * at any step broadcasts ERROR with the message instead and leaves the default unchanged.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track's audio to shared storage, adds it to the media store as a ringtone,
 * notification or alarm sound, makes it the default sound of that type, and tells the screens
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.peldano.twice.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result;
        try {
            final Uri uri = store(item, open(item, folder), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (final IOException e) {
            e.printStackTrace();
            final Intent error = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text null, so the extra is always
            // present.
            error.putExtra("com.peldano.twice.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled track comes from its folder in the assets, a remote one from its saved copy or
     * its url.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        // Asset paths sit under the folder when one is given, so folder sounds and url bell.mp3
        // open sounds/bell.mp3; a null or empty folder uses the url alone.
        if (item.isAsset()) {
            return getAssets().open(
                (folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        // A saved local copy is used before downloading the track again.
        final File copy = AudioCacheMap.savedCopy(item.url);
        if (copy != null) {
            return new FileInputStream(copy);
        }
        final HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
        // Any status other than 200 fails the job, with the code and url in the message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " " + item.url);
        }
        return connection.getInputStream();
    }

    private Uri store(final AudioItem item, final InputStream in, final int type)
        throws IOException {
        // Alarm and notification go to their standard public folders; every other type goes to
        // Ringtones.
        final String folder = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        // The name is the text after the last slash, so feeds/ep12.mp3 gives ep12.mp3; with no
        // slash, lastIndexOf returns -1 and the whole url is used.
        final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three RingtoneManager types exactly one of these flags is true, and IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        OutputStream out;
        final Uri uri;
        try {
            // From Android Q the row is inserted first and the media store supplies the output
            // stream; earlier versions write the file directly and store its absolute path in
            // DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri != null ? getContentResolver().openOutputStream(uri) : null);
            }
            else {
                final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Both the insert and the stream opening can yield null, and either case becomes an
            // IOException so ERROR is reported.
            if ((uri == null) || (out == null)) {
                throw new IOException("The media store refused " + name);
            }
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
        } finally {
            // The source stream is closed whether the copy succeeds or fails.
            in.close();
        }
        return uri;
    }
}
