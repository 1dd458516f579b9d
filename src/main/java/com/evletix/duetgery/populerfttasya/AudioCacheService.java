/*
 * Keeps a map of downloaded audio entries for the selected cache file, and drives helper services
 * that load, save and update cache files and download entries. Work goes out as intents to
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader. Their results come back
 * as local broadcasts to four inner receivers, which update the current AudioCacheMap and send
 * this service's own broadcasts. Maps are passed between components by name through a static
 * registry, and a map is put there before a saver is started for it. Status changes mark the cache
 * dirty, and a dirty cache is saved when the download count drains and on destroy; while downloads
 * are counted, the service runs in the foreground with one progress notification.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHolder {

    /**
     * Name of the active cache file, empty until switchCache sets it. Save and load requests
     * without a name fall back to it. Download intents carry it so the downloader receiver can
     * tell results for this cache from results for another cache.
     */
    private String currentFileName = "";
    /**
     * When a save ends in any outcome, a loader is started for this name and the name is cleared.
     * It is also cleared when startLoader or a LOADED result covers the same name.
     */
    private String pendingFileName = "";
    /**
     * Attached to every map made current, so a map's own delete result becomes a DELETED broadcast
     * or an ERROR broadcast with a message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };


    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * All receivers and outgoing broadcasts go through LocalBroadcastManager, so they stay within
     * this process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when there is none. It blocks a second save of the same
     * name and filters saver results, so only the matching result counts.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty. It blocks a repeat load of the same name and filters
     * loader results for cancel, not-found and error.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Dirty flag split over two times: hasPendingChange is true when lastStatusChange is later
     * than lastSaveTime. For example, a change at 1000 and a save at 900 leave the cache dirty; a
     * SAVED result at 1200 makes it clean again.
     */
    private long lastStatusChange;
    private long lastSaveTime;
    /**
     * The map in use. switchCache and adoptCache replace it, and onDestroy sets it to null, which
     * is why the accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Count of enqueueDownload calls that hold the foreground notification; finishDownload lowers
     * it and never lets it go below zero.
     */
    private int activeDownloads;
    /**
     * URIs queued here or reported as downloading, or null when there are none. enqueueDownload
     * uses it to skip duplicates, and the receivers use it to decide whether a finished download
     * releases a count.
     */
    private Set<String> pendingUrls;
    /**
     * Static registry shared by the whole process, created on first put. Because it is a
     * ConcurrentHashMap, it holds no null keys or values, so putCacheMap treats a null map as a
     * removal.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and up. The id "audio_cache" must match the channel id
        // passed to the builder in getNotificationBuilder, or notifications on those versions have
        // no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map. This only replaces it when it is null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // statusForwarder is declared further down, but every instance field initializer has run
        // before onCreate, so it is non-null here. From now on, every status change on this map
        // marks the cache dirty.
        cacheMap.statusListener = statusForwarder;
        // Each receiver below listens for one helper's result actions with CATEGORY_DEFAULT,
        // matching the category those broadcasts carry. Each receiver is unregistered in
        // onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty saving name means no save is in flight, so the first startSaver call is
                // not blocked.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_CACHE_LOADED);
            intentFilter.addAction(ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(ACTION_CACHE_CANCELLED);
            intentFilter.addAction(ACTION_CACHE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    public static final String ACTION_SAVE_CACHE = "com.evletix.duetgery.populerfttasya.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.evletix.duetgery.populerfttasya.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.evletix.duetgery.populerfttasya.AudioCache.action.START";

    public static final String EXTRA_FILENAME = "com.evletix.duetgery.populerfttasya.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.evletix.duetgery.populerfttasya.extra.ONLY_IF_CHANGED";
    private static final String ACTION_SET_ITEM = "com.evletix.duetgery.populerfttasya.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_URL = "com.evletix.duetgery.populerfttasya.extra.FROM_URI";
    public static final String ACTION_DELETE = "com.evletix.duetgery.populerfttasya.AudioCache.action.DELETE";
    private static final String EXTRA_OVERWRITE = "com.evletix.duetgery.populerfttasya.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.evletix.duetgery.populerfttasya.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evletix.duetgery.populerfttasya.extra.AUTOPLAY_INTENT";

    /**
     * Dispatches on the action. START_NOT_STICKY means the system does not recreate the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do on start
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current cache file. If both are empty,
            // startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save runs only if a status change came after the last
            // completed save.
            boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            if (!changedOnly || hasPendingChange()) {
                startSave(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // As with saving, an empty result after the fallback makes startLoader do nothing.
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            enqueueDownload(intent.getStringExtra(EXTRA_URL), intent.getBooleanExtra(EXTRA_OVERWRITE,false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false),intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_URL));
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the current name only when it is dirty. It is called when the
     * download count drains and on destroy.
     */
    private void persistCurrent() {
        if (hasPendingChange()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void startSave(String name) {
        startSaver(name,cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The intent
     * carries only the name, so the map is first put in the static registry under that name.
     * ContextCompat starts the saver as a foreground service on API 26 and up, and as a plain
     * service before that.
     */
    private void startSaver(String fileName,AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName,map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Does nothing for an empty name or for the name already loading, so repeated requests during
     * one load start one loader. The loader is started as a plain service; its result arrives at
     * AudioCacheLoaderReceiver.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing it.
     */
    public static void putCacheMap(final String name,AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Asks the loader to load another cache file with the MERGE_AND_DELETE flag. The LOADED result
     * then goes to adoptCache. Files marked not found in preferences, and the current file, are
     * skipped.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                // The "notfound_" key in the "AudioCacheService" preferences is the one
                // markNotFound writes.
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName,false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE,true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered for the name, an empty map becomes current, is registered, and a
     * loader is started. When LOADED arrives for this name, switchCache runs again with merge set.
     * It then finds the registered map and, if that is a different instance, merges the
     * placeholder's entries into it. A registered map gets this service's listeners again before
     * use.
     */
    private void switchCache(String fileName,boolean merge) {
        AudioCacheMap temp = getCacheMap(fileName);
        if (temp == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusForwarder;
            putCacheMap(fileName,cacheMap);
            startLoader(fileName);
        } else {
            temp.deleteListener = mapListener;
            temp.statusListener = statusForwarder;
            if (merge && cacheMap != null && temp != cacheMap) {
                temp.merge(cacheMap);
            }
            cacheMap = temp;
        }
        // The name changes in both branches, even while the new file is still loading.
        currentFileName = fileName;
    }

    /**
     * Empty names are ignored. Re-selecting the current name does nothing. When a name is already
     * active, its map is registered and saved before switching without merge, unless it is still
     * loading: then its file and the map its loader registers are kept. When none is active
     * yet, entries collected before any selection are carried over by merging.
     */
    public void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    // A registered map is saved only when it is not still loading, so a
                    // half-loaded placeholder never overwrites the file.
                    if (!currentFileName.equals(loadingFileName)) {
                        putCacheMap(currentFileName,cacheMap);
                        startSave(currentFileName);
                    }
                } else {
                    switchCache(fileName,true);
                    return;
                }
            }
            // Reached after the previous cache was handled, or when cacheMap is null. For example,
            // going from active "a" to "b": "a" is registered and saved, then "b" becomes current,
            // and is loaded if nothing is registered for it.
            switchCache(fileName,false);
        }
    }

    private boolean hasPendingChange() {
        return lastStatusChange > lastSaveTime;
    }

    /**
     * The set is created on first use. Because it is an ArraySet, adding a URI again has no
     * effect.
     */
    private void trackPending(final String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    boolean isPending(final String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Queues a download without overwrite or autoplay. True means the entry is queued, already
     * pending, or already on disk.
     */
    public boolean download(String uri) {
        return enqueueDownload(uri,false,false,null);
    }

    /**
     * Built once and reused, so progress updates change the same builder and re-post it under one
     * notification id. It is ongoing and alerts once, so repeated progress posts make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // A URI already queued or downloading returns true at once and takes no count, so it can't
        // raise the notification count twice.
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every call that gets past the pending check increments the count and re-posts the same
        // notification id. Each call to startForeground with that id replaces the notification,
        // not adds one. A call that queues no download ends its count before returning.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a stored entry whose file still exists is marked READY and
            // announced as ALREADY_IN_CACHE, and its count is released at once. If the stored file
            // has gone, the entry is downloaded again.
            if (!overwrite && cacheMap.isStored(uri)) {
                String path = cacheMap.getPath(uri);
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_ALREADY_CACHED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_URL, uri);
                    intent1.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent1);
                    finishDownload();
                    return true;
                }
            }
            // Without a network, nothing is queued and false is returned.
            if (NetworkState.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_URL, uri);
                // The path is read back from the map after setPath, so the intent carries the
                // value as the map stores it.
                path = cacheMap.getPath(uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, path);
                downloadIntent.putExtra(EXTRA_ACCEPT, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY,autoPlay);
                // The result broadcasts carry this name back. If the active cache changes before
                // the download ends, the result no longer counts as a main download and goes to
                // the updater for the cache that queued it.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,intent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was. That argument only decides whether the already-cached check above runs.
                downloadIntent.putExtra(EXTRA_OVERWRITE,false);
                ArrayList<String> extraMimes = new ArrayList<String>();
                extraMimes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, extraMimes);
                startService(downloadIntent);
                // The count taken above stays held until a DOWNLOADED, CANCELLED or ERROR result,
                // or an updater result, for this URI releases it.
                trackPending(uri);
                return true;
            }
        }
        // Reached for a null map, a null or empty URI, or no network; the count taken above is
        // given back.
        finishDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request. It carries the URL, a timestamp and
     * the cache name, in the same form as the queuing intent. Other statuses are left alone.
     */
    public void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.evletix.duetgery.populerfttasya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_URL, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    public boolean deleteCached(final String uri) {
        // Needs a stored entry and a network connection. It returns true once those hold, even if
        // the path is empty and nothing is deleted.
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkState.isConnected() && cacheMap.isStored(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs as a FileDeleteTask, and the entry is updated in the callback.
                    // On success the entry is unmarked, set READY and announced as DELETED; on
                    // failure an ERROR with the path is broadcast.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            if (deleted) {
                                cacheMap.setStored(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file that is already gone is unmarked right away, with no broadcast.
                    cacheMap.setStored(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors fall back to an empty item, false or an empty path while cacheMap is null,
     * as it is after onDestroy. The setters then do nothing.
     */
    public CacheItem getItem(String uri) {
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        return (cacheMap != null) ? cacheMap.hasEntry(uri) : false;
    }

    public boolean isStored(final String uri) {
        return (cacheMap != null) ? cacheMap.isStored(uri) : false;
    }

    public void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setStored(url, flag);
        }
    }

    public void setItemValue(String url, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(url, value);
        }
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public String getItemPath(String uri) {
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

    /**
     * An optional extra listener, called after each status broadcast when it is set.
     */
    private CacheServiceHolder.StatusListener statusListener;
    /**
     * Every status change on the current map passes through here. It stamps lastStatusChange,
     * which makes the cache dirty, then broadcasts STATUS_CHANGE with the status's enum name and
     * the URI.
     */
    private CacheServiceHolder.StatusListener statusForwarder = new CacheServiceHolder.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastStatusChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_FILE_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri,status);
            }
        }
    };

    /**
     * Receivers are unregistered first, so late results can't change state during teardown.
     * Clearing savingFileName before persistCurrent means a save that was in flight does not block
     * the final save. The map's listeners are detached last, so a map still held in the static
     * registry stops calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles downloader results. A result is a main download when its cache name equals the
     * current one; otherwise it is applied only if the current map has an entry for the URI. Each
     * action is checked separately, but one intent has only one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String intentFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean mainDownload = intentFileName != null && intentFileName.equals(currentFileName);

            if ("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String intentUri = intent.getStringExtra(EXTRA_URL);
                if (intentUri != null && intentUri.length() > 0) {
                    if (mainDownload || cacheMap.hasEntry(intentUri)) {
                        final String intentPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(intentUri, CacheItem.Status.DOWNLOADING);
                        // Also tracks downloads that this instance did not queue, so their final
                        // result releases a count.
                        trackPending(intentUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_URL, intentUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, intentPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String intentUri = intent.getStringExtra(EXTRA_URL);
                if (intentUri != null && intentUri.length() > 0) {
                   if (mainDownload || cacheMap.hasEntry(intentUri)) {
                       final String intentPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStored(intentUri, true);
                        cacheMap.setStatus(intentUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the downloader result asks
                        // for autoplay; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                            PendingIntent play = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (play != null) {
                                try{
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count is released only for main downloads or tracked URIs. This
                        // keeps results for downloads not counted here from lowering another
                        // download's count; finishDownload also stops at zero.
                        boolean finishDownload = mainDownload || isPending(intentUri);
                        removePending(intentUri);
                        broadcastDownloaded(intentUri,intentPath);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // Any result for another cache file is passed to AudioCacheUpdater to record
                    // in that file, even if the current map also had the entry and was updated
                    // above.
                    if (!mainDownload) {
                        final String intentPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(intentFileName,intentUri,intentPath,intent);
                    }
                }
            }
            if ("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String intentUri = intent.getStringExtra(EXTRA_URL);
                if (intentUri != null && intentUri.length() > 0) {
                    if (mainDownload || cacheMap.hasEntry(intentUri)) {
                        long progressBytes = intent.getLongExtra("com.evletix.duetgery.populerfttasya.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evletix.duetgery.populerfttasya.extra.TOTAL_BYTES", 0);
                        final String intentPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path segment, for example
                        // "song.mp3" for ".../audio/song.mp3". It is re-posted under the same id,
                        // so it replaces the foreground notification.
                        String fileName = (intentPath != null) ? fileName(intentPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String intentUri = intent.getStringExtra(EXTRA_URL);
                if (intentUri != null && intentUri.length() > 0) {
                    if (mainDownload || cacheMap.hasEntry(intentUri)) {
                        cacheMap.setStatus(intentUri, CacheItem.Status.CANCELLED);
                        if (mainDownload || isPending(intentUri)) {
                            removePending(intentUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.evletix.duetgery.populerfttasya.FileDownloader.broadcast.ERROR".equals(action)) {
                String intentUri = intent.getStringExtra(EXTRA_URL);
                if (intentUri != null && intentUri.length() > 0) {
                    if (mainDownload || cacheMap.hasEntry(intentUri)) {
                        cacheMap.setStatus(intentUri, CacheItem.Status.ERROR);
                        // With a message, an ERROR broadcast carries it in the FILE extra; without
                        // one, a generic ERROR with an empty FILE extra is sent.
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorMessageIntent = new Intent();
                            errorMessageIntent.setAction(ACTION_ERROR);
                            errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorMessageIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorMessageIntent);
                        } else {
                            broadcastError();
                        }
                        if (mainDownload || isPending(intentUri)) {
                            removePending(intentUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when a merge-and-delete load ends. The loaded file's registered map takes in the
     * current map's entries, becomes current, and is registered under the current name, which
     * stays the same. Returns false if the name is empty or current, or if no map is registered
     * for it. For example, with current "main" and loaded "old": old's map merges main's, is
     * stored as "main", and "old" is deleted and marked not found.
     */
    private boolean adoptCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapListener;
                    map.statusListener = statusForwarder;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFileName, cacheMap);
                }
                // The file is looked up in the app's private files directory and deleted in the
                // background. The delete result is ignored.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean deleted) {
                        }
                    });
                    task.execute(path);
                }
                // Marking it not found makes mergeAndDelete skip this name from now on, and
                // removing the registry entry releases the loaded map under its old name.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The set is dropped when it becomes empty, which is why isPending and trackPending allow for
     * null.
     */
    private void removePending(final String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Stops at zero, so surplus calls can't make later counts go negative. For example, two queued
     * downloads give a count of 2; the first result drops it to 1 and keeps the notification; the
     * second drops it to 0, saves the cache if dirty, and removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistCurrent();
            stopForeground(true);
        }
    }

    void broadcastDownloaded(final String uri,final String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_URL,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs only when the cache name, URI and path are all non-empty. It copies every extra of the
     * downloader result, including any autoplay flag and PendingIntent, then sets the cache name,
     * key and path. ContextCompat starts it as a foreground service on API 26 and up.
     */
    private void startUpdater(String intentFileName, String intentUri, String intentPath, Intent intent) {
        if (intentFileName != null && !intentFileName.isEmpty() && intentUri != null && !intentUri.isEmpty() && intentPath != null && !intentPath.isEmpty()) {
            Intent loadIntent = new Intent("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                loadIntent.putExtras(intent.getExtras());
            }
            loadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentFileName);
            loadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.KEY", intentUri);
            loadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.PATH", intentPath);
            ContextCompat.startForegroundService(this, loadIntent);
        }
    }

    static final String ACTION_LOADED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.LOADED";
    static final String ACTION_SAVED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.CANCELLED";
    static final String ACTION_DELETED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.DELETED";
    public static final String EXTRA_ERROR_MESSAGE = "com.evletix.duetgery.populerfttasya.extra.ERROR_MESSAGE";
    public static final String ACTION_ERROR = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_CACHED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.DOWNLOADING";
    private static final String EXTRA_TO_PATH = "com.evletix.duetgery.populerfttasya.extra.TO_PATH";
    public static final String ACTION_DOWNLOADED = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.DOWNLOADED";
    private static final String EXTRA_FILE = "com.evletix.duetgery.populerfttasya.extra.FILE";
    public static final String ACTION_FILE_STATUS_CHANGE = "com.evletix.duetgery.populerfttasya.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.evletix.duetgery.populerfttasya.extra.STATUS";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evletix.duetgery.populerfttasya.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ACCEPT = "com.evletix.duetgery.populerfttasya.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evletix.duetgery.populerfttasya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.evletix.duetgery.populerfttasya.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evletix.duetgery.populerfttasya.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Result actions that loaderReceiver is registered for, as opposed to the AudioCache actions
     * this service broadcasts itself.
     */
    private static final String ACTION_CACHE_LOADED = "com.evletix.duetgery.populerfttasya.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CACHE_CANCELLED = "com.evletix.duetgery.populerfttasya.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_CACHE_ERROR = "com.evletix.duetgery.populerfttasya.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_FILE_NOT_FOUND = "com.evletix.duetgery.populerfttasya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    void broadcastLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_URL,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message extra, so listeners get no detail.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the entry's URI as fileName, and it goes out in the FILE extra next to the
     * message.
     */
    void broadcastErrorMessage(final String fileName, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
        intent.putExtra(EXTRA_FILE,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the flag that mergeAndDelete checks. apply writes to disk in the background, but
     * later reads in this process see the value at once.
     */
    private static void markNotFound(final Context context,final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only results for the save in flight count. SAVED stamps lastSaveTime, so the cache is clean
     * until the next status change, and sends this service's SAVED broadcast. Every outcome clears
     * savingFileName and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evletix.duetgery.populerfttasya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has three cases. A merge-and-delete result goes to adoptCache. A result for the
     * current file swaps in the loaded map by merge. A result for a file that is no longer current
     * only clears loadingFileName, so that file can be loaded again later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_CACHE_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                        boolean merged = adoptCache(fileName);
                        if (merged) {
                            // The merged map holds entries from both files, so it is marked dirty
                            // to be saved under the current name.
                            lastStatusChange = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastStatusChange = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if (ACTION_CACHE_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (ACTION_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete request, a missing file is only marked, so mergeAndDelete
                // won't ask for it again; no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (ACTION_CACHE_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are dropped without a broadcast or any change
                // of state.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a download in another cache file. SAVED sends any autoplay
     * intent and a DOWNLOADED broadcast. Every outcome releases a count only when the URI is
     * tracked here, so untracked results leave the count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        removePending(uri);
                        broadcastDownloaded(uri,path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri,path);
                    }
                }
            } else if ("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            } else if ("com.evletix.duetgery.populerfttasya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Takes the text after the last '/', or after the last '\\' if there is no '/'. For example,
     * "a/b.mp3" gives "b.mp3", "c:\\x.mp3" gives "x.mp3", and "song" stays "song".
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new AudioServiceBinder<AudioCacheService>(this);
    }
}
