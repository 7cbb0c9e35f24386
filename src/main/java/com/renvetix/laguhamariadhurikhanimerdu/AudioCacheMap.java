/*
 * Keeps the cache as an insertion-ordered map from source URI to a mutable CacheItem. Reads go
 * through getItem, which never adds an entry, and writes go through entry. Only setStatus calls
 * the callback, and only when the stored status actually changes. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store: one CacheItem per URI. A setter on a URI not yet in the map adds its entry.
 * The entries travel in a Parcel; the callback does not.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheCallback callback;

    public AudioCacheMap() {
    }

    /**
     * Reads what writeToParcel writes: a count, then for each entry the URI, path, progress,
     * status name and a 0/1 flag. A status name that is not a State throws
     * IllegalArgumentException, and a repeated URI merges into one entry with the later fields
     * winning.
     */
    protected AudioCacheMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            CacheItem item = entry(in.readString());
            item.filePath = in.readString();
            item.progress = in.readInt();
            item.status = CacheItem.State.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
        }
    }

    private CacheItem entry(String fromUri) {
        return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a new default item on each call (NONE, empty path, progress 0, not
        // downloaded) that is never stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvetix.laguhamariadhurikhanimerdu/cache").getPath();
    }

    @Override
    public void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setItemState(String fromUri, int progress, CacheItem.State status) {
        // Progress is stored before the status, so a callback fired by setStatus already sees the
        // new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.State status) {
        CacheItem item = entry(fromUri);
        CacheItem.State old = item.status;
        item.status = status;
        // Example: a new URI starts at NONE, so setStatus(uri, NONE) adds the entry but fires
        // nothing, and a second QUEUED after QUEUED is silent too.
        if (old != status && callback != null) {
            callback.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        entry(fromUri).filePath = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.State getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        String name = contains(fromUri) ? Uri.parse(fromUri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    @Override
    public String createFilePath(String fromUri) {
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the constructor's read order field for field; changing one side alone breaks
        // reading of every saved cache file.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
