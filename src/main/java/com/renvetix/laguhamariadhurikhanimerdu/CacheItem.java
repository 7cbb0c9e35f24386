package com.renvetix.laguhamariadhurikhanimerdu;

/**
 * One cached URI: where its file is, how far its download got and what state it is in.
 */
public class CacheItem {

    /**
     * Saved caches store these constants by name, so renaming one breaks loading.
     */
    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as "" rather than null, so a path read for an unknown URI is "".
     */
    public String filePath = "";
    public int progress;
    public State status = State.NONE;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
