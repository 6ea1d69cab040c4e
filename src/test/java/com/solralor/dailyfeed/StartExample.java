package com.solralor.dailyfeed;

import com.solralor.dailyfeed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the stand-in runs and the app points at it (AppTestBase), Robolectric creates the
 * application and MainActivity from the manifest, and the texts the screen shows are printed.
 * Run it with: mvn -B -ntp test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("the first screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        System.out.println("Daily Feed shows:");
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        controller.pause().stop().destroy();
    }
}
