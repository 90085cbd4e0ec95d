package com.app.thebestsongsofselenagomezoffline;

import java.util.ArrayList;
import java.util.List;

/**
 * One track's state in the audio cache. The fields are changed only through AudioCacheMap, which
 * guards them with its lock.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The file the track is downloaded to, or "" before a path was set.
     */
    public String path = "";
    public boolean downloaded;
    public int value;
    public Status status = Status.READY;
    /**
     * Statuses set by position; positions never set read as READY.
     */
    public final List<Status> states = new ArrayList<Status>();

    /**
     * A new item, standing for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
