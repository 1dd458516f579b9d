/*
 * Keeps cache entries by URI in a concurrent map. Setters create an entry on first use, while
 * lookups of an unknown URI return CacheItem.empty() and add nothing. setStatus is the only method
 * that notifies the status listener, and merge the only one that deletes files and tells the
 * delete listener. write and read turn the whole map into a JSON array of uri, file, stored, value
 * and status objects in a private app file, and back.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of an audio cache by URI. Status changes go to the status listener; a file that a
 * merge makes redundant is deleted and reported to the delete listener. Saved as JSON in the app's
 * private files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String filePath, boolean deleted);
    }

    /** A shared map that holds nothing; services replace it with their own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by threads that merge or change status;
     * each use copies the field into a local once.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheServiceHolder.StatusListener statusListener;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files, the app's cache folder on the shared storage. */
    public String getDirectory() {
        // For a package named com.x the folder is Android/data/com.x/cache/audio under external
        // storage; the package comes from the object's runtime class.
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName());
        return new File(root, "cache/audio").getAbsolutePath();
    }

    /** A path in the cache folder for the URI, keeping its file name. */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    /**
     * Stores a new empty item on first use, so every setter leaves an entry behind, even when it
     * sets a default value.
     */
    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
        }
        return item;
    }

    public boolean hasEntry(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? entries.get(uri) : null;
        // A null or unknown URI gets the shared empty item, and no entry is added.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isStored(String uri) {
        return getItem(uri).pinned;
    }

    public void setStored(String uri, boolean stored) {
        entry(uri).pinned = stored;
    }

    public String getPath(String uri) {
        return getItem(uri).file;
    }

    public void setPath(String uri, String path) {
        entry(uri).file = path;
    }

    public void setValue(String uri, int value) {
        entry(uri).value = value;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        // Listeners hear only real changes; setting the same status twice notifies once.
        if (item.state != status) {
            item.state = status;
            CacheServiceHolder.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * Takes in the other map's entries. Where both store a file for a URI, this map's file is
     * kept and the other one is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
            CacheItem mine = entries.get(e.getKey());
            CacheItem theirs = e.getValue();
            // Their entry wins when this map has none, or when only theirs stores a file. For
            // example, mine unpinned with theirs pinned takes theirs, and both unpinned keeps
            // mine.
            if (mine == null || (!mine.pinned && theirs.pinned)) {
                entries.put(e.getKey(), theirs);
            } else if (mine.pinned && theirs.pinned && !mine.file.equals(theirs.file)) {
                boolean deleted = new File(theirs.file).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(e.getKey(), theirs.file, deleted);
                }
            }
        }
    }

    public void write(Context context, String fileName) throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                // The status is saved by enum name and read back with valueOf, so renaming a
                // constant makes older files fail to load.
                list.put(new JSONObject().put("uri", e.getKey()).put("file", item.file).put("stored", item.pinned)
                        .put("value", item.value).put("status", item.state.name()));
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(list.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Throws FileNotFoundException when no map was saved under that name. */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized by the file's length; the loop stops when it is full or when
            // read returns no more bytes.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int n;
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            JSONArray list = new JSONArray(new String(data, 0, read, "UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.file = entry.getString("file");
                item.pinned = entry.getBoolean("stored");
                item.value = entry.getInt("value");
                item.state = CacheItem.Status.valueOf(entry.getString("status"));
                map.entries.put(entry.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
