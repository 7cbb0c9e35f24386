package com.renvetix.laguhamariadhurikhanimerdu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, as its parcel bytes, to FILENAME in the app's private files and reports
 * SAVED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        // The bytes use the same layout that AudioCacheLoader unmarshalls. The parcel is recycled
        // before writing because only the byte copy is needed.
        cache.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        String event = "SAVED";
        // MODE_PRIVATE replaces any existing file instead of appending to it.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(bytes);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a file name with a path separator.
            event = "ERROR";
        }
        Intent local = new Intent("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast." + event);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed back on both SAVED and ERROR, so a receiver can tell which save
        // ended.
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
        sendBroadcast(local);
    }
}
