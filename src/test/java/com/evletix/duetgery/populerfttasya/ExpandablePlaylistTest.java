package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.util.Arrays;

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
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(saved().exists());
        assertEquals(Arrays.asList("Duet", "Call", "Answer", "Duet radio"), Host.rows(first.get()));
        first.pause().stop();
        host.deliver();

        String json = new String(Files.readAllBytes(saved().toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(json.replace("\"Answer\"", "\"Reply\"").getBytes("UTF-8"));
        }
        AppCompatActivity second = host.launch(Audio611532.class).get();
        assertEquals(Arrays.asList("Duet", "Call", "Reply", "Duet radio"), Host.rows(second));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        host.launch(Audio611532.class);
        String json = new String(Files.readAllBytes(saved().toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(json.replace("\"Answer\"", "\"Reply\"").getBytes("UTF-8"));
        }
        assertTrue(saved().setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
        AppCompatActivity again = host.launch(Audio611532.class).get();
        assertEquals(Arrays.asList("Duet", "Call", "Answer", "Duet radio"), Host.rows(again));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshExpandsWithItsProgressIndicator() {
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        MenuItem refresh = ScreenStartTest.menu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull("progress shows while expanding", refresh.getActionView());
        host.deliver();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, Host.rows(screen).size());
    }

    @Test
    public void aLoadWithoutFilenameReportsErrorLoading() {
        final String[] status = new String[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS");
            }
        }, Host.filter("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.ERROR"));
        Intent load = new Intent("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.action.LOAD", null, host.app, Audio611529_PlaylistManager.class);
        Robolectric.buildIntentService(Audio611529_PlaylistManager.class, load).create().handleIntent();
        host.deliver();
        assertEquals("ERROR_LOADING", status[0]);
    }
}
