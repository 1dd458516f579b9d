package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The index file's name inside the app's files; a test checks it exists through
     * getFileStreamPath after a download.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SONG = "http://127.0.0.1:18000/songs/duet.wav";
    /**
     * Used both as what the server returns for the song and as the bytes expected in the cached
     * file.
     */
    private static final byte[] AUDIO = "RIFF duet of two tones".getBytes();
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<String>();
    private StreamServer server;

    @Before
    public void serveAndListen() throws Exception {
        // Putting null for this name makes the next service read the index from disk, which the
        // reload in the first test depends on.
        AudioCacheService.putCacheMap(INDEX, null);
        server = new StreamServer(18000, 100, 128, "Duet radio", AUDIO);
        server.addFile("/songs/duet.wav", "audio/x-wav", AUDIO);
        server.addFile("/songs/page.html", "text/html", "<html></html>".getBytes());
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // .DOWNLOADED is recorded as DOWNLOADED.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, Host.filter("com.evletix.duetgery.populerfttasya.AudioCache.broadcast.DOWNLOADED"));
        host.launch(Audio611529.class);
    }

    @After
    public void stopServing() {
        server.stop();
    }

    /**
     * Starts the service with the DOWNLOAD action and the source uri as an extra, then calls
     * host.deliver before returning, because every caller checks the result straight away.
     */
    private void download(String uri) {
        Intent intent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", uri));
        host.deliver();
    }

    @Test
    public void aDownloadIsKeptStoredAndItsIndexLoadsBackInANewService() throws Exception {
        download(SONG);
        File file = new File(host.cache.getItemPath(SONG));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(host.cache.isStored(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(SONG).state);
        // The receiver was registered before the launch, so exactly one DOWNLOADED broadcast is
        // expected and any other would appear here.
        assertEquals("[DOWNLOADED]", broadcasts.toString());
        assertTrue("the index was saved", host.app.getFileStreamPath(INDEX).exists());
        // Asking again for a song that is already stored is expected to take the service out of
        // the foreground rather than download it again.
        download(SONG);
        assertTrue("a stored song leaves the foreground", shadowOf(host.cache).isForegroundStopped());

        // Dropping the held map makes the new service read the index file saved above, and it is
        // expected to give the same stored flag and the same path.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache(INDEX);
        host.deliver();
        assertTrue(fresh.isStored(SONG));
        assertEquals(file.getPath(), fresh.getItemPath(SONG));

        // Deleting must remove both the file on disk and the stored flag.
        host.cache.deleteCached(SONG);
        host.deliver();
        assertFalse(file.exists());
        assertFalse(host.cache.isStored(SONG));
    }

    /**
     * Writes an index named loading.dat that marks SONG stored, selects it, and then runs its
     * loader by hand. The cache is switched back to INDEX before the loader's result is delivered,
     * and the file must still mark SONG stored, so choosing another index while one loads must not
     * overwrite the first index's file.
     */
    @Test
    public void anotherCacheChosenWhileOneLoadsKeepsItsFile() throws Exception {
        AudioCacheService.putCacheMap("loading.dat", null);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(SONG, "/kept/duet.wav");
        other.setStored(SONG, true);
        other.write(host.app, "loading.dat");
        host.cache.selectCache("loading.dat");
        Intent load = shadowOf(host.app).getNextStartedService();
        // Other services may have been started before it, so intents are skipped until the
        // loader's own comes up.
        while (!load.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
            load = shadowOf(host.app).getNextStartedService();
        }
        // Run synchronously here so its result is waiting when the index is switched back.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        host.cache.selectCache(INDEX);
        host.deliver();
        assertTrue(AudioCacheMap.read(host.app, "loading.dat").isStored(SONG));
    }

    @Test
    public void aPageIsRefused() {
        // The server returns this path as text/html, and that download is expected to end in
        // ERROR, with no stored flag and no file at the item's path.
        String page = "http://127.0.0.1:18000/songs/page.html";
        download(page);
        assertEquals(CacheItem.Status.ERROR, host.cache.getItem(page).state);
        assertFalse(host.cache.isStored(page));
        assertFalse(new File(host.cache.getItemPath(page)).exists());
    }

    @Test
    public void aCancelStopsOnlyADownloadQueuedWhenItComes() throws Exception {
        // A cancel that reaches the service before the download runs is expected to leave it
        // CANCELLED, with no file and no DOWNLOADED broadcast.
        host.cache.enqueueDownload(SONG, false, false, null);
        host.cache.cancelDownload(SONG);
        host.deliver();
        assertEquals(CacheItem.Status.CANCELLED, host.cache.getItem(SONG).state);
        assertFalse(new File(host.cache.getItemPath(SONG)).exists());
        assertTrue(broadcasts.isEmpty());

        host.cache.enqueueDownload(SONG, false, false, null);
        // The next started service is taken to be the downloader's intent; running it by hand
        // finishes the download before the cancel is delivered.
        Intent ended = shadowOf(host.app).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, ended).create().get().onHandleIntent(ended);
        host.cache.cancelDownload(SONG);
        host.deliver();
        // The cancel arrives after the download already ended, so the item is expected to stay
        // DOWNLOADED, as the assertion's message says.
        assertEquals("the service still showed it queued", CacheItem.Status.DOWNLOADED, host.cache.getItem(SONG).state);
        // A further enqueue, this time with its first flag set, is still expected to end
        // DOWNLOADED with the same bytes on disk.
        host.cache.enqueueDownload(SONG, true, false, null);
        host.deliver();
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(SONG).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.cache.getItemPath(SONG)).toPath()));
    }

    @Test
    public void eachScreensCacheTaskMatchesEntriesWithTheFiles() throws Exception {
        // Each screen gets an index with its own track backed by a real temporary file and other
        // entries that point to paths that do not exist. After the launch, the screen's track must
        // be stored and a chosen entry with no file must be reset to NONE, not just unstored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends android.app.Activity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            // Audio611529 keeps morning.wav and is checked for river.wav; Audio611532 keeps
            // duet.wav and is checked for call.wav.
            String kept = (type == Audio611529.class) ? "audio/morning.wav" : "audio/duet.wav";
            AudioCacheMap map = new AudioCacheMap(null);
            File file = File.createTempFile("kept", ".wav");
            map.setPath(kept, file.getPath());
            map.setStatus(kept, CacheItem.Status.DOWNLOADED);
            map.setPath("audio/call.wav", "/nowhere/call.wav");
            map.setStatus("audio/call.wav", CacheItem.Status.DOWNLOADED);
            map.setPath("audio/river.wav", "/nowhere/river.wav");
            map.setStatus("audio/river.wav", CacheItem.Status.DOWNLOADED);
            // Another index is selected first, so this map is put under INDEX while INDEX is not
            // the selected cache, before the screen is launched.
            host.cache.selectCache("other.dat");
            AudioCacheService.putCacheMap(INDEX, map);
            host.launch(type);
            assertTrue(host.cache.isStored(kept));
            String gone = (type == Audio611529.class) ? "audio/river.wav" : "audio/call.wav";
            assertEquals(CacheItem.Status.NONE, host.cache.getItem(gone).state);
        }
    }

    /** A screen opened and closed before, so that its list is there before the new service's index. */
    @Test
    public void aScreensLaunchAloneMatchesTheIndexThatANewServiceLoads() throws Exception {
        // As before, but the entries go through setStored into an index file on disk and the map
        // held for that name is cleared, so a new Host's service reads the index while the
        // screen's list already exists. The screen's track must come out stored and the entry with
        // no file must not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends android.app.Activity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            host.launch(type).pause().stop();
            host.deliver();
            String kept = (type == Audio611529.class) ? "audio/morning.wav" : "audio/duet.wav";
            AudioCacheMap index = new AudioCacheMap(null);
            index.setPath(kept, File.createTempFile("kept", ".wav").getPath());
            index.setStatus(kept, CacheItem.Status.DOWNLOADED);
            index.setPath("audio/river.wav", "/nowhere/river.wav");
            index.setStored("audio/river.wav", true);
            index.setPath("audio/call.wav", "/nowhere/call.wav");
            index.setStored("audio/call.wav", true);
            index.write(host.app, INDEX);
            // With no map held for INDEX, the new service has to read the file that was just
            // written.
            AudioCacheService.putCacheMap(INDEX, null);
            Host fresh = new Host();
            fresh.launch(type);
            assertTrue(fresh.cache.isStored(kept));
            assertFalse(fresh.cache.isStored((type == Audio611529.class) ? "audio/river.wav" : "audio/call.wav"));
        }
    }
}
