/*
 * Checks the cache store both through the bound service and through AudioCacheMap directly. The
 * tests cover status reporting to the callback and by broadcast, receiver permissions, a Parcel
 * round trip, neutral answers for unknown URIs, file naming, and which calls reach the callback.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStoreTest {

    @Test
    public void boundStoreAddsEntryAndReportsStatusToCallbackAndBroadcast() throws Exception {
        ServiceController<AudioCacheService> service = Host.startAudioCache();
        // onBind is expected to return a ServiceBinder whose getService is the store itself, so
        // the test drives the same object the service uses.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.get().onBind(new Intent(Host.app(), AudioCacheService.class));
        AudioCacheStore store = (AudioCacheStore) binder.getService();
        List<CacheItem.State> seen = new ArrayList<>();
        store.setCallback((fromUri, status) -> seen.add(status));

        store.setStatus("http://host/a.mp3", CacheItem.State.QUEUED);
        Host.runStartedServices();

        assertTrue(store.contains("http://host/a.mp3"));
        // There is one QUEUED: the new entry started at NONE, so the move to QUEUED counts as a
        // change.
        assertEquals(List.of(CacheItem.State.QUEUED), seen);
        Intent change = Host.broadcasts("STATUS_CHANGE").get(0);
        // The STATUS_CHANGE broadcast carries the state's name in STATUS and the URI in FILE.
        assertEquals("QUEUED", change.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILE"));
    }

    @Test
    public void receiversTakeBroadcastsOnlyFromHoldersOfTheAppPermission() {
        Host.startAudioCache();

        List<ShadowApplication.Wrapper> receivers = shadowOf(Host.app()).getRegisteredReceivers();
        // Exactly three receivers must be registered after start, each limited to senders holding
        // the app's AUDIO_CACHE permission.
        assertEquals(3, receivers.size());
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertEquals("com.renvetix.laguhamariadhurikhanimerdu.permission.AUDIO_CACHE", receiver.broadcastPermission);
        }
    }

    @Test
    public void mapSurvivesParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        map.setDownloaded("http://host/a.mp3", true);
        map.setStatus("http://host/a.mp3", CacheItem.State.DOWNLOADED);
        // setItemState on a new URI adds it with progress 40 and ERROR while downloaded stays
        // false, which the last assertion checks on the copy.
        map.setItemState("http://host/b.mp3", 40, CacheItem.State.ERROR);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, reading would begin after the written data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("/cache/a.mp3", copy.getFilePath("http://host/a.mp3"));
        assertTrue(copy.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, copy.getStatus("http://host/a.mp3"));
        assertEquals(40, copy.getItem("http://host/b.mp3").progress);
        assertEquals(CacheItem.State.ERROR, copy.getStatus("http://host/b.mp3"));
        assertFalse(copy.isCached("http://host/b.mp3"));
    }

    @Test
    public void unknownUriGivesNeutralAnswersAndAddsNoEntry() {
        AudioCacheMap map = new AudioCacheMap();

        // getItem hands back a fresh default item for an unknown URI, so these reads give NONE, an
        // empty path and false, and, as the last line shows, add no entry.
        assertEquals(CacheItem.State.NONE, map.getStatus("http://host/a.mp3"));
        assertEquals("", map.getFilePath("http://host/a.mp3"));
        assertEquals("", map.getFileName("http://host/a.mp3"));
        assertFalse(map.isCached("http://host/a.mp3"));
        assertFalse(map.contains("http://host/a.mp3"));
    }

    @Test
    public void filePathIsCacheFolderPlusLastPathSegment() {
        AudioCacheMap map = new AudioCacheMap();
        // The URI must be in the map first; otherwise getFileName returns an empty string.
        map.setStatus("http://host/music/song.mp3?x=1", CacheItem.State.QUEUED);

        assertEquals("song.mp3", map.getFileName("http://host/music/song.mp3?x=1"));
        // Expects a / separator between the folder and the name.
        assertEquals(map.getCacheDirectory() + "/song.mp3", map.createFilePath("http://host/music/song.mp3?x=1"));
    }

    @Test
    public void callbackHearsOnlyStatusChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<CacheItem.State> seen = new ArrayList<>();
        map.setCallback((fromUri, status) -> seen.add(status));

        map.setItemState("http://host/a.mp3", 10, CacheItem.State.DOWNLOADING);
        // The same DOWNLOADING again and a bare progress update are both silent; only the first
        // change away from NONE is heard.
        map.setItemState("http://host/a.mp3", 50, CacheItem.State.DOWNLOADING);
        map.setProgress("http://host/a.mp3", 90);

        assertEquals(List.of(CacheItem.State.DOWNLOADING), seen);
    }
}
