/*
 * Checks that each launcher screen opens with its toolbar title, its row titles, an idle control
 * bar and its menu items; only the expandable Duets list offers refresh. Both screens are launched
 * from one Host. menu and text are shared helpers that the playback tests also use.
 */
package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Test
    public void eachScreenOpensWithTitleRowsControlBarAndMenu() {
        Host host = new Host();
        AppCompatActivity popular = host.launch(Audio611529.class).get();
        assertScreen(popular, "Popular Songs", Arrays.asList("Morning", "River", "Evening"));
        assertNull("a plain list has no refresh", menu(popular).findItem(R.id.refresh));

        AppCompatActivity duets = host.launch(Audio611532.class).get();
        assertScreen(duets, "Duets", Arrays.asList("Duet", "Call", "Answer", "Duet radio"));
        assertNotNull("an expandable list has refresh", menu(duets).findItem(R.id.refresh));
    }

    private static void assertScreen(AppCompatActivity screen, String title, java.util.List<String> rows) {
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(rows, Host.rows(screen));
        // An idle bar shows no track, zero times, play rather than pause, and a disabled seekbar.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        Menu menu = menu(screen);
        for (int id : new int[] { R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode_on, R.id.repeat_mode_all }) {
            assertNotNull(menu.findItem(id));
        }
    }

    static Menu menu(AppCompatActivity screen) {
        // The menu is the toolbar's own, since the screens keep their items there.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
