package com.app.thebestsongsofselenagomezoffline;

import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by key (the track's URI), at most capacity of them, the least recently used first.
 * The service changes the map on the main thread while the saver writes it on its worker thread,
 * so every access holds the map's lock; the listeners are called after it is released.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing: with a capacity of 0 an added item is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheEventListener eventListener;
    AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheEventListener eventListener) {
        this.capacity = capacity;
        this.eventListener = eventListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloaded, with a path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            item(key).path = path;
        }
        dropEldest();
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
        dropEldest();
    }

    public void setValue(String key, int value) {
        synchronized (this) {
            item(key).value = value;
        }
        dropEldest();
    }

    public void setStatusAt(String key, int pos, CacheItem.Status status) {
        synchronized (this) {
            List<CacheItem.Status> states = item(key).states;
            while (states.size() <= pos) {
                states.add(CacheItem.Status.READY);
            }
            states.set(pos, status);
        }
        dropEldest();
    }

    /**
     * A change of status is reported to the status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        dropEldest();
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The name of the key's file in the cache directory: a hash of the whole key, so that keys
     * with the same last path segment get different files, then that segment with only safe
     * characters.
     */
    public String getFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String createPath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Puts the other map's items in, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        dropEldest();
    }

    /**
     * Writes the items, least recently used first, as JSON.
     */
    public synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONArray states = new JSONArray();
                for (CacheItem.Status state : item.states) {
                    states.put(state.name());
                }
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("value", item.value)
                        .put("status", item.status.name()).put("states", states));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a file written by writeTo into a new map without listeners. A missing file throws
     * FileNotFoundException, an unreadable one IOException.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        byte[] bytes = new AtomicFile(file).readFully();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.value = object.getInt("value");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                JSONArray states = object.getJSONArray("states");
                for (int j = 0; j < states.length(); j++) {
                    item.states.add(CacheItem.Status.valueOf(states.getString(j)));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        map.dropEldest();
        return map;
    }

    /**
     * The key's item, created if missing. Call with the lock held.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used items past the capacity, deletes the files that they left on
     * disk and reports each delete to the event listener.
     */
    private void dropEldest() {
        List<String> keys = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                if (eldest.getValue().path.length() > 0) {
                    keys.add(eldest.getKey());
                    paths.add(eldest.getValue().path);
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            File file = new File(paths.get(i));
            if (!file.exists()) {
                continue;
            }
            boolean deleted = file.delete();
            CacheEventListener listener = eventListener;
            if (listener != null) {
                listener.onDeleteResult(keys.get(i), paths.get(i), deleted);
            }
        }
    }
}
