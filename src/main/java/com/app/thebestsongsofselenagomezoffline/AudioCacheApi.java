/*
 * Declares the calls that a client bound in the same process makes on the audio cache, each
 * addressed by an item key; status changes come back through StatusListener.
 */
package com.app.thebestsongsofselenagomezoffline;

import android.app.PendingIntent;

/**
 * The item calls of AudioCacheService, reached by a client bound in the same process through
 * ApiBinder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when a key's status really changes, after it has
     * released the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String url);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean value);

    void setItemValue(String key, int value);

    void setItemStateAt(String key, int pos, CacheItem.Status value);

    void setItemStatus(String key, CacheItem.Status status);

    String getItemPath(String key);

    String getItemFileName(String key);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    boolean enqueueDownload(String key, boolean overwriteExisting, boolean autoplay, PendingIntent pendingIntent);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);
}
