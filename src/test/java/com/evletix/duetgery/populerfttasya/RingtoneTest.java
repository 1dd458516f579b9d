/*
 * Sets rows as the ringtone, notification or alarm sound through the screen's context menu, where
 * the group picks the type and the item id picks the row. Before each test, storage is mounted,
 * byte streams are registered for media rows 1 to 3 to capture what gets copied, the app is
 * allowed to write settings, and a local receiver records each result broadcast. defaultSound
 * reads the system default back with RingtoneManager and maps its media id to the matching insert
 * and captured stream. Write access to external storage is granted in some tests and not in
 * others, which lets the permission path be checked.
 */
package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context-menu group ids for the three sound types; ALARM also serves as the request code for
     * the permission result.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    private final Host host = new Host();
    /**
     * Holds only the last dot-separated part of each action, RINGTONE_SET or ERROR.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * The stream at index id − 1 receives the bytes written to media row id.
     */
    private final List<ByteArrayOutputStream> written = new ArrayList<ByteArrayOutputStream>();

    @Before
    public void allowWritingSettings() {
        // Built with Host.filter so that the default category the app's broadcasts carry still
        // matches.
        IntentFilter results = Host.filter("com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_SET");
        results.addAction("com.evletix.duetgery.populerfttasya.SetRingtoneService.ERROR");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One stream for each insert a test can make; defaultSound takes media id N to be the Nth
        // insert.
        for (int id = 1; id <= 3; id++) {
            written.add(new ByteArrayOutputStream());
            shadowOf(host.app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), written.get(id - 1));
        }
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Registered after the Host cleared the manager, so this receiver is on the same instance
        // the app uses in this test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // ".ERROR" is recorded as ERROR.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, results);
    }

    private void choose(AppCompatActivity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // deliver follows, so a service started by the choice runs before the test checks
        // anything.
        screen.onContextItemSelected(item);
        host.deliver();
    }

    /**
     * The track that the default sound of that type points at, as the media store holds it: its
     * folder and name, and its size; null when there is none.
     */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        if (uri == null) {
            return null;
        }
        // The media id is the uri's last segment; for example, a uri ending in /2 points at the
        // second insert, at index 1.
        int id = Integer.parseInt(uri.getLastPathSegment());
        ContentValues values = inserts.get(id - 1).getContentValues();
        // For example, this gives "Ringtones/morning.wav 8044": the relative path, the file name,
        // and the number of bytes written to that row.
        return values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                + " " + written.get(id - 1).size();
    }

    @Test
    public void aRowBecomesTheRingtoneOnBothScreens() {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Row 0 of Popular Songs is Morning; it is the first insert, marked as a ringtone.
        choose(host.launch(Audio611529.class).get(), RINGTONE, 0);
        assertEquals("Ringtones/morning.wav 8044", defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // The second set replaces the ringtone with Duet, the second insert, and each successful
        // set sends one broadcast.
        choose(host.launch(Audio611532.class).get(), RINGTONE, 0);
        assertEquals("Ringtones/duet.wav 8044", defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void notificationAndAlarmTakeTheirOwnType() {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        // On Duets, row 1 is Call and row 2 is Answer; setting them leaves the ringtone default
        // untouched.
        choose(screen, NOTIFICATION, 1);
        choose(screen, ALARM, 2);
        assertEquals("Notifications/call.wav 8044", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms/answer.wav 8044", defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamAndMissingStorageAreRefused() {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppCompatActivity screen = host.launch(Audio611532.class).get();
        // Row 3 is the live stream, which is refused with a toast.
        choose(screen, NOTIFICATION, 3);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, a file-backed row is refused too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, ALARM, 0);
        assertEquals("There is no external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDeniedPermissionSetsNothing() {
        for (Class<? extends AppCompatActivity> type : new Class[] { Audio611529.class, Audio611532.class }) {
            AppCompatActivity screen = host.launch(type).get();
            // No write permission was granted, so the choice leads to a permission request whose
            // denial is fed back here under the ALARM request code.
            choose(screen, ALARM, 0);
            screen.onRequestPermissionsResult(ALARM, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { PackageManager.PERMISSION_DENIED });
            host.deliver();
            assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
            assertTrue(broadcasts.isEmpty());
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedLeavesNoRow() throws Exception {
        StreamServer server = new StreamServer(18000, 100, 128, "Duet radio", new byte[0]);
        try {
            Intent intent = new Intent(host.app, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://127.0.0.1:18000/songs/gone.wav", "Gone", "", AudioItem.Source.URL));
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // SetRingtoneService is neither of the Host's audio services, so deliver runs it as an
            // IntentService.
            host.app.startService(intent);
            host.deliver();
        } finally {
            // The server is stopped even when the service throws.
            server.stop();
        }
        assertEquals("[ERROR]", broadcasts.toString());
        ShadowContentResolver store = shadowOf(host.app.getContentResolver());
        // The copy failed after the row was inserted, so that single row must be deleted again,
        // leaving no default and one ERROR broadcast.
        assertEquals(1, store.getInsertStatements().size());
        List<ShadowContentResolver.DeleteStatement> deleted = store.getDeleteStatements();
        assertEquals("the inserted row is deleted", 1, deleted.size());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), deleted.get(0).getUri());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
