/*
 * Downloads one url per queued intent into a .part file beside the target, then renames it into
 * place once the body is complete. Each stage goes out as a local broadcast that carries all of
 * the request's extras. Cancels are handled in onStartCommand, which runs at once rather than
 * waiting in the worker queue, and record a cancel time per url in a shared map. The worker
 * compares that time with the request's timestamp before it starts and between reads. An existing
 * target counts as downloaded unless OVERWRITE is set, and an I/O failure deletes the partial file
 * and sends an error broadcast.
 */
package com.peldano.twice;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR to AudioCacheService. A CANCEL for a url stops its download,
 * running or queued, if that download was asked for before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.peldano.twice.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.peldano.twice.FileDownloader.broadcast.";
    private static final String EXTRA = "com.peldano.twice.extra.";
    /**
     * Progress goes out about once every 64 KiB, so a 1 MiB body with full 8 KiB reads gives 16
     * reports in the loop plus the final one.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Time of the latest cancel of each url.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancels are recorded here because onHandleIntent takes intents one after another and
        // would see a cancel only after the running download had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped with the current time, so it stops every
            // request for that url made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel stops requests stamped no later than itself. A cancel at 2000 stops requests
        // stamped 1500 or 2000 but not one stamped 2500, so a new request after a cancel still
        // downloads. A request without TIMESTAMP counts as 0.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L));
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        // The cancel intent also reaches this queue through super.onStartCommand, but its work was
        // already done there.
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target file counts as finished unless the request sets OVERWRITE.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // Writing to a separate .part file means the target appears only through the rename, after
        // the whole body has arrived.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", request);
            final String from = request.getStringExtra(EXTRA + "FROM_URI");
            connection = (HttpURLConnection)new URL(from).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            final String type = String.valueOf(connection.getContentType());
            final ArrayList<String> refused =
                request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // matches a refused "text/html". A missing type becomes the string "null".
            if ((refused != null) && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checking before the write stops a cancelled download within one 8 KiB read.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop because both the break above and a cancel that arrives
            // after the last read end up here, and in either case the partial file is dropped.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // A final report with the full byte count, since the in-loop reports skip any last
            // step shorter than 64 KiB.
            broadcastProgress(request, done, total);
            if (!part.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast("DOWNLOADED", request);
        } catch (final IOException e) {
            // HTTP errors, refused types, a failed rename and network errors all arrive here as
            // IOException, and each one removes the .part file.
            part.delete();
            final Intent error = newBroadcast("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download,
                request.getStringExtra(EXTRA + "FROM_URI"), e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent newBroadcast(final String name, final Intent request) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the broadcast to its url, target path
        // and timestamp.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(final String name, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        final Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
