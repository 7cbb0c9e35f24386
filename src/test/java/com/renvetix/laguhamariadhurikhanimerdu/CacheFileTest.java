/*
 * Tests saving and loading the cache file through the service. The cases are a saved map read by a
 * new service, a missing file, a name the saver refuses, a load held back until a pending save
 * ends, and the save made on destroy.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private static final String A = "http://host/a.mp3";
    private static final String B = "http://host/b.mp3";

    @Test
    public void savedMapLoadsIntoNewServiceAndKeepsReportingStatus() throws Exception {
        ServiceController<AudioCacheService> first = Host.startAudioCache();
        first.get().setFilePath(A, "/cache/a.mp3");
        first.get().setDownloaded(A, true);
        first.get().setStatus(A, CacheItem.State.DOWNLOADED);
        first.get().setStatus(B, CacheItem.State.ERROR);
        // Saves with a null file name while the load below passes an empty one, and the test
        // expects that load to find this save.
        Host.send(first, Host.action("SAVE_CACHE", null, null));

        ServiceController<AudioCacheService> second = Host.startAudioCache();
        Host.send(second, Host.action("LOAD_CACHE", null, ""));

        AudioCacheService store = second.get();
        assertEquals("/cache/a.mp3", store.getFilePath(A));
        assertTrue(store.isCached(A));
        assertEquals(CacheItem.State.DOWNLOADED, store.getStatus(A));
        assertEquals(CacheItem.State.ERROR, store.getStatus(B));
        assertFalse(store.isCached(B));
        assertEquals(1, Host.broadcasts("LOADED").size());

        // Counting before and after shows the loaded store still broadcasts: ERROR to QUEUED is a
        // change and adds one STATUS_CHANGE.
        int changes = Host.broadcasts("STATUS_CHANGE").size();
        store.setStatus(B, CacheItem.State.QUEUED);
        assertEquals(changes + 1, Host.broadcasts("STATUS_CHANGE").size());
    }

    @Test
    public void missingFileGivesErrorAndKeepsMap() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        service.get().setStatus(A, CacheItem.State.QUEUED);

        // absent.dat was never saved, so AudioCacheLoader cannot open it and reports ERROR; the
        // entry set before must survive.
        Host.send(service, Host.action("LOAD_CACHE", null, "absent.dat"));

        assertEquals(1, Host.broadcasts("ERROR").size());
        assertEquals(CacheItem.State.QUEUED, service.get().getStatus(A));
    }

    @Test
    public void failedSaveGivesError() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();

        // The / makes openFileOutput throw IllegalArgumentException, which the saver turns into
        // ERROR with no SAVED.
        Host.send(service, Host.action("SAVE_CACHE", null, "no/such.dat"));

        assertEquals(1, Host.broadcasts("ERROR").size());
        assertEquals(0, Host.broadcasts("SAVED").size());
    }

    @Test
    public void loadSentDuringSaveStartsAfterSaved() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        // startCommand is called directly, so neither started service runs between the two
        // commands.
        service.withIntent(Host.action("SAVE_CACHE", null, "x.dat")).startCommand(0, 1);
        service.withIntent(Host.action("LOAD_CACHE", null, "x.dat")).startCommand(0, 2);

        Intent save = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Null here means the load is held back while the save has not yet run.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        Host.runService(save);

        // Once the save has run, the held load is started.
        Intent load = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
    }

    @Test
    public void destroyAfterLoadSavesToLoadedFile() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        Host.send(service, Host.action("SAVE_CACHE", null, "y.dat"));
        Host.send(service, Host.action("LOAD_CACHE", null, "y.dat"));

        service.destroy();

        // Destroy is expected to start AudioCacheSaver with y.dat, the name last loaded from.
        Intent save = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("y.dat", save.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME"));
    }
}
