/*
 * Gives the app a Robolectric environment that plays the host's part, so the tests can drive the
 * real screens and services. The constructor resets the local broadcast singleton, makes
 * AsyncTasks run inline, gives every media source a fixed two-second length, creates one
 * AudioService and one AudioCacheService, and registers them as bind targets. Tests call launch to
 * open a screen, then call deliver after each action. deliver drains the main looper and sends
 * each started-service intent to the shared service instances, or to a fresh IntentService whose
 * work it runs itself. Because the two services live as long as the Host, their state carries over
 * between screens launched from it.
 */
package com.evletix.duetgery.populerfttasya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android would do it: launches a screen from the manifest's launcher
 * entries, binds the app's services and delivers the intents that the app starts. The audio
 * device is Robolectric's MediaPlayer, which plays every source for two seconds.
 */
final class Host {
    /**
     * Tests count on this length: the total shows as "0:02", and running the clock for 2100 ms
     * carries playback past the end of a track.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per Host and reused for every bind and start, so repeat and shuffle state set
     * from one screen is seen by the next one.
     */
    final AudioService audio;
    final AudioCacheService cache;

    Host() {
        // This must come before the services are created, so that whatever they register goes to a
        // fresh manager and not to the one a previous test left behind.
        forgetLocalReceivers();
        // Each AsyncTask runs to completion inside execute on the calling thread; TrackInfoTest
        // replaces this with a list when it needs to hold fetches back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset descriptor maps to a key that depends only on its offset, so the same asset
        // gives the same key each time it is opened; TrackInfoTest relies on this to attach tags
        // to an asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The second argument is the preparation delay, and zero means prepare finishes without
        // any clock time passing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // create runs only onCreate; every start command reaches the service later, through
        // deliver.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each action the app binds AudioService with gets its own registration, built from the
        // service's own onBind for that intent.
        for (String action : new String[] { "START", "PLAY" }) {
            bind(new Intent("com.evletix.duetgery.populerfttasya.audio.action." + action, null, app, AudioService.class), audio);
        }
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, android.app.Service service) {
        // onBind is called here once, and its binder is handed back for every later bind with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** A new app process has no receivers of earlier tests' services. */
    private static void forgetLocalReceivers() {
        try {
            // Clearing the support library's static instance makes the next getInstance build a
            // new manager; a reflection failure becomes an AssertionError so the test stops at
            // once.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the manifest lists as a launcher entry under that name. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // Limited to the app's own package, so only the manifest's launcher entries resolve.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // setup takes the screen through create, start, resume and visible, with the
                // resolved component set on its intent.
                ActivityController<T> controller = Robolectric.buildActivity(screen, main.setClassName(app, info.activityInfo.name)).setup();
                // Services that the screen starts while opening are handled before the caller
                // looks at it.
                deliver();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " is no launcher entry");
    }

    /**
     * An IntentService takes each start on the main thread, then works on it in turn: the starts
     * that have come are taken before the host runs the work, which it does itself, in order.
     */
    private final List<IntentServiceController<? extends IntentService>> work = new ArrayList<>();

    /** Runs the main thread and the services that the app started until nothing is left. */
    @SuppressWarnings("unchecked")
    void deliver() {
        while (true) {
            // The main thread is drained at the start of every round, because handling a start or
            // running queued work can post more messages or start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                if (work.isEmpty()) {
                    return;
                }
                // Work runs first in, first out, and only once no start is pending; the loop then
                // goes round again to pick up anything that work posted or started.
                work.remove(0).handleIntent();
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The Host's single instance takes the start, always with flags 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // A start with no action never reaches the cache service.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                try {
                    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    // Every start gets a new instance, created with its intent.
                    IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, intent).create();
                    // Its own worker thread is stopped, so that only the host runs the work.
                    java.lang.reflect.Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                    worker.setAccessible(true);
                    ((Looper) worker.get(service.get())).quit();
                    // The worker looper has already quit, so the message this start would post is
                    // never handled; handleIntent in the loop above is the only run.
                    service.get().onStartCommand(intent, 0, 1);
                    work.add(service);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** A filter for the app's local broadcasts, which carry the default category. */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter with no categories rejects any intent that carries one, so without this
        // line the app's broadcasts would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The titles of the rows that the screen lists. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring with zero specs and laying out into a fixed 1080 × 4000 pixel box gives the
        // RecyclerView its children; only rows that fit inside that height are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<String>();
        // Children are read in layout order, top to bottom, which is the order the list shows
        // them.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
