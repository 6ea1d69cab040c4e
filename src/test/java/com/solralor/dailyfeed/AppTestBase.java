package com.solralor.dailyfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.manager.ArticleManager;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.fragment.MainFragment;
import com.solralor.dailyfeed.stub.ReaderServiceStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

/**
 * Starts the service stand-in for each test and points the app at it. The app's singletons and
 * the bus outlive a test in Robolectric's sandbox, so they are dropped after each test and the next
 * test's application makes new ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReaderServiceStub service;

    @Before
    public void startService() {
        service = new ReaderServiceStub();
        service.start(0);
        System.setProperty("dailyfeed.server", service.getUrl());
    }

    @After
    public void resetApp() throws Exception {
        waitFor("the last service calls", () -> !BusHelper.hasAPICall());
        service.stop();
        for (Class<?> singleton : new Class<?>[]{AuthenticationManager.class, ArticleManager.class,
                FeedManager.class, CacheRepository.class, DataRepository.class}) {
            setStatic(singleton, "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(BusHelper.class, "instance", null);
        setStatic(BusHelper.class, "apiCallCount", 0);
    }

    /**
     * Starts MainActivity as the launcher does and waits for its first screen.
     */
    protected static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the first screen", () -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        return controller;
    }

    /**
     * Logs in on the login screen as a user does (The Old Reader or InoReader), and waits for the
     * category list.
     */
    protected static void login(MainActivity activity, String serviceName, String password) {
        View screen = activity.getWindow().getDecorView();
        findText(screen, serviceName).performClick();
        waitFor("the login form", () -> screen.findViewById(R.id.loginForm).getAlpha() == 1f);
        ((EditText) screen.findViewById(R.id.usernameView)).setText("reader@mail.example");
        ((EditText) screen.findViewById(R.id.passwordView)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
    }

    protected static void loginAndWait(MainActivity activity, String serviceName) {
        login(activity, serviceName, "secret");
        waitFor("the main screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
        waitFor("the categories", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Tech"));
    }

    /**
     * Selects an options menu item as the action bar does: the activity first, then its fragments.
     */
    protected static void clickMenu(Activity activity, int itemId) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first shown text view under the view with exactly this text, or null.
     */
    protected static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, animations included, until the condition holds; the app's service calls
     * run on background threads meanwhile.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("Timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The texts of the shown text views under the view, in layout order.
     */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
