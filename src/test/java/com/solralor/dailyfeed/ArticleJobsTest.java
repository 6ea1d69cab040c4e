/*
 * Drives MainActivity under Robolectric, logged in with The Old Reader, and checks the article
 * rows each list shows. Every test follows the same steps: start the app, log in, navigate with
 * open, then poll the rendered rows through rowTitles until they match, because loading finishes
 * asynchronously. Each test then drives the activity through to destroy. menuItemVisible rebuilds
 * the options menu before it reads it. reader() opens a second session on the service, so a test
 * can change article state behind the app's back.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.TheOldReaderRepository;
import com.solralor.dailyfeed.control.ReadButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Article lists (job 7) and the starred list (job 9), logged in with The Old Reader.
 */
@Config(qualifiers = "h1600dp")
public class ArticleJobsTest extends AppTestBase {

    /**
     * Feed id as the service forms it, the feed prefix followed by the feed URL. The article
     * helper and getCategoryItemArticles look the feed up by this id.
     */
    private static final String WORLD_REPORT = "feed/http://news.example/feed";
    /**
     * World Report titles. The expected orders show HARBOUR is the newest and MUSEUM the oldest,
     * and only HARBOUR and RAINFALL start unread.
     */
    private static final String HARBOUR = "Harbour bridge reopens after repairs";
    private static final String RAINFALL = "Rainfall record broken in the north";
    private static final String COUNCIL = "Council votes for a new tram line";
    /**
     * The title holds an ampersand, so the row must show it as plain text for the lists to match.
     */
    private static final String MUSEUM = "Museum & library share a new home";

