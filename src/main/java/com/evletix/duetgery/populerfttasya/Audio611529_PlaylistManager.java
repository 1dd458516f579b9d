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
 * Runs as a service, processing playlist loading and expansions.
 */
public class Audio611529_PlaylistManager extends IntentService {
    /**
     * Actions and action prefix to use when sending/receiving intents.
     */
    private static final String ACTION_PREFIX = "com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.";
    /**
     * Senders and receivers must use these exact action strings, since intents are matched by
     * string equality.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.evletix.duetgery.populerfttasya.PlaylistManager.";
    /**
     * Extras use a different prefix from actions. Both sides must read them through these
     * constants.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of this service/playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader in use.
     */
    private volatile Playlist.PlaylistFileStore loader;

    /**
     * The builder in use.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Whether cancel has been requested.
     */
    private volatile boolean cancelled;

    /**
     * The local broadcast manager used to notify the Activity of our status.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Instantiates a new playlist manager.
     */
    public Audio611529_PlaylistManager() {
        // This name is given to the IntentService worker thread. onHandleIntent runs there one
        // intent at a time.
        super("Audio611529_PlaylistManager");
    }

    /**
     * Initializes this service. Acquires the local broadcast manager to send messages back to
     * the Activity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach only receivers inside this
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles cleaning up resources when the service is stopped. Cancels a load or an
     * expansion that is still running.
     */
    @Override
    public void onDestroy() {
        // Leave the loader alone while saving.
        if (status != PlaylistStatus.SAVING) {
            // Ensure any loading or saving is stopped.
            if (loader != null) {
                // Only a store that is still loading or saving is marked cancelled.
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Processes any actions sent to this service that are not being processed
     * in onHandleIntent(). Handles canceling a playlist load/save in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while onHandleIntent is still busy with an earlier intent. Nothing in this
        // class clears cancelled afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel loading/expanding/saving if the cancel action is received.
            if (ACTION_CANCEL.equals(action)) {
                // Set cancel on everything
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles working with the service passed via intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Process actions for loading.
                setStatus(PlaylistStatus.LOADING);
                // Get the filename for the playlist to load and the maximum age
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 h, which is 86,400,000 ms. A value of 0 or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // Validate the parameters passed as extras.
                if (filename != null && !"".equals(filename)) {
                    // The cancel check below covers the flag set by onStartCommand, the loader's
                    // own state, and any expander left from an earlier expansion.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Make sure that loading the playlist wasn't canceled
                    if ((cancelled) || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading was canceled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the error.
                        broadcastError(filename, null);
                    } else {
                        // Check if we have something to broadcast
                        if (playlist != null) {
                            // Broadcast a successful loading of the playlist
                            if (playlist != null) {
                                // Create a simple intent for communicating to any Activity
                                // whether we're in good status or bad.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the loaded playlist for use by the service.
                                currentPlaylist = playlist;
                                // Return the filename and playlist used to load.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // Only the id travels in the broadcast. Receivers get the playlist
                                // itself from getCurrentPlaylist().
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Broadcast the intent
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Create a simple intent for communicating to any Activity
                            // whether we're in good status or bad.
                            Intent broadcastIntent = new Intent();
                            // The status sent here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Include the current status.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            // Return the filename used to load.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast the intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Invalid parameters were passed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast the error.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Process actions for expanding.
                setStatus(PlaylistStatus.EXPANDING);
                // Assume we're expanding the current playlist
                Playlist playlist = Audio611529_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // The id is captured before expanding, so error broadcasts name the playlist
                    // that was being expanded.
                    String currentPlaylistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Get playlist parameters
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If the filename is an empty string we won't be saving after it is expanded.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        // Expanding was canceled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the error, once.
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Parameters look valid, proceed with expansion.
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onDestroy and the cancel
                            // action can reach it while addItems runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy information from the base playlist.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.ownerName = playlist.ownerName;
                                builder.source = playlist.source;
                                builder.coverUrl = playlist.coverUrl;
                                // The new builder gets its id and name from the constructor and
                                // the remaining metadata here.
                                builder.updated = playlist.updated;
                                // Expand the playlist.
                                newPlaylist = builder.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Make sure that expanding the playlist wasn't canceled
                    if ((expander != null && expander.isCancelled())) {
                        // Expanding was canceled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the error.
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        // Set the new status
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. currentPlaylist is switched
                        // to it just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Save the current playlist
                        if (newPlaylist != null) {
                            // Create a simple intent for communicating to any Activity
                            // whether we're in good status or bad.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the new playlist and broadcast it to listeners.
                            Audio611529_PlaylistManager.currentPlaylist = newPlaylist;
                            // Return the new playlist id.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            // Broadcast the intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners first see
                        // EXPANDED and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Expanding the playlist produced a null playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast the error.
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Current playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Process actions for saving.
                setStatus(PlaylistStatus.SAVING);
                // Assume we're saving the current playlist to a file
                Playlist playlist = Audio611529_PlaylistManager.currentPlaylist;
                // If there is no current playlist or the filename is null or empty, savePlaylist
                // broadcasts ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the load is cancelled, failed, stale, missing or hit an I/O error. The
        // status set here tells which.
        Playlist playlist = null;
        // Get a new instance of the loader.
        loader = new Playlist.PlaylistFileStore();
        // The loader will parse the playlist file.
        if (loader != null) {
            try {
                // Load the playlist from the file specified.
                final long currentTimeMillis = System.currentTimeMillis();
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                loader.load(Audio611529_PlaylistManager.this, filename);
                // A cancelled load that throws nothing leaves the status at LOADING and returns
                // null; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillis = currentTimeMillis - loader.modifiedAt;
                    // A modification time in the future gives a negative age, and that also counts
                    // as stale. For example, with a maximum age of 86,400,000 ms, a file modified
                    // 25 h ago is STALE.
                    if ((maxAgeMillisecs > 0) && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                        // The playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        // No playlist to return.
                    } else {
                        // Get the loaded playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a file store holding the playlist to save.
            loader = new Playlist.PlaylistFileStore(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to the file specified.
                    loader.save(Audio611529_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Create a simple intent for communicating to any Activity
                    // whether we're in good status or bad.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Return the filename used to save.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Exit this method, everything came out fine.
                    return;
                } catch (IOException e) {
                    // The error falls through to the ERROR_SAVING broadcast below.
                    e.printStackTrace();
                }
            }
        }
        // Something went wrong with saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast the error.
        broadcastError(filename, null);
    }

    /**
     * Sets the status to whatever is passed in. This will not notify any listeners of the change.
     */
    private void setStatus(PlaylistStatus status) {
        // Set this classes internal playlist status
        this.status = status;
        // Save the status to the preferences so other classes can always determine the status.
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // The preferences file name is ACTION_PREFIX without its trailing dot. getStatus must use
        // the same name.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the current status
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Gets the status of the playlist manager from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio611529_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist, or null if none has been set yet.
     */
    static Playlist getCurrentPlaylist() {
        return Audio611529_PlaylistManager.currentPlaylist;
    }

    /**
     * True if the playlist manager is working on expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, which keeps its last value after the service stops. A
        // process killed mid-expansion leaves EXPANDING.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True if the playlist manager is working on loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True if the playlist manager is working on saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates a command for the playlist manager requesting it load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Create an intent to start the document loading service.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio611529_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 turns off the staleness check, so a saved file loads whatever its
        // age.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Broadcasts an error to any listeners.
     */
    private void broadcastError(String filename, String playlistId) {
        // Create a simple intent for communicating to any
        // Activity any serious problem.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so setStatus must be called before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the playlist manager action prefix for broadcasting intents.
     */
    public static String getActionPrefix() {
        // Receivers build the broadcast action names from this prefix.
        return ACTION_PREFIX;
    }
}
