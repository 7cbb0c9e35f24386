package com.renvetix.laguhamariadhurikhanimerdu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files back into an AudioCacheMap and reports LOADED, with
 * the map as AUDIO_CACHE, or ERROR by broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
        Intent local = new Intent("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.LOADED");
        // The parcel is obtained before the try so that the finally block recycles it on success
        // and on every failure.
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] bytes = in.readAllBytes();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so the position must be
            // rewound before createFromParcel reads from the start.
            parcel.setDataPosition(0);
            // Bytes that do not follow writeToParcel's layout throw at runtime. For example, an
            // unknown state name makes valueOf throw. That path ends as ERROR, not as a crash.
            local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // Missing, or not a saved map.
            local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed back on both LOADED and ERROR, so a receiver can tell which load
        // ended.
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
        sendBroadcast(local);
    }
}
