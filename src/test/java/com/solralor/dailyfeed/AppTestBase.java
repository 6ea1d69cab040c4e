package com.solralor.dailyfeed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.base.ListFragmentBase;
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
import org.robolectric.shadows.ShadowPopupMenu;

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
        // BusHelper counts running calls without a lock, so a lost count may never reach zero:
        // the wait is bounded and the reset goes on regardless.
        long deadline = System.currentTimeMillis() + 5000;
        while (BusHelper.hasAPICall() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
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
        waitFor("the first screen", () -> screenFragment(controller.get()) != null);
        return controller;
    }

    /**
     * Starts MainActivity on this link, as another app or the browser does, and waits for the
     * categories.
     */
    protected static ActivityController<MainActivity> startWithLink(Uri link) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup();
        waitFor("the categories", () -> visibleTexts(controller.get().getWindow().getDecorView()).contains("Tech"));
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
        waitFor("the main screen", () -> screenFragment(activity) instanceof MainFragment);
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

    /**
     * The fragment MainActivity shows as its screen (login or main), or null.
     */
    protected static Fragment screenFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The main screen's list pane on top: the last one it does not hide.
     */
    protected static ListFragmentBase topPane(MainActivity activity) {
        ListFragmentBase top = null;
        for (Fragment pane : screenFragment(activity).getChildFragmentManager().getFragments()) {
            if (pane instanceof ListFragmentBase && !pane.isHidden()) {
                top = (ListFragmentBase) pane;
            }
        }
        return top;
    }

    /**
     * The list of the main screen's pane on top.
     */
    protected static ListView topList(MainActivity activity) {
        return topPane(activity).getListView();
    }

    /**
     * Whether the top list shows this text.
     */
    protected static boolean shows(MainActivity activity, String text) {
        return visibleTexts(topList(activity)).contains(text);
    }

    /**
     * The text the top list shows right after this name (its unread count), or null.
     */
    protected static String countOf(MainActivity activity, String name) {
        List<String> texts = visibleTexts(topList(activity));
        int at = texts.indexOf(name);
        return at < 0 || at + 1 >= texts.size() ? null : texts.get(at + 1);
    }

    /**
     * The first shown list view under the view, or null.
     */
    protected static ListView shownList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = shownList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The row of the list that shows this text, or null (also when there is no list).
     */
    protected static View row(ListView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The row that shows this text in the activity's shown list, or null.
     */
    protected static View row(Activity activity, String text) {
        return row(shownList(activity.getWindow().getDecorView()), text);
    }

    /**
     * Clicks the row of the list that shows this text, as a tap does, and lets half a second pass.
     */
    protected static void clickRow(ListView list, String text) {
        tap(list, row(list, text));
        waitFor("the click on " + text, () -> true);
    }

    /**
     * Opens the rows one after another in the activity's shown list, as a user taps through them:
     * waits for each row, taps it and runs what the tap posted.
     */
    protected static void open(Activity activity, String... rows) {
        for (String text : rows) {
            waitFor("the row " + text, () -> row(activity, text) != null);
            View row = row(activity, text);
            tap((ListView) row.getParent(), row);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Picks the item, which must be shown, from the row's context menu (the popup its context
     * button opens), and lets half a second pass.
     */
    protected static void contextMenu(View row, int itemId) {
        row.findViewById(R.id.contextButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue(item.getTitle().toString(), item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        waitFor("the menu item " + item.getTitle(), () -> true);
    }

    /**
     * The shown dialog of this type on MainActivity's screen; fails if there is none.
     */
    protected static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        for (Fragment fragment : screenFragment(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Presses the dialog's button (AlertDialog.BUTTON_POSITIVE...) and waits for it to close.
     */
    protected static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        waitFor("the dialog to close", () -> !dialog.isAdded());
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

    /**
     * The service's subscriptions and counts, asked through the app's own repository.
     */
    protected static Category serviceTree() throws Exception {
        ServiceApiRepositoryBase api = AuthenticationManager.getInstance().getFeedApi();
        Category root = api.getSubscriptions();
        api.getUnreadCount(root);
        return root;
    }

    /**
     * The item with this name anywhere in the tree below the category, or null.
     */
    protected static CategoryItem find(Category category, String name) {
        for (CategoryItem item : category.getItems()) {
            CategoryItem found = name.equals(item.getName()) ? item
                    : item instanceof Category ? find((Category) item, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The stream's article with this title as the service has it now, read ones included, asked
     * through this repository; fails if there is none.
     */
    protected static Article article(ServiceApiRepositoryBase repository, String stream, String title) throws Exception {
        for (Article article : repository.getCategoryItemArticles(stream, true, false, null).second) {
            if (title.equals(article.getTitle())) {
                return article;
            }
        }
        throw new AssertionError("No article " + title);
    }

    /**
     * The stream's article with this title, asked through the app's own repository.
     */
    protected static Article serviceArticle(String stream, String title) throws Exception {
        return article(AuthenticationManager.getInstance().getFeedApi(), stream, title);
    }
}
