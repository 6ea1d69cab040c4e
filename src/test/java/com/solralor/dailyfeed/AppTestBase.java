package com.solralor.dailyfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.manager.ArticleManager;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.stub.ReaderServiceStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
