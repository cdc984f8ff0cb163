/*
 * Handles download requests one after another on the IntentService worker thread. The status and
 * content type are checked before any body is read; then the body is streamed to the target in 64
 * KiB chunks with a PROGRESS broadcast after each chunk. Any IOException, including those thrown
 * here for a bad status or type, becomes an ERROR broadcast, and the connection is disconnected in
 * every case.
 */
package com.dalvofen.music.muslime;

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
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH and answers with local broadcasts: DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, or ERROR (ERROR_MESSAGE). An HTTP error
 * status or a MIME type in UNACCEPTABLE_MIME_TYPES is an error and leaves no file behind. Every
 * answer carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dalvofen.music.muslime.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Every answer copies all the start intent's extras, TO_PATH and FROM_URI among them.
     */
    private Intent answer(final Intent intent, final String name) {
        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        return broadcastIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // TO_PATH is required: without it new File(null) throws NullPointerException.
        final File target = new File(intent.getStringExtra("com.dalvofen.music.muslime.extra.TO_PATH"));
        // Without OVERWRITE, a file already at TO_PATH is taken as the download.
        if(target.exists() && !intent.getBooleanExtra("com.dalvofen.music.muslime.extra.OVERWRITE", false)) {
            broadcaster.sendBroadcast(answer(intent, "DOWNLOADED"));
            return;
        }
        broadcaster.sendBroadcast(answer(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not contact the server; getResponseCode below sends the request.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dalvofen.music.muslime.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.dalvofen.music.muslime.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int status = connection.getResponseCode();
            // Integer division keeps only the class: 200 and 206 pass, 304 and 404 fail.
            if(status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalvofen.music.muslime.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" is matched as
            // "audio/mpeg", so the list's entries must be lowercase.
            if(contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + contentType);
            }
            // -1 when the server sends no length, passed on unchanged in TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long writtenBytes = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[65536];
                // Example: a 200000-byte body read in full buffers gives PROGRESS_BYTES of 65536,
                // 131072, 196608 and then 200000.
                for(int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    writtenBytes += read;
                    final Intent progress = answer(intent, "PROGRESS");
                    progress.putExtra("com.dalvofen.music.muslime.extra.PROGRESS_BYTES", writtenBytes);
                    progress.putExtra("com.dalvofen.music.muslime.extra.TOTAL_BYTES", totalBytes);
                    broadcaster.sendBroadcast(progress);
                }
            }
            broadcaster.sendBroadcast(answer(intent, "DOWNLOADED"));
        }catch(IOException e) {
            // Runs even when the error came before writing, so with OVERWRITE a file already at
            // TO_PATH is removed as well.
            target.delete();
            final Intent error = answer(intent, "ERROR");
            // String.valueOf turns a null message into the text "null".
            error.putExtra("com.dalvofen.music.muslime.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcaster.sendBroadcast(error);
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
