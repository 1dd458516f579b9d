/*
 * Runs the Audio611532 playlist manager through real screen launches: the first launch expands the
 * playlist, saves it as JSON in the app's files and records its status. Later tests edit that file
 * between launches, and the rows show which path a launch took: a changed title means the file was
 * loaded, while the original titles mean the list was expanded again. Other tests set the stored
 * status by hand, use the refresh menu item, or start LOAD intents directly and collect the STATUS
 * extras of the broadcasts.
 */
package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    private static final String FILE = "Audio611532_playlist.json";
    private final Host host = new Host();

    private File saved() {
        return host.app.getFileStreamPath(FILE);
    }

    private PlaylistStatus status() {
        return Audio611532_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void aFirstStartExpandsAndSavesAndALaterStartLoadsTheFile() throws Exception {
        ActivityController<Audio611532> first = host.launch(Audio611532.class);
        // A first launch with no saved file is expected to expand, save, leave SAVED as the status
        // and show four rows in that order.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(saved().exists());
        assertEquals(Arrays.asList("Duet", "Call", "Answer", "Duet radio"), Host.rows(first.get()));
        // Stopping and delivering lets any pending work finish before the file is edited.
        first.pause().stop();
        host.deliver();

        String json = new String(Files.readAllBytes(saved().toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            // Changing Answer to Reply marks the file, so seeing Reply on the next launch shows
            // the file was loaded rather than expanded again.
            out.write(json.replace("\"Answer\"", "\"Reply\"").getBytes("UTF-8"));
        }
        AppCompatActivity second = host.launch(Audio611532.class).get();
        assertEquals(Arrays.asList("Duet", "Call", "Reply", "Duet radio"), Host.rows(second));
    }

    @Test
    public void aStaleOrBrokenFileIsExpandedAgain() throws Exception {
        host.launch(Audio611532.class);
        String json = new String(Files.readAllBytes(saved().toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(json.replace("\"Answer\"", "\"Reply\"").getBytes("UTF-8"));
        }
        // Dating the file two days back makes it stale: the next launch is expected to expand
        // again, which brings Answer back and saves again.
        assertTrue(saved().setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
        AppCompatActivity again = host.launch(Audio611532.class).get();
        assertEquals(Arrays.asList("Duet", "Call", "Answer", "Duet radio"), Host.rows(again));
        assertEquals(PlaylistStatus.SAVED, status());

        // Registered before the file is broken, so that the failed load's broadcast is caught.
        List<String> notLoaded = statuses("Audio611532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            // Truncated JSON: the screen must still show all four rows, and exactly one
            // PLAYLIST_NOT_LOADED with ERROR_LOADING is expected.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertEquals(4, Host.rows(host.launch(Audio611532.class).get()).size());
        assertEquals("[ERROR_LOADING]", notLoaded.toString());
    }

    @Test
    public void aStatusLeftByAProcessKilledMidExpansionStillLoadsTheList() {
        host.launch(Audio611532.class).pause().stop();
        host.deliver();
        // Leaves EXPANDING in the manager's preferences, as a process that died during expansion
        // would. A new Host's launch must still show four rows and must not leave a progress view
        // on the refresh item.
        host.app.getSharedPreferences("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        AppCompatActivity screen = new Host().launch(Audio611532.class).get();
        assertEquals(4, Host.rows(screen).size());
        assertNull("no progress is left", ScreenStartTest.menu(screen).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aRefreshEndingAfterTheScreenClosedReachesThePlayer() {
        ActivityController<Audio611532> screen = host.launch(Audio611532.class);
        // Refresh starts, and then the screen is stopped before the work is delivered; the player
        // must still receive the manager's current playlist, the very same object.
        screen.get().onOptionsItemSelected(ScreenStartTest.menu(screen.get()).findItem(R.id.refresh));
        screen.pause().stop();
        host.deliver();
        assertSame(Audio611532_PlaylistManager.getCurrentPlaylist(), host.audio.getPlaylist());
    }

    @Test
    public void refreshExpandsWithItsProgressIndicator() {
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        MenuItem refresh = ScreenStartTest.menu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item carries an action view as a progress indicator while the expansion
        // runs, and loses it once the expansion is delivered and saved.
        assertNotNull("progress shows while expanding", refresh.getActionView());
        host.deliver();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, Host.rows(screen).size());
    }

    /** The status extras of the playlist managers' broadcasts of that action. */
    private List<String> statuses(String action) {
        // The list fills as broadcasts arrive, so it has to be registered before the action that
        // sends them and read after host.deliver.
        final List<String> statuses = new ArrayList<String>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status key is the same for every manager; only the action names differ by
                // screen.
                statuses.add(intent.getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS"));
            }
        }, Host.filter("com.evletix.duetgery.populerfttasya." + action));
        return statuses;
    }

    @Test
    public void aLoadWithoutFilenameOrOfABrokenFileReportsErrorLoading() throws Exception {
        List<String> errors = statuses("Audio611529.PlaylistManager.broadcast.ERROR");
        // A LOAD intent with no filename is expected to report ERROR_LOADING on the ERROR
        // broadcast.
        Intent load = new Intent("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.action.LOAD", null, host.app, Audio611529_PlaylistManager.class);
        Robolectric.buildIntentService(Audio611529_PlaylistManager.class, load).create().handleIntent();
        host.deliver();
        assertEquals("[ERROR_LOADING]", errors.toString());

        List<String> notLoaded = statuses("Audio611529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A file holding only an opening brace is expected to fail in a different way, reporting
        // ERROR_LOADING on PLAYLIST_NOT_LOADED instead.
        try (FileOutputStream out = host.app.openFileOutput("Audio611529_playlist.json", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        load = Audio611529_PlaylistManager.createLoadIntent(host.app, "Audio611529_playlist.json");
        Robolectric.buildIntentService(Audio611529_PlaylistManager.class, load).create().handleIntent();
        host.deliver();
        assertEquals("[ERROR_LOADING]", notLoaded.toString());
    }
}
