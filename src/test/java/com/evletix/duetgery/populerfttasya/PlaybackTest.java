/*
 * Drives playback the way a user would: tapping rows, the play, pause, next, previous, repeat and
 * shuffle controls, and the toolbar's menu items. After each action, deliver lets the services
 * handle the intents it caused. runFor moves the main looper's clock so that the Host's two-second
 * tracks advance and end. The assertions read both the screen's views and the state of the Host's
 * AudioService. The menu and text helpers come from ScreenStartTest.
 */
package com.evletix.duetgery.populerfttasya;

import static com.evletix.duetgery.populerfttasya.ScreenStartTest.menu;
import static com.evletix.duetgery.populerfttasya.ScreenStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Not final, because the shuffle test replaces it with a new Host to stand for a new app
     * process.
     */
    private Host host = new Host();

    private static void tapRow(AppCompatActivity screen, int index) {
        // Called for its side effect: laying out the list creates the child views, and without
        // that there would be no row at that index to click.
        Host.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
    }

    private void tap(AppCompatActivity screen, int id) {
        // Unlike tapRow, this also delivers, so the service has already acted when the caller
        // checks the screen.
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private static void runFor(long millis) {
        // idleFor advances the paused main looper's clock and runs every task that falls due in
        // that time, which is how track time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean playing(AppCompatActivity screen) {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    @Test
    public void aTappedRowPlaysAndTheBarFollowsPauseAndResume() {
        // Both screens share one Host, so each pass ends with stop, leaving the shared service
        // stopped for the next one.
        for (Class<? extends AppCompatActivity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            AppCompatActivity screen = host.launch(type).get();
            tapRow(screen, 1);
            host.deliver();
            String title = Host.rows(screen).get(1);
            assertEquals(title, text(screen, R.id.track_title));
            assertTrue(playing(screen));
            assertEquals("0:02", text(screen, R.id.time_total));
            assertTrue(screen.findViewById(R.id.seekbar).isEnabled());

            // Pausing at 1100 ms means that after resuming the position must be at least 1000,
            // which shows the track did not restart from zero.
            runFor(1100);
            tap(screen, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
            assertTrue(!playing(screen));
            // Right after the pause the time is hidden; the check after 500 ms more expects the
            // blink to have shown it again.
            assertEquals("paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            runFor(500);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

            tap(screen, R.id.play);
            assertTrue(playing(screen));
            assertTrue("resumed where it paused", host.audio.getCurrentPosition() >= 1000);
            runFor(1000);
            assertEquals("playing time is steady", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            // The item is taken from the toolbar's menu and passed straight to the handler; the
            // deliver call that follows brings the stop to the service.
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
            host.deliver();
            assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        }
    }

    @Test
    public void atATracksEndTheNextPlaysByRepeatMode() {
        // The list is Morning, River, Evening; playing River for 2100 ms reaches Evening, and 2100
        // ms more runs past the last track.
        AppCompatActivity screen = host.launch(Audio611529.class).get();
        tapRow(screen, 1);
        host.deliver();
        runFor(2100);
        assertEquals("Evening", text(screen, R.id.track_title));
        runFor(2100);
        assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, host.audio.getState());

        // The first tap sets repeat to the current song, so Evening starts over when it ends and
        // the state stays Playing.
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(screen, 2);
        host.deliver();
        runFor(2100);
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        // The second tap sets repeat to all songs, so Evening at its end wraps around to Morning.
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        runFor(2100);
        assertEquals("Morning", text(screen, R.id.track_title));

        // From Morning, next gives River and previous goes back to Morning.
        tap(screen, R.id.next);
        assertEquals("River", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Morning", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossANewScreen() {
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        tapRow(screen, 0);
        host.deliver();
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.getPlaylistOrder());
        // No deliver follows the menu choice, yet the service already reports ALL_TRACKS.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // The new screen uses the same Host and service, so its menu checks can only come from the
        // service's kept state.
        AppCompatActivity again = host.launch(Audio611532.class).get();
        Menu menu = menu(again);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() {
        // Stopping at the end of each pass means the second screen's play starts from a stopped
        // service.
        for (Class<? extends AppCompatActivity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            AppCompatActivity screen = host.launch(type).get();
            tap(screen, R.id.play);
            assertEquals(Host.rows(screen).get(0), text(screen, R.id.track_title));
            assertTrue(playing(screen));
            screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
            host.deliver();
        }
    }

    /**
     * Each reopened screen, in a new app process, plays its list through from where its cursor
     * stands; some drawn order is no rotation of the list's.
     */
    @Test
    public void aKeptShuffleDrawsTheOrderOfEachNewScreensList() {
        // Shuffle is turned on in the first Host; every later Host is new, so it must find the
        // setting kept.
        ActivityController<Audio611529> first = host.launch(Audio611529.class);
        tap(first.get(), R.id.indicator_shuffle);
        first.pause().stop();
        for (Class<? extends AppCompatActivity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            boolean drawn = false;
            // A random order can happen to be a rotation of the list, so each screen is reopened
            // up to 30 times until one order is not.
            for (int reopened = 0; reopened < 30 && !drawn; reopened++) {
                host = new Host();
                ActivityController<? extends AppCompatActivity> controller = host.launch(type);
                AppCompatActivity screen = controller.get();
                List<String> rows = Host.rows(screen);
                List<String> played = new ArrayList<String>();
                // Play and then next n − 1 times gives n titles, one per row.
                tap(screen, R.id.play);
                played.add(text(screen, R.id.track_title));
                for (int i = 1; i < rows.size(); i++) {
                    tap(screen, R.id.next);
                    played.add(text(screen, R.id.track_title));
                }
                // With distinct row titles and exactly n titles played, matching sets mean no row
                // was played twice.
                assertEquals(new HashSet<String>(rows), new HashSet<String>(played));
                List<String> twice = new ArrayList<String>(rows);
                twice.addAll(rows);
                // The list written out twice holds every rotation as a run; for example, with A B
                // C the doubled list A B C A B C contains B C A, but not A C B, so only A C B
                // counts as drawn.
                drawn = Collections.indexOfSubList(twice, played) == -1;
                // The screen is stopped and its starts handled before the next Host takes over.
                controller.pause().stop();
                host.deliver();
            }
            assertTrue(type.getSimpleName() + " plays a drawn order", drawn);
        }
    }

    @Test
    public void shareSendsThePlayingTrackOrTheRow() {
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        // Row 0, Duet, is playing, so the menu's share uses the playing track.
        tapRow(screen, 0);
        host.deliver();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to Duet", sharedText(screen));

        // The item id is the row, here row 3, Duet radio; group 4 is the group this test uses for
        // sharing a row.
        RoboMenuItem row = new RoboMenuItem(3);
        row.setGroupId(4);
        screen.onContextItemSelected(row);
        assertEquals("Listening to Duet radio http://127.0.0.1:18000/stream", sharedText(screen));
    }

    private static String sharedText(AppCompatActivity screen) {
        // The share intent must be the next started activity, with the action SEND itself and not
        // wrapped in another intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
