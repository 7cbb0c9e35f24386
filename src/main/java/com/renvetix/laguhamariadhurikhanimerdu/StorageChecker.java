package com.renvetix.laguhamariadhurikhanimerdu;

import android.os.Environment;

public final class StorageChecker {

    /** True when external storage, where the cache folder lives, is mounted for writing. */
    public static boolean isAvailable() {
        // A read-only mount counts as unavailable. Only a writable, mounted state passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
