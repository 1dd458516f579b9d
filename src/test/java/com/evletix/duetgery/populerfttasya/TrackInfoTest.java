/*
 * Opens a row's info dialog through context-menu group 6 and reads its sections, where a hidden
 * section reads as null. Tags for an asset are registered with Robolectric's metadata retriever
 * under the key that Host's descriptor transform gives that asset. The live-stream cases run a
 * StreamServer, or none, on the local port. Two tests replace the Host's inline AsyncTask executor
 * with a list, so fetches run only when the test runs them, and the test can cancel the dialog or
 * recreate the screen first.
 */
package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream row's URL, as the screen records it in lastBadHtml when its server cannot be
     * reached.
     */
    private static final String STREAM = "http://127.0.0.1:18000/stream";
    private final Host host = new Host();

    private Dialog askTrackInfo(AppCompatActivity screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Idling lets whatever the choice posted run, so the latest dialog is the progress dialog
        // or the info that has come back.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A section that is invisible or gone counts as absent.
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    private void tag(String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(asset)) {
            // The same descriptor, offset and length go through DataSource, so the key matches the
            // one an app read of this asset by descriptor would produce.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    @Test
    public void anAssetsTagsShowInTheDialog() throws Exception {
        tag("audio/morning.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Duo");
        tag("audio/morning.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        tag("audio/duet.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Two Voices");
        // Row 0 of Popular Songs is Morning, which has no album tag, so that section stays hidden.
        Dialog dialog = askTrackInfo(host.launch(Audio611529.class).get(), 0);
        assertEquals("Morning", section(dialog, R.id.title_text));
        assertEquals("Dawn Duo", section(dialog, R.id.artist_text));
        assertEquals(null, section(dialog, R.id.album_text));
        assertEquals("2021", section(dialog, R.id.year_text));
        assertEquals(null, section(dialog, R.id.shoutcast_text));
        assertEquals("A short rising tone", section(dialog, R.id.description_text));

        // Row 0 of Duets is Duet, which has only an album tag.
        dialog = askTrackInfo(host.launch(Audio611532.class).get(), 0);
        assertEquals(null, section(dialog, R.id.artist_text));
        assertEquals("Two Voices", section(dialog, R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        StreamServer server = new StreamServer(18000, 100, 128, "Evening duet", new byte[16]);
        try {
            Dialog dialog = askTrackInfo(host.launch(Audio611532.class).get(), 3);
            // The title joins the row's title and the server's current song, separated by a blank
            // line.
            assertEquals("Duet radio\n\nEvening duet", section(dialog, R.id.title_text));
            assertEquals("The stream is online\nListeners: 0 of 0 unique\nPeak listeners: 0\nMax listeners: 100\nBitrate: 128 kbps",
                    section(dialog, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedServerIsRememberedAndNotAskedAgain() throws Exception {
        Audio611532 screen = (Audio611532) host.launch(Audio611532.class).get();
        // With no server running, the fetch fails and the stream's URL is recorded.
        Dialog dialog = askTrackInfo(screen, 3);
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals("Duet radio", section(dialog, R.id.title_text));
        assertEquals(null, section(dialog, R.id.shoutcast_text));

        StreamServer server = new StreamServer(18000, 100, 128, "Evening duet", new byte[16]);
        try {
            dialog = askTrackInfo(screen, 3);
            assertEquals("Duet radio", section(dialog, R.id.title_text));
            // The recorded failure stops the screen from asking again, so a server that is now up
            // sees no requests.
            assertEquals(0, server.requests());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() {
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppCompatActivity screen = host.launch(Audio611529.class).get();
        // Tasks queued while the screen opened are thrown away, so that only the info fetch is run
        // below.
        held.clear();
        Dialog progress = askTrackInfo(screen, 1);
        // Cancelling before the fetch runs means its result must bring up no new dialog and leave
        // the screen not showing track info.
        progress.cancel();
        for (Runnable fetch : held) {
            fetch.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(((Audio611529) screen).showingTrackInfo);
    }

    @Test
    public void aPendingAssetsInfoIsFetchedAgainWhenTheScreenTurnsBeforeItsListLoads() {
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Audio611532> screen = host.launch(Audio611532.class);
        askTrackInfo(screen.get(), 0);
        // The first screen's fetch is discarded; only the one the recreated screen queues is run.
        held.clear();
        screen.recreate();
        // Android shows the kept progress dialog again; Robolectric keeps none, so it is shown here.
        screen.get().showDialog(3);
        for (Runnable fetch : held) {
            fetch.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Duet", section(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNothingPendingCloses() {
        for (Class<? extends AppCompatActivity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            AppCompatActivity screen = host.launch(type).get();
            // Dialog 3 is the progress dialog; with no fetch pending it removes itself and shows a
            // toast.
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
