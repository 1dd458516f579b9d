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

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread.
 * Progress is stored in shared preferences and reported through local broadcasts.
 */
public class Audio611532_PlaylistManager extends IntentService {
    public Audio611532_PlaylistManager() {
        super("Audio611532_PlaylistManager");
        // This is set in memory only; shared preferences keep the last saved status until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so one instance of this service can read what another instance set.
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
        // A store that is saving is not cancelled, so a save in progress is never cut off.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        if (builder != null && (builder.isStarted() || builder.isExpanding()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Cancel is handled here on the calling thread. Intents queued for onHandleIntent run only
        // after the current job ends.
        if (intent != null
                && "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // The flag is never cleared, so later intents handled by this instance see it as
            // cancelled.
            cancelled = true;
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // CANCEL is still queued, but the branch for it in onHandleIntent does nothing.
        return super.onStartCommand(intent, i, j);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String s = intent.getAction();
        if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.LOAD"
                .equals(s)) {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            long l = intent
                    .getLongExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            24L * 60L * 60L * 1000L);
            Playlist playlist;
            // A null or empty filename skips the file store entirely.
            if (s1 == null || "".equals(s1)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
            } else {
                Playlist playlist1 = loadPlaylist(s1, l);
                // Checked after loading because a cancel from onStartCommand can arrive while
                // load() is running.
                if (cancelled
                        || fileStore != null
                        && fileStore.isCancelled()
                        || builder != null
                        && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                } else {
                    playlist = playlist1;
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast so receivers can read the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intent1.putExtra(
                                "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                                s1);
                        intent1.putExtra(
                                "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(intent1);
                        return;
                    }
                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    intent = new Intent();
                    intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS",
                            status.name());
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                            s1);
                    broadcaster.sendBroadcast(intent);
                }
            }
        } else if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.EXPAND"
                .equals(s)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist2 = currentPlaylist;
            if (playlist2 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s3 = playlist2.id;
            Playlist playlist;
            boolean flag;
            // All four array resource ids are required. The default of 0 is not a valid resource
            // id, so getStringArray would throw.
            int i = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILES_RES_ID",
                            0);
            int j = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TITLES_RES_ID",
                            0);
            int k = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
            int l1 = intent
                    .getIntExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
            String s2 = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(s2)
                    && intent
                    .getBooleanExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))
                flag = true;
            else
                flag = false;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s3);
                return;
            } else if (playlist2 == null) {
                playlist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    Playlist playlist3 = null;
                    // Kept in a field so onStartCommand and onDestroy can cancel the build.
                    builder = new Playlist.PlaylistBuilder(
                            playlist2.id, playlist2.name);
                    if (builder != null) {
                        String[] files = resources.getStringArray(i);
                        String[] titles = resources.getStringArray(j);
                        String[] descriptions = resources.getStringArray(k);
                        String[] trackTypes = resources.getStringArray(l1);
                        builder.ownerName = playlist2.ownerName;
                        builder.source = playlist2.source;
                        builder.coverUrl = playlist2.coverUrl;
                        builder.updated = playlist2.updated;
                        playlist3 =
                                builder
                                        .addItems(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                    playlist = playlist3;
                }
            }
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s3);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded result.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast, so the id in the broadcast matches
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent.putExtra(
                            "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
                // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or an error.
                if (flag)
                    savePlaylist(playlist, s2);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s3);
            }
        } else if ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.SAVE"
                .equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist4 = currentPlaylist;
            String s4 = intent
                    .getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist4, s4);
        } else
            "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.CANCEL"
                    .equals(s);
    }

    /**
     * Returns null unless the stored playlist is within maxAge. Returns null when stale, missing,
     * failed or cancelled.
     */
    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        try {
            if (fileStore != null) {
                // Taken before load(), so the time spent reading does not add to the age. Example:
                // stored 3 hours earlier gives an age of 10,800,000 ms, which is within the
                // 24-hour default.
                long l1 = System.currentTimeMillis();
                fileStore.load(this, s);
                // A cancelled store leaves the status at LOADING; one with an error sets
                // ERROR_LOADING.
                if (!fileStore.isCancelled()
                        && !fileStore.isFailed()) {
                    long l2 = l1 - fileStore.modifiedAt;
                    // a non-positive max age accepts the stored playlist at any age
                    if (l <= 0L
                            || l2 >= 0L
                            && l2 <= l) {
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
        } catch (FileNotFoundException filenotfoundexception) {
            // This catch must stay ahead of the IOException catch because FileNotFoundException is
            // a subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * On every failure path, both the null or empty checks and the IOException, ERROR_SAVING is
     * followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        boolean flag = true;
        Intent intent;
        if (playlist == null ||
                s == null ||
                "".equals(s))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            // Set again because a save after expanding arrives with EXPANDED. SAVING stops
            // onDestroy from cancelling this store.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null)
                try {
                    fileStore.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    flag = false;
                    intent = new Intent();
                    intent
                            .setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent
                            .putExtra(
                                    "com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME",
                                    s);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
        }
        if (flag)
            broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences
                ("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString
                        ("STATUS",
                                playliststatus.name());
                // commit() writes synchronously, so getStatus in other components sees the new
                // value right away.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status saved by setStatus; UNKNOWN if none is stored. Renaming a PlaylistStatus
     * constant makes valueOf throw for an older stored name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper
                .getSharedPreferences(
                        "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager",
                        0);
        if (sharedpreferences != null
                && sharedpreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus
                    .valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        boolean flag = false;
        if (getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = false;
        PlaylistStatus playlistStatus = getStatus(contextwrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = false;
        PlaylistStatus playlistStatus = getStatus(contextwrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.LOAD", null, context, Audio611532_PlaylistManager.class);
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 accepts the stored playlist whatever its age.
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is always included; filename and playlist id are added only when non-null.
        intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // Actions and broadcasts use this prefix. Extras use the shorter one without
        // "Audio611532.".
        return "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status;


}
