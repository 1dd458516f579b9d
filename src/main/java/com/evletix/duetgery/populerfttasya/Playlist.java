/*
 * Playlist keeps the items with a cursor, -1 when no track is current. It moves the cursor through
 * a play order that is either index order or a permutation drawn lazily. The repeat mode decides
 * what happens at a track's end and past the last track. PlaylistBuilder assembles the items from
 * parallel string arrays, expands M3U assets into their entries, and can be cancelled from another
 * thread. PlaylistFileStore writes every field and item to a private JSON file and reads it back
 * into a new Playlist. The shared appContext must be set, by isExpandable or the context builder,
 * before an asset is expanded.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a cursor, a play order (sequential or shuffled) and a
 * repeat mode. Two playlists with the same id are versions of the same list.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum StartPolicy { AUTOMATIC }

    /** Why the cursor moves on: a user's tap, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /** The application context, for the assets that playlist entries name. */
    static Context appContext;

    public final String id;
    public final String name;
    public String ownerName;
    public String source;
    public String coverUrl;
    public long updated;
    public String folder = "";
    public String playlistId;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given; build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, as item indexes, drawn when a SHUFFLE order first needs it. */
    private final List<Integer> shuffled = new ArrayList<Integer>();
    /**
     * Stays false until the first shuffle, so a SHUFFLE order draws its permutation when first
     * used.
     */
    private boolean drawn;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // The order starts as 0..n-1, so shuffling permutes every index exactly once.
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
    }

    /**
     * True when the track types hold a playlist entry, so that the list must be expanded by the
     * playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Stores the application context as a side effect, for later asset expansion.
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int files = resources.getStringArray(filesRes).length;
        // Only positions that have both a type and a file are checked, so 3 types with 2 files
        // check the first two.
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while the cursor is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the cursor instead of throwing, so setCurrentIndex(5) on
        // three items gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which matches holds, or -1.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list. */
    public boolean isSameAs(Object other) {
        return other == this;
    }

    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // playOrder may draw a shuffle on either list as a side effect of this comparison.
        return other != null && items.equals(other.items) && playOrder().equals(other.playOrder());
    }

    /** Draws a new shuffled order. */
    public void shuffle() {
        // Only the order changes; the cursor keeps its item, so next continues from that item's
        // place in the new order.
        Collections.shuffle(shuffled);
        drawn = true;
    }

    private List<Integer> playOrder() {
        if (playlistOrder == PlaylistOrder.SHUFFLE) {
            if (!drawn) {
                shuffle();
            }
            return shuffled;
        }
        // Index order is rebuilt on every call.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track by the play order. At a track's end ONE_TRACK keeps it;
     * past the last track ALL_TRACKS and a manual move start again at the first, and OFF stops.
     * Returns false when the cursor did not move on.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Reports a move without moving, so the caller plays the same track again. This needs a
        // current track.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no cursor, indexOf gives -1, so the first track in play order is chosen. In order
        // [2,0,1] with current 0, the position is 2 and index 1 follows.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a track's end with OFF stops. A manual move, or any other repeat mode, wraps to
            // the start of the play order.
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor to the previous track by the play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            List<Integer> order = playOrder();
            // With no cursor, or at the first position, the position drops below zero and wraps to
            // the last. In order [2,0,1] with current 2, this gives order.get(2), which is 1. The
            // repeat mode is not consulted.
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /**
     * Builds a playlist from the track arrays. Playlist entries (M3U files in the assets) are
     * expanded into their items.
     */
    public static class PlaylistBuilder {
        private String id;
        private String name;
        /**
         * build uses this as the id when no id was given.
         */
        public String storageKey;
        public String ownerName;
        public String source;
        public String coverUrl;
        public long updated;
        public String playlistId;
        public StartPolicy startPolicy = StartPolicy.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so that another thread sees cancel() and can read progress while
         * the items are being added.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        /** A builder for a screen's list, which takes its id from storageKey. */
        public PlaylistBuilder(Context context) {
            // Sets the shared context that expand needs, and uses the app's label as the name. The
            // id stays null, so storageKey supplies it.
            appContext = context.getApplicationContext();
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds a track for each file; a playlist entry adds the tracks that its M3U file lists. */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Cancellation is checked between entries. Missing titles and descriptions become "",
            // so 3 files with 2 titles give the third an empty title.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.Source itemSource = AudioItem.Source.fromType((i < types.length) ? types[i] : "");
                if (itemSource == AudioItem.Source.PLAYLIST) {
                    expanding = true;
                    expand(files[i]);
                    expanding = false;
                } else {
                    items.add(new AudioItem(files[i], title, description, itemSource));
                }
            }
            return this;
        }

        /** An M3U file: "#EXTINF:seconds,title" names the location on the next line. */
        private void expand(String asset) {
            try {
                // Assets are opened through appContext, so the context builder or isExpandable
                // must have run first; the (id, name) builder does not set it.
                InputStream in = appContext.getAssets().open(asset);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String title = "";
                    String line;
                    // Cancellation is checked per line; entries already added stay in the list.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // The title is the text after the first comma, so "#EXTINF:215,Artist
                            // - Song" gives "Artist - Song". Without a comma, indexOf gives -1 and
                            // the whole line is kept.
                            title = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            boolean web = line.startsWith("http://") || line.startsWith("https://");
                            // The location stands in for a missing title. The title is then reset
                            // so it names only this entry.
                            items.add(new AudioItem(line, title.length() > 0 ? title : line, "",
                                    web ? AudioItem.Source.URL : AudioItem.Source.ASSET));
                            title = "";
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A missing or unreadable asset adds nothing, and building goes on with the next
                // entry.
                e.printStackTrace();
            }
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            // Copying the items keeps later addItems calls from changing a built playlist. The new
            // list has no cursor and no drawn shuffle.
            Playlist playlist = new Playlist(id != null ? id : storageKey, name, new ArrayList<AudioItem>(items));
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.coverUrl = coverUrl;
            playlist.updated = updated;
            playlist.playlistId = playlistId;
            playlist.repeatMode = repeatMode;
            playlist.playlistOrder = playlistOrder;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistFileStore {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Public and volatile: load checks it between reads, so another thread that writes
         * CANCELLED stops a load.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was last written, in milliseconds. */
        public long modifiedAt;
        /**
         * Null for the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, so null fields are left out and come
                // back as null through load's optString defaults.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerName", playlist.ownerName);
                json.put("source", playlist.source);
                json.put("coverUrl", playlist.coverUrl);
                json.put("updated", playlist.updated);
                json.put("folder", playlist.folder);
                json.put("playlistId", playlist.playlistId);
                // The nested class reads the private cursor directly.
                json.put("currentIndex", playlist.currentIndex);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playlistOrder", playlist.playlistOrder.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // Stored by enum name and read back with valueOf.
                    entry.put("source", item.source.name());
                    items.put(entry);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Wrapping lets callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** Throws FileNotFoundException when no playlist was saved under that name. */
        public void load(Context context, String name) throws IOException {
            state = LoadState.LOADING;
            File file = context.getFileStreamPath(name);
            InputStream in = new FileInputStream(file);
            modifiedAt = file.lastModified();
            try {
                // The whole file goes into one array sized from its length. The loop is needed
                // because a read may return fewer bytes than asked.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != LoadState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    // If the file ends early, what was read is parsed.
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                if (state == LoadState.CANCELLED) {
                    // A cancelled load keeps the previous playlist and leaves the state CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(new String(data, 0, read, "UTF-8"));
                List<AudioItem> items = new ArrayList<AudioItem>();
                // items, uri, source, id, repeatMode and playlistOrder are required. A missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException,
                // and both end in FAILED.
                JSONArray entries = json.getJSONArray("items");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    items.add(new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.Source.valueOf(entry.getString("source"))));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"), items);
                loaded.ownerName = json.optString("ownerName", null);
                loaded.source = json.optString("source", null);
                loaded.coverUrl = json.optString("coverUrl", null);
                // Absent means 0.
                loaded.updated = json.optLong("updated");
                loaded.folder = json.optString("folder");
                loaded.playlistId = json.optString("playlistId", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playlistOrder = PlaylistOrder.valueOf(json.getString("playlistOrder"));
                // This goes through setCurrentIndex, so a saved index that is out of range becomes
                // -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // Replaced only after the whole file has parsed, so a failure keeps the earlier
                // playlist.
                playlist = loaded;
                state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                e.printStackTrace();
            } finally {
                // Closed on every path, including a cancelled return.
                in.close();
            }
        }
    }
}
