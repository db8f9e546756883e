/*
 * Downloads one URI per request on the IntentService worker thread, streaming the body into the
 * target path. Each stage is announced with a local broadcast built by reply, which echoes
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The outcomes are CANCELLED, ERROR or DOWNLOADED.
 * DOWNLOADING is sent before the body, and PROGRESS after every chunk written.
 */
package com.miravo.songs.lasthits;

import android.app.IntentService;
import android.app.PendingIntent;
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

/**
 * Fetches FROM_URI into TO_PATH, one request after another off the main thread, and reports each
 * step to AudioCacheService through local broadcasts that carry FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME as received.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.miravo.songs.lasthits.extra.";
    private static final String BROADCAST = "com.miravo.songs.lasthits.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file is kept unless OVERWRITE is set, and no connection is opened in that
        // case.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        HttpURLConnection connection = null;
        // This becomes true only when the output file is about to be opened. A failure before that
        // therefore never deletes a file already at TO_PATH, such as one about to be overwritten.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status ends the request with ERROR and a message such as HTTP 404,
            // and no file is written.
            if (code >= 400) {
                send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is kept, lower-cased, so "audio/MPEG; charset=x" becomes
            // audio/mpeg. A missing header gives an empty string, which is refused only if the
            // list contains it.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mime)) {
                send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + mime));
                return;
            }
            // getContentLength returns -1 when the length is unknown or does not fit an int, so
            // TOTAL_BYTES is 0 then.
            long total = Math.max(connection.getContentLength(), 0);
            send(reply(intent, "DOWNLOADING"));
            long done = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // One PROGRESS broadcast goes out per read of up to 16 KiB, carrying the running
                // total. For example, a 40000-byte body may report 16384, 32768 and then 40000.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            send(reply(intent, "DOWNLOADED")
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
        } catch (IOException | RuntimeException e) {
            if (writing) {
                // A partly written file is removed rather than left behind as a truncated song.
                file.delete();
            }
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast starts from the three echoed extras, so a receiver can tell which song and
     * which cache file it concerns.
     */
    private static Intent reply(Intent request, String action) {
        return new Intent(BROADCAST + action)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