    @Test
    public void feedListShowsUnreadNewestFirstThenReadArticlesThenOldestFirst() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "News", "World Report");
        // Only the two unread articles appear at first. The read ones stay hidden until the menu
        // toggle turns them on.
        waitFor("the unread articles", () -> rowTitles(activity).equals(Arrays.asList(HARBOUR, RAINFALL)));
        // A single feed's list offers Unsubscribe, while the aggregate lists in the next test do
        // not.
        assertTrue(menuItemVisible(activity, R.id.menu_unsubscribe));

        // With read articles shown, the two read ones follow the unread ones: HARBOUR, RAINFALL,
        // then COUNCIL, MUSEUM.
        clickMenu(activity, R.id.menu_show_read_articles);
        waitFor("all articles", () -> rowTitles(activity).equals(Arrays.asList(HARBOUR, RAINFALL, COUNCIL, MUSEUM)));

        // The read-articles toggle from the previous step is still on, so the sort toggle reverses
        // all four rows.
        clickMenu(activity, R.id.menu_sort_order);
        waitFor("oldest first", () -> rowTitles(activity).equals(Arrays.asList(MUSEUM, COUNCIL, RAINFALL, HARBOUR)));
        controller.pause().stop().destroy();
    }

    @Test
    public void allArticlesAndCategoryListsShowTheirFeedsWithoutUnsubscribe() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "All articles");
        // At least four rows must exist before subList(0, 3) is taken, so the check cannot throw
        // while the list is still filling.
        waitFor("all unread articles", () -> rowTitles(activity).size() > 3 && rowTitles(activity).subList(0, 3).equals(Arrays.asList(
                "Review: a phone that lasts three days", HARBOUR, "Start the day with a walk")));
        // Rows in aggregate lists name each article's source feed. Gadget Lab belongs to Tech, not
        // News.
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("Gadget Lab"));
        assertFalse(menuItemVisible(activity, R.id.menu_unsubscribe));

        // Back returns to the category list. In a category, the entry for all of its articles is
        // opened beneath the category's name.
        activity.onBackPressed();
        open(activity, "News", "All articles");
        // Only News feeds appear here: World Report's two unread articles, then City Daily's two.
        waitFor("the News articles", () -> rowTitles(activity).equals(Arrays.asList(
                HARBOUR, RAINFALL, "Market square gets new benches", "Spring fair this weekend")));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("City Daily"));
        assertFalse(menuItemVisible(activity, R.id.menu_unsubscribe));
        controller.pause().stop().destroy();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "Tech", "Code Journal");
        waitFor("the first page", () -> rowTitles(activity).contains("Code Journal note 35"));
        ListView list = shownList(activity.getWindow().getDecorView());
        // The first page holds 30 articles, and the list adds one trailing row for loading the
        // next page.
        assertEquals("30 articles and the loading row", 31, list.getCount());

        // Selecting position 30, the loading row, brings it on screen, and that starts the request
        // for page two.
        list.setSelection(30);
        // Code Journal's notes run from 35 down to 4, 32 in all. The second page therefore adds 2,
        // the loading row goes away, and 30 + 2 = 32 rows remain.
        waitFor("the second page", () -> list.getCount() == 32 && rowTitles(activity).contains("Code Journal note 5"));
        assertFalse(rowTitles(activity).contains("Load more articles"));
        // The last position is selected so the final row is laid out and rowTitles can read it.
        list.setSelection(31);
        waitFor("the last article", () -> rowTitles(activity).contains("Code Journal note 4"));
        controller.pause().stop().destroy();
    }

    @Test
    public void refreshReloadsFromTheServiceAndMarkAllAsReadAsksFirst() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "News", "World Report");
        waitFor("the unread articles", () -> rowTitles(activity).equals(Arrays.asList(HARBOUR, RAINFALL)));

        // A separate session marks Rainfall read directly on the service, so the app only learns
        // of it by refreshing.
        TheOldReaderRepository reader = reader();
        reader.markArticlesAsRead(article(reader, WORLD_REPORT, RAINFALL).getId());
        clickMenu(activity, R.id.menu_refresh);
        waitFor("the refreshed list", () -> rowTitles(activity).equals(Arrays.asList(HARBOUR)));

        clickMenu(activity, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the service until the second element of the returned pair, the feed's unread
        // articles, is empty.
        waitFor("the feed read on the service", () -> reader.getCategoryItemArticles(WORLD_REPORT, false, false, null).second.isEmpty());
        // The row's read toggle is checked, and the action bar subtitle, which carries the unread
        // count, drops to 0.
        waitFor("the list marked read", () -> ((ReadButton) row(activity, HARBOUR).findViewById(R.id.readButton)).isChecked()
                && "0".equals(activity.getSupportActionBar().getSubtitle()));
        controller.pause().stop().destroy();
    }

    @Test
    public void starredArticlesRowOpensTheStarredArticle() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "Starred articles");
        // Only Harbour is starred in the test data. The list takes the fixed title rather than a
        // feed name.
        waitFor("the starred article", () -> rowTitles(activity).equals(Arrays.asList(HARBOUR)));
        assertEquals("Starred articles", activity.getTitle().toString());
        assertFalse(menuItemVisible(activity, R.id.menu_unsubscribe));
        controller.pause().stop().destroy();
    }

    /**
     * Collects the title view of each child currently laid out, so rows scrolled off screen are
     * missed; the tall screen set on the class keeps these short lists fully laid out. With no
     * list shown it returns an empty list, and waitFor keeps polling instead of failing.
     */
    private static List<String> rowTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = shownList(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static boolean menuItemVisible(MainActivity activity, int itemId) {
        // Invalidating the menu and idling the main looper makes the activity rebuild its options
        // menu. The visibility read next then belongs to the list now open, not to an earlier
        // menu.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(itemId).isVisible();
    }

    private static TheOldReaderRepository reader() throws Exception {
        // A repository separate from the app's, logged in with the same test account, so the test
        // can change articles on the service.
        TheOldReaderRepository reader = new TheOldReaderRepository();
        reader.initialize(null, null, null, null, "com.solralor.dailyfeed", "1.8.1", null);
        reader.login("reader@mail.example", "secret");
        return reader;
    }
}
