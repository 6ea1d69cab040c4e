/*
 * Runs MainActivity logged in with The Old Reader and checks the category list. The tests cover
 * each row's unread count, hiding read feeds, refreshing, opening a category with its colour, and
 * marking items read through the confirmation dialog. open keeps the controller in a field so
 * close can tear the activity down after every test. Changes made through the app's own feed API
 * reach the list only after a refresh or a mark action.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.ColorHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.business.action.MarkCategoryItemAsReadAction;
import com.solralor.dailyfeed.dialog.ConfirmMarkReadDialog;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The test data starts with 40 unread in all: News 4, Tech 34 and Morning Notes 2.
 */
public class CategoryJobsTest extends AppTestBase {

    private static final String MORNING_NOTES = "feed/http://notes.example/feed";
    private static final String GADGET_LAB = "feed/http://gadgets.example/feed";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void categoryListShowsCountsHidesReadItemsAndRefreshes() throws Exception {
        open();
        // visibleTexts lists each row's name followed by its count. The starred row has no count.
        assertEquals(List.of("All articles", "40", "Starred articles", "News", "4", "Tech", "34", "Morning Notes", "2"),
                visibleTexts(topList(activity)));

        ServiceApiRepositoryBase service = AuthenticationManager.getInstance().getFeedApi();
        // The feed is marked read on the service, which shows only after refresh: Morning Notes 0
        // and All articles 40 − 2 = 38.
        service.markCategoryItemAsRead(MORNING_NOTES);
        clickMenu(activity, R.id.menu_refresh);
        waitFor("the refreshed counts", () -> "0".equals(countOf(activity, "Morning Notes")) && "38".equals(countOf(activity, "All articles")));

        // The first toggle hides feeds with no unread articles. Tech keeps its 34 because only
        // Morning Notes was read.
        clickMenu(activity, R.id.menu_show_read_subscriptions);
        waitFor("read feeds hidden", () -> !shows(activity, "Morning Notes"));
        assertEquals("34", countOf(activity, "Tech"));
        clickMenu(activity, R.id.menu_show_read_subscriptions);
        waitFor("read feeds shown", () -> "0".equals(countOf(activity, "Morning Notes")));

        // Gadget Lab's 2 unread are read, leaving Tech 34 − 2 = 32 and All articles 38 − 2 = 36.
        // The refresh goes through the pane's swipe handler, not the menu.
        service.markCategoryItemAsRead(GADGET_LAB);
        topPane(activity).onRefresh();
        waitFor("the swipe refresh", () -> "32".equals(countOf(activity, "Tech")) && "36".equals(countOf(activity, "All articles")));
    }

    @Test
    public void openingACategoryShowsItsFeedsAndColourAndBackReturns() {
        open();

        // Opening Tech replaces the root rows with its feeds. It also sets the theme colour
        // generated from the category name and puts the name and count in the action bar.
        clickRow(topList(activity), "Tech");
        waitFor("the Tech list", () -> visibleTexts(topList(activity)).containsAll(List.of("Gadget Lab", "Code Journal")));
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("News"));
        waitFor("the Tech theme", () -> activity.getThemeColor() == ColorHelper.generateColor("Tech"));
        assertEquals("Tech", activity.getSupportActionBar().getTitle().toString());
        assertEquals("34", activity.getSupportActionBar().getSubtitle().toString());

        // Back restores the root rows, the fixed root colour and the app title.
        activity.onBackPressed();
        waitFor("the root list", () -> visibleTexts(activity.getWindow().getDecorView()).contains("News"));
        waitFor("the root theme", () -> activity.getThemeColor() == DailyFeed.ROOT_CATEGORY_COLOR);
        assertEquals("Daily Feed", activity.getSupportActionBar().getTitle().toString());
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("Gadget Lab"));
    }

    @Test
    public void marksAFeedACategoryAndEverythingAsReadAfterConfirming() throws Exception {
        open();
        // Records each MarkCategoryItemAsReadAction posted on the bus, so a cancelled dialog can
        // be shown to post nothing.
        MarkReadRecorder posted = new MarkReadRecorder();
        BusHelper.register(posted);

        contextMenu(row(topList(activity), "Morning Notes"), R.id.menu_mark_read);
        // Cancelling posts no action and leaves the count at 2.
        press(dialog(activity, ConfirmMarkReadDialog.class), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(posted.actions.isEmpty());
        assertEquals("2", countOf(activity, "Morning Notes"));

        contextMenu(row(topList(activity), "Morning Notes"), R.id.menu_mark_read);
        press(dialog(activity, ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("the feed read", () -> "0".equals(countOf(activity, "Morning Notes")) && "38".equals(countOf(activity, "All articles")));

        contextMenu(row(topList(activity), "Tech"), R.id.menu_mark_read);
        press(dialog(activity, ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        // Tech's 34 are read, so All articles drops from 38 to 4, which are the News articles.
        waitFor("the category read", () -> "0".equals(countOf(activity, "Tech")) && "4".equals(countOf(activity, "All articles")));
        // The tree fetched from the service confirms the marks were sent, not only shown.
        Category tree = serviceTree();
        assertEquals(0, find(tree, "Tech").getUnreadCount());
        assertEquals(0, find(tree, "Morning Notes").getUnreadCount());
        assertEquals(4, tree.getUnreadCount());

        clickMenu(activity, R.id.menu_mark_all_read);
        press(dialog(activity, ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("everything read", () -> "0".equals(countOf(activity, "All articles")) && "0".equals(countOf(activity, "News")));
        assertEquals(0, serviceTree().getUnreadCount());
        // Three confirmed marks posted three actions, and the cancelled one posted none.
        assertEquals(3, posted.actions.size());
    }

    @After
    public void close() {
        // Skips teardown when the test never got as far as assigning the controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        controller = startApp();
        activity = controller.get();
        loginAndWait(activity, "The Old Reader");
    }

    public static class MarkReadRecorder {
        /**
         * Copy-on-write, so the handler can add to the list while the test thread reads it.
         */
        final List<MarkCategoryItemAsReadAction> actions = new CopyOnWriteArrayList<>();

        public void onEvent(MarkCategoryItemAsReadAction action) {
            actions.add(action);
        }
    }
}
