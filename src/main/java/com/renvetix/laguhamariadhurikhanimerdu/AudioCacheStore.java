/*
 * Declares the operations on an audio cache keyed by source URI: setters for progress, status,
 * file path and the downloaded flag, matching readers, and helpers for the file name and path.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

/**
 * The audio cache: a map from a source URI to its cached file and download state.
 */
public interface AudioCacheStore {

    /**
     * Receives status changes for a URI; it is the only notification the interface offers.
     */
    interface CacheCallback {
        void onStatusChanged(String fromUri, CacheItem.State status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setCallback(CacheCallback callback);

    void setProgress(String fromUri, int progress);

    void setItemState(String fromUri, int progress, CacheItem.State status);

    void setStatus(String fromUri, CacheItem.State status);

    void setFilePath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.State getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String createFilePath(String fromUri);
}
