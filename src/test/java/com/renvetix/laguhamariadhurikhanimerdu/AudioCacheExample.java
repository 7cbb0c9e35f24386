/*
 * Reads uri, filename and a comma-separated actions list (default START) from system properties
 * and sends each action in turn to one started service. It then prints every matching broadcast
 * with its extras, followed by the store's view of uri.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test: starts AudioCacheService in Robolectric and sends it the actions given on the command
 * line, then prints what it broadcast and what its store holds. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        String uri = System.getProperty("uri", "");
        String filename = System.getProperty("filename", "");
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        // Whitespace around each name is trimmed, so START, DOWNLOAD works.
        for (String action : System.getProperty("actions", "START").split(",")) {
            Host.send(service, Host.action(action.trim(), uri, filename));
        }
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            // Only actions containing .AudioCache.broadcast. are printed, which leaves out the
            // FileDownloader, AudioCacheSaver and AudioCacheLoader reports.
            if (broadcast.getAction().contains(".AudioCache.broadcast.")) {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                for (String key : broadcast.getExtras().keySet()) {
                    line.append("\n    ").append(key).append(" = ").append(broadcast.getExtras().get(key));
                }
                System.out.println(line);
            }
        }
        AudioCacheService store = service.get();
        System.out.println("store: " + uri + " status=" + store.getStatus(uri) + " path=" + store.getFilePath(uri)
                + " downloaded=" + store.isCached(uri));
    }
}
