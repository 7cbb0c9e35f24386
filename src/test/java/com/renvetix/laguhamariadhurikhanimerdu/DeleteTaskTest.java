/*
 * Tests deleting a cached file through the service. A successful delete marks the entry READY and
 * not cached, a delete outliving the service still reports, and an undeletable path reports a
 * formatted message. It also checks deleteCache's answers for unknown URIs and vanished files.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTaskTest {

    private static final String A = "http://host/a.mp3";

    private static File cached(AudioCacheService store, String name) {
        File file = new File(store.getCacheDirectory(), name);
        // mkdirs makes the path an empty directory, which File.delete removes as it would a file;
        // the undeletable case puts a child inside so the delete fails.
        file.mkdirs();
        store.setFilePath(A, file.getPath());
        store.setDownloaded(A, true);
        return file;
    }

    @Test
    public void deleteRemovesFileAndKeepsEntryReady() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        File file = cached(service.get(), "a.mp3");

        Host.send(service, Host.action("DELETE", A, null));

        assertFalse(file.exists());
        // DELETED carries the URI in FROM_URI and the removed path in TO_PATH.
        Intent deleted = Host.broadcasts("DELETED").get(0);
        assertEquals(A, deleted.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH"));
        assertFalse(service.get().isCached(A));
        assertEquals(CacheItem.State.READY, service.get().getStatus(A));
    }

    @Test
    public void deleteThatFinishesAfterDestroyStillReports() {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        File file = cached(service.get(), "a.mp3");

        assertTrue(service.get().deleteCache(A));
        // The delete starts before destroy, and idling the main looper lets its result arrive
        // afterwards; DELETED is still expected.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals(A, Host.broadcasts("DELETED").get(0).getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI"));
    }

    @Test
    public void undeletablePathGivesErrorWithMessage() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        File folder = cached(service.get(), "folder");
        new File(folder, "inside").mkdirs();

        Host.send(service, Host.action("DELETE", A, null));

        String message = Host.broadcasts("ERROR").get(0).getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ERROR_MESSAGE");
        // The message is the unable_to_delete_file string formatted with the path, and the entry
        // stays cached.
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, folder.getPath()), message);
        assertTrue(message.contains(folder.getPath()));
        assertTrue(service.get().isCached(A));
    }

    @Test
    public void uncachedUriIsRefusedAndMissingFileIsMarkedReady() {
        AudioCacheService store = Host.startAudioCache().get();
        // A URI with no entry is refused with false.
        assertFalse(store.deleteCache(A));

        store.setFilePath(A, new File(store.getCacheDirectory(), "gone.mp3").getPath());
        store.setDownloaded(A, true);

        // The file was never created, yet deleteCache returns true and the entry ends READY and
        // not cached.
        assertTrue(store.deleteCache(A));
        assertFalse(store.isCached(A));
        assertEquals(CacheItem.State.READY, store.getStatus(A));
    }
}
