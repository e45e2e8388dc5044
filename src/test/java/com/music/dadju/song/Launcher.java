/*
 * Launches the app's main activity under Robolectric as a JUnit test, waits until its song list
 * has items, and prints each item's title. The main method lets the same test run as a plain
 * program.
 */
package com.music.dadju.song;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Starts the app with Robolectric as its host: launches Audio271761, runs the services that it
 * starts and binds, and prints the song list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs this class through JUnitCore outside any IDE or build runner, prints each failure's
     * stack trace to stderr, and exits with 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // The service has to be registered with Host before setup(), because setup() already takes
        // the activity through create, start and resume.
        Host.bindable(AudioCacheService.class);
        ActivityController<Audio271761> controller = Robolectric.buildActivity(Audio271761.class).setup();
        ListView songs = controller.get().findViewById(R.id.song_list);
        // The adapter can still be null or empty right after setup, so reading starts only once
        // both checks pass.
        Host.until(() -> songs.getAdapter() != null && !songs.getAdapter().isEmpty());
        ListAdapter adapter = songs.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to a Map and read by its "title" key; an item that is not a Map
            // throws ClassCastException.
            System.out.println(((Map<?, ?>) adapter.getItem(i)).get("title"));
        }
        // The activity is destroyed before Host.tearDown().
        controller.destroy();
        Host.tearDown();
    }
}
