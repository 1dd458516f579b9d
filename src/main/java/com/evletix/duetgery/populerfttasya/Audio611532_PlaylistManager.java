/*
 * Loads a playlist from a file, expands the current playlist from four string-array resources, and
 * saves it, each on the IntentService worker thread one intent at a time. Results go out as local
 * broadcasts, and the static currentPlaylist holds the last loaded or expanded playlist that
 * EXPAND and SAVE start from. Each status change is kept in a field and in private shared
 * preferences, so the static queries work without the service instance. A CANCEL is acted on in
 * onStartCommand, ahead of the queue, by flagging the run and cancelling the active store or
 * builder.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611532_PlaylistManager extends IntentService {
    /**
     * The name given to super names the worker thread; status starts as UNKNOWN only in memory,
     * while the stored preference keeps whatever was written before.
     */
    public Audio611532_PlaylistManager() {
        super("Audio611532_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared by every instance and by callers of these accessors; successful LOAD and EXPAND runs
     * replace it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        if (builder != null && (builder.isStarted() || builder.isExpanding()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        // LOAD: the maximum age defaults to 24 h = 86,400,000 ms when the extra is absent;
        // createLoadIntent passes 0 instead.
        if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.LOAD"
                .equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent
                    .getLongExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            24L * 60L * 60L * 1000L);
            // A null or empty name fails at once with ERROR_LOADING; a null name is left out of
            // the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, whatever it produced: the run-wide flag, the
                // store just used, or a builder left from an earlier EXPAND in this instance each
                // make the result CANCELLED_LOADING.
                if (cancelled
                        || fileStore != null
                        && fileStore.isCancelled()
                        || builder != null
                        && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers reading getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(
                                "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                                filename);
                        loadedIntent.putExtra(
                                "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                        return;
                    }
                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    intent = new Intent();
                    intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS",
                            status.name());
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(intent);
                }
            }
        } else if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.EXPAND"
                .equals(action)) {
            // EXPAND builds a new playlist with the current playlist's id and name, adding items
            // from the four string-array resources named by the extras, which default to 0 when
            // absent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String basePlaylistId = basePlaylist.id;
            Playlist playlist;
            int filesResId = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILES_RES_ID",
                            0);
            int titlesResId = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TITLES_RES_ID",
                            0);
            int descriptionsResId = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
            int trackTypesResId = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
            String filename = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            // Saving needs a true SAVE_AFTER_EXPANDING extra and a name other than empty; a null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent
                    .getBooleanExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
            // A CANCEL handled earlier in this instance stops the expand before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            } else if (basePlaylist == null) {
                playlist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    playlist = null;
                    builder = new Playlist.PlaylistBuilder(
                            basePlaylist.id, basePlaylist.name);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.ownerName = basePlaylist.ownerName;
                        builder.source = basePlaylist.source;
                        builder.coverUrl = basePlaylist.coverUrl;
                        builder.updated = basePlaylist.updated;
                        playlist =
                                builder
                                        .addItems(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }
            }
            // A cancel arriving while items are added or built wins over a built playlist: the
            // result is dropped and CANCELLED_EXPANDING is sent with the base id.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            if (playlist != null) {
                // EXPANDED is set before AudioService is told, and before currentPlaylist is
                // replaced and PLAYLIST_EXPANDED is sent.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded result.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
                // The save sends its own SAVED or error broadcast, and its status overwrites
                // EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.SAVE"
                .equals(action)) {
            // SAVE writes currentPlaylist as it is now; a null playlist or missing name ends as
            // ERROR_SAVING in savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else
            "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.CANCEL"
                    .equals(action);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Put in the field before loading so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        fileStore = new Playlist.PlaylistFileStore();
        try {
            if (fileStore != null) {
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled store leaves the status at LOADING; one with an error sets
                // ERROR_LOADING.
                if (!fileStore.isCancelled()
                        && !fileStore.isFailed()) {
                    // With the default limit 86,400,000 ms, a file modified 25 h earlier has age
                    // 90,000,000 ms and is STALE, one modified 23 h earlier is FRESH, and a future
                    // modification time gives a negative age, which is STALE.
                    long ageMillis = currentTimeMillis - fileStore.modifiedAt;
                    // a non-positive max age accepts the stored playlist at any age
                    if (maxAgeMillisecs <= 0L
                            || ageMillis >= 0L
                            && ageMillis <= maxAgeMillisecs) {
                        // AudioService is told here, before the caller checks for cancellation or
                        // broadcasts.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * failed starts true and is cleared only after save returns, so invalid input and an
     * IOException both end in one error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;
        Intent intent;
        if (playlist == null ||
                filename == null ||
                "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null)
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    failed = false;
                    intent = new Intent();
                    intent
                            .setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent
                            .putExtra(
                                    "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                                    filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
        }
        if (failed)
            broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and onDestroy, the preference feeds the static queries;
     * commit writes synchronously, so a later getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences
                ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString
                        ("STATUS",
                                status.name());
                editor.commit();
            }
        }
    }


    /**
     * Works through any context without the service; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(
                        "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS"))
            playlistStatus = PlaylistStatus
                    .valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.LOAD", null, context, Audio611532_PlaylistManager.class);
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sends the current status name, so setStatus must come first; file name and id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Common start of every action and broadcast string here; the extra keys use a different
     * prefix and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.";
    }

    /**
     * Written on the main thread and read on the worker, hence volatile; it is never cleared, so
     * once set every later LOAD and EXPAND in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on each load, save or expand so cancellation from the main thread reaches the
     * active one.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status;


}
