/*
 * Fetches one URI per intent over HttpURLConnection into a local file and announces each outcome
 * with a broadcast whose action ends in the event name and carries FROM_URI. The checks run in
 * order: the HTTP status must be 200, then the content type must not be in the refused list. Only
 * then is DOWNLOADING sent and the body copied. Every early return passes through finally, which
 * disconnects.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import android.app.IntentService;
import android.content.Intent;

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
 * Downloads FROM_URI to TO_PATH on its worker thread and reports DOWNLOADING, then DOWNLOADED or
 * ERROR, by broadcast. A failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH");
        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept and reported as downloaded.
        if (intent.getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.OVERWRITE", false) || !file.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any code other than 200, other 2xx codes included, is an error raised before the
                // file is opened, so nothing is written; the message reads HTTP 404 followed by
                // the server's reason, for example.
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                // Keeps only the media type, lower-cased: text/html; charset=utf-8 becomes
                // text/html. A missing header gives an empty string.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.UNACCEPTABLE_MIME_TYPES");
                // Without the extra, nothing is refused.
                if (unacceptable != null && unacceptable.contains(type)) {
                    broadcastError(fromUri, "Unacceptable content type " + type);
                    return;
                }
                sendBroadcast(report("DOWNLOADING", fromUri)
                        .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", toPath));
                // FileOutputStream creates or truncates TO_PATH. Bytes are copied in 8 KB chunks
                // until read returns -1, and both streams close before DOWNLOADED goes out.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
            } catch (IOException e) {
                // Any IOException, a malformed URI included, deletes whatever is at TO_PATH, so
                // with OVERWRITE an older file is lost as well; the return skips DOWNLOADED.
                file.delete();
                broadcastError(fromUri, e.toString());
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached after a full copy or when an existing file was kept; AUTOPLAY is passed through
        // and is false when absent.
        sendBroadcast(report("DOWNLOADED", fromUri)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", toPath)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", false)));
    }

    private void broadcastError(String fromUri, String message) {
        sendBroadcast(report("ERROR", fromUri)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ERROR_MESSAGE", message));
    }

    /**
     * Builds the part shared by every report; callers chain further putExtra calls onto it.
     */
    private Intent report(String event, String fromUri) {
        Intent local = new Intent("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast." + event);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
        return local;
    }
}
