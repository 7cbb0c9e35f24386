/*
 * Runs real downloads against a local HttpServer that starts before each test and stops after it.
 * The server counts requests, records the Accept header and answers every path with the same
 * bytes, serving .html paths as text/html and paths starting with /missing as 404. The tests cover
 * a fresh download, a repeat answered from cache, a refused type, an HTTP error, a file already on
 * disk, and a service that was only created.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    /**
     * These are read after requests are counted; they are atomic and volatile because the handler
     * runs on a server thread.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String accept;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends the body, so only the status code makes the download fail.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadCachesServedAudioThenAnswersFromCache() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        String uri = url("/song.mp3");

        Host.send(service, Host.action("DOWNLOAD", uri, null)
                .putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", true));

        AudioCacheService store = service.get();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(store.getFilePath(uri)).toPath()));
        assertTrue(store.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, store.getStatus(uri));
        assertEquals("audio/*", accept);
        assertTrue(Host.broadcasts("DOWNLOADED").get(0).getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", false));

        Host.send(service, Host.action("DOWNLOAD", uri, null));

        // The repeat gets ALREADY_IN_CACHE and READY, and the request count stays at 1, so nothing
        // was fetched twice.
        assertEquals(1, Host.broadcasts("ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.State.READY, store.getStatus(uri));
        assertEquals(1, requests.get());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithNoFile() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        AudioCacheService store = service.get();

        // page.html fails on its content type and missing.mp3 on its 404; either way no file
        // exists at the entry's path.
        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            Host.send(service, Host.action("DOWNLOAD", uri, null));

            assertEquals(CacheItem.State.ERROR, store.getStatus(uri));
            assertFalse(store.isCached(uri));
            assertFalse(new File(store.getFilePath(uri)).exists());
        }
        assertEquals(2, Host.broadcasts("ERROR").size());
    }

    @Test
    public void fileAlreadyOnDiskIsKeptWithoutFetching() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        // A separate map is used only to work out the path the service will pick; setStatus first
        // puts the URI in, so getFileName is not empty.
        AudioCacheMap paths = new AudioCacheMap();
        String uri = url("/kept.mp3");
        paths.setStatus(uri, CacheItem.State.QUEUED);
        File file = new File(paths.createFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        Host.send(service, Host.action("DOWNLOAD", uri, null));

        assertEquals(CacheItem.State.DOWNLOADED, service.get().getStatus(uri));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        // No request reached the server and the old bytes remain, yet the status is DOWNLOADED.
        assertEquals(0, requests.get());
    }

    @Test
    public void downloadIsRefusedWhileStorageIsNotMounted() {
        // The service is built with create only; download is expected to return false and start no
        // service.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        assertFalse(service.download(url("/song.mp3"), false, false));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
