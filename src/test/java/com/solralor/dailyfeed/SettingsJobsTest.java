/*
 * Robolectric tests that use the settings screen as a user would and then check the app: the dark
 * theme, logging out, and the about page. Each test starts MainActivity through AppTestBase, opens
 * SettingsActivity from the menu with openSettings, and taps preferences by their key with
 * clickPreference. Robolectric never goes back to an earlier activity by itself, so the tests
 * destroy settings and then restart and resume the main controller.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.activity.SettingsActivity;
import com.solralor.dailyfeed.fragment.LoginFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsJobsTest extends AppTestBase {

    @Test
    public void darkThemeRecreatesTheMainScreenDark() {
        ActivityController<MainActivity> main = startApp();
        MainActivity light = main.get();
        ActivityController<SettingsActivity> settings = openSettings(main);

        clickPreference(settings.get(), "darkThemePreference");
        // clickPreference idles the main looper, so the new value can be read at once from the
        // default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(light).getBoolean("darkThemePreference", false));
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        main.restart().resume();

        // The test relies on main.get() giving the new instance once the resumed screen has
        // recreated itself with the new theme.
        waitFor("the recreated main screen", () -> main.get() != light);
        assertNotSame(light, main.get());
        assertEquals(R.style.AppThemeDark, (int) shadowOf(main.get()).callGetThemeResId());
        // No one has logged in, so the recreated screen is expected to show the login choices
        // again, one of which reads The Old Reader.
        waitFor("the login screen", () -> findText(main.get().getWindow().getDecorView(), "The Old Reader") != null);
        main.pause().stop().destroy();
    }

    @Test
    public void logoutBringsBackTheLoginScreenAndARestartStaysLoggedOut() throws Exception {
        ActivityController<MainActivity> main = startApp();
        loginAndWait(main.get(), "The Old Reader");
        ActivityController<SettingsActivity> settings = openSettings(main);

        clickPreference(settings.get(), "logout");
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        main.restart().resume();

        waitFor("the login screen", () -> screenFragment(main.get()) instanceof LoginFragment);
        assertTrue(visibleTexts(main.get().getWindow().getDecorView())
                .containsAll(Arrays.asList("Feedly", "InoReader", "The Old Reader")));
        main.pause().stop().destroy();

        // Running the application's onCreate again after resetApp() shows that the logout was
        // stored and not just held by the old activity; the login screen must be there right after
        // setup, with no wait.
        resetApp();
        RuntimeEnvironment.getApplication().onCreate();
        ActivityController<MainActivity> restarted = startApp();
        assertTrue(screenFragment(restarted.get()) instanceof LoginFragment);
        restarted.pause().stop().destroy();
    }

    @Test
    public void aboutPageShowsNameVersionFeedbackMailAndLicences() {
        ActivityController<MainActivity> main = startApp();
        ActivityController<SettingsActivity> settings = openSettings(main);
        SettingsActivity activity = settings.get();
        View screen = activity.getWindow().getDecorView();

        clickPreference(activity, "about");
        // About replaces the preference list in the same window, so Log out is no longer found
        // there.
        assertTrue(visibleTexts(screen).containsAll(Arrays.asList("Daily Feed", "1.8.1")));
        assertNull(findText(screen, "Log out"));

        findText(screen, "Send feedback").performClick();
        // Send feedback starts a chooser, so the mail intent sits in the chooser's EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        findText(screen, "Open source licenses").performClick();
        // The dialog fragment is committed asynchronously; idling the main looper runs that
        // transaction before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment licences = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(licences.getDialog().isShowing());
        ((AlertDialog) licences.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(licences.isAdded());

        // The first back press returns from About to the preference list; only the second one
        // finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(screen).containsAll(Arrays.asList("Dark theme", "Log out", "About")));
        assertNull(findText(screen, "1.8.1"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        settings.pause().stop().destroy();
        main.destroy();
    }

    /**
     * Opens the settings from the main screen's menu; the main screen stops under them.
     */
    private static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        clickMenu(main.get(), R.id.menu_settings);
        // Robolectric only records the started intent, so the test builds SettingsActivity from it
        // after it has stopped the main screen.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Walks the rows of the preference list to find the one with this key, clicks it through the
     * list as a tap would, then idles the main looper so the work the click posts is done; a key
     * with no row fails the test.
     */
    private static void clickPreference(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference " + key);
    }
}
