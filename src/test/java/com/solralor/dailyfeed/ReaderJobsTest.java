/*
 * Exercises reading after login: the article pager and its menu, marking and starring from the
 * article list with a Feedly login, what leaving the app sends and saves, and a pager whose feed
 * has emptied. The tests look articles up on the local service through serviceArticle to confirm
 * that each UI action reached it. They read the page HTML through Robolectric's ShadowWebView. The
 * private helpers find the pager page whose WebView tag equals a position, read its last loaded
 * HTML, and read a menu item's visibility as last set. Failures collects exceptions thrown by
 * event subscribers.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.FeedlyRepository;
import com.solralor.dailyfeed.api.common.ApiCallActionBase.ApiCallActionType;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.business.action.GetCategoryItemArticlesAction;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.control.ArticleWebView;
import com.solralor.dailyfeed.control.ReadButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import de.greenrobot.event.SubscriberExceptionEvent;

/**
 * Reading in the pager (job 8), marking from the list (job 10) and leaving the app (job 18).
 */
public class ReaderJobsTest extends AppTestBase {

    /**
     * Feed ids in the Google Reader form: feed/ followed by the feed's URL.
     */
    private static final String WORLD_REPORT = "feed/http://news.example/feed";
    private static final String CODE_JOURNAL = "feed/http://code.example/atom.xml";
    private static final String MORNING_NOTES = "feed/http://notes.example/feed";
    /**
     * Titles of two World Report articles; opening HARBOUR puts it at page 0, with RAINFALL next
     * at page 1.
     */
    private static final String HARBOUR = "Harbour bridge reopens after repairs";
    private static final String RAINFALL = "Rainfall record broken in the north";

    @Test
    public void pagerShowsTheFormattedArticleAndSwipingMarksRead() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "News", "World Report", HARBOUR);
        waitFor("the article", () -> loaded(activity, 0) != null);
        ShadowWebView.LoadDataWithBaseURL page = loaded(activity, 0);
        // The HTML is loaded with the app's asset folder as base URL and must carry the title, the
        // feed name, the article's bold markup and the stylesheet link.
        assertEquals("file:///android_asset/", page.baseUrl);
        for (String part : new String[]{HARBOUR, "World Report", "<b>reopened</b>", "file:///android_asset/article/style.css"}) {
            assertTrue(part, page.data.contains(part));
        }
        // Showing an article marks it read on the service without any menu action.
        waitFor("the first article read on the service", () -> serviceArticle(WORLD_REPORT, HARBOUR).isRead());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Going to page 1 marks RAINFALL read; the hidden mark-read item shows that the menu now
        // offers only mark unread.
        waitFor("the second article read", () -> !shownMenuItem(activity, R.id.menu_mark_read)
                && serviceArticle(WORLD_REPORT, RAINFALL).isRead());

        clickMenu(activity, R.id.menu_mark_unread);
        // The toast is checked right after the click, before the service has answered.
        assertEquals("Marked as unread", ShadowToast.getTextOfLatestToast());
        waitFor("the article unread", () -> !shownMenuItem(activity, R.id.menu_mark_unread)
                && !serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        clickMenu(activity, R.id.menu_mark_read);
        waitFor("the article read again", () -> !shownMenuItem(activity, R.id.menu_mark_read)
                && serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        controller.pause().stop().destroy();
    }

    @Test
    public void pagerMenuStarsSharesLoadsImagesAndRefreshes() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "News", "World Report", HARBOUR);
        // HARBOUR is starred on the service, so once it is loaded the menu hides star and offers
        // unstar.
        waitFor("the starred article", () -> loaded(activity, 0) != null && !shownMenuItem(activity, R.id.menu_star));

        clickMenu(activity, R.id.menu_unstar);
        assertEquals("Article unstarred", ShadowToast.getTextOfLatestToast());
        waitFor("the star removed", () -> !shownMenuItem(activity, R.id.menu_unstar) && !serviceArticle(WORLD_REPORT, HARBOUR).isStarred());
        clickMenu(activity, R.id.menu_star);
        waitFor("the star back", () -> !shownMenuItem(activity, R.id.menu_star) && serviceArticle(WORLD_REPORT, HARBOUR).isStarred());

        clickMenu(activity, R.id.menu_share_article);
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text is the article's
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://news.example/articles/1", share.getStringExtra(Intent.EXTRA_TEXT));

        ArticleWebView webView = page(activity, 0);
        // Kept to compare by identity: a reload records a new LoadDataWithBaseURL object, so !=
        // detects it.
        ShadowWebView.LoadDataWithBaseURL before = loaded(activity, 0);
        clickMenu(activity, R.id.menu_load_images);
        // The settings are read right after the click; the reload of the page is awaited
        // separately below.
        assertTrue(webView.getSettings().getBlockNetworkImage());
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        waitFor("the page reloaded", () -> loaded(activity, 0) != before);

        // Renames the feed on the service directly, so only a refresh from the service can bring
        // the name World News into the page.
        AuthenticationManager.getInstance().getFeedApi().renameFeed(new Feed(WORLD_REPORT, "World Report",
                "http://news.example/feed", 0), Collections.emptyList(), "World News");
        clickMenu(activity, R.id.menu_refresh);
        waitFor("the page from the service", () -> loaded(activity, 0).data.contains("World News"));
        controller.pause().stop().destroy();
    }

    @Test
    public void readButtonAndContextMenuMarkReadAndUnreadWithFeedly() throws Exception {
        ActivityController<MainActivity> controller = startWithFeedly();
        MainActivity activity = controller.get();
        open(activity, "News", "World Report");
        waitFor("the articles", () -> row(activity, RAINFALL) != null);

        // The read button toggles. The first click marks read, the last click below marks unread,
        // and the context-menu marks in between must show in its checked state as well as on the
        // service.
        readButton(activity, RAINFALL).performClick();
        waitFor("read", () -> readButton(activity, RAINFALL).isChecked() && serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        contextMenu(row(activity, RAINFALL), R.id.menu_mark_unread);
        waitFor("unread", () -> !readButton(activity, RAINFALL).isChecked() && !serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        contextMenu(row(activity, RAINFALL), R.id.menu_mark_read);
        waitFor("read again", () -> readButton(activity, RAINFALL).isChecked() && serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        readButton(activity, RAINFALL).performClick();
        waitFor("unread again", () -> !readButton(activity, RAINFALL).isChecked() && !serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        controller.pause().stop().destroy();
    }

    @Test
    public void contextMenuStarsAndMarksPreviousAsReadWithFeedly() throws Exception {
        ActivityController<MainActivity> controller = startWithFeedly();
        MainActivity activity = controller.get();
        open(activity, "News", "World Report");
        waitFor("the articles", () -> row(activity, RAINFALL) != null);

        contextMenu(row(activity, RAINFALL), R.id.menu_star);
        waitFor("starred", () -> row(activity, RAINFALL).findViewById(R.id.star).getVisibility() == View.VISIBLE
                && serviceArticle(WORLD_REPORT, RAINFALL).isStarred());
        contextMenu(row(activity, RAINFALL), R.id.menu_unstar);
        waitFor("unstarred", () -> row(activity, RAINFALL).findViewById(R.id.star).getVisibility() != View.VISIBLE
                && !serviceArticle(WORLD_REPORT, RAINFALL).isStarred());

        // After marking previous as read on RAINFALL, RAINFALL must be read while HARBOUR stays
        // unread both in the list and on the service.
        contextMenu(row(activity, RAINFALL), R.id.menu_mark_previous_read);
        waitFor("the articles up to it read", () -> readButton(activity, RAINFALL).isChecked()
                && serviceArticle(WORLD_REPORT, RAINFALL).isRead());
        assertFalse(readButton(activity, HARBOUR).isChecked());
        assertFalse(serviceArticle(WORLD_REPORT, HARBOUR).isRead());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingSendsPendingReadMarksAndSavesTheState() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "Tech", "Code Journal", "Code Journal note 35");
        waitFor("the article", () -> loaded(activity, 0) != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The menu shows note 34 as read, yet the asserts below find neither note read on the
        // service: these marks are only sent when the app is left.
        waitFor("the second article read", () -> !shownMenuItem(activity, R.id.menu_mark_read));
        assertFalse(serviceArticle(CODE_JOURNAL, "Code Journal note 35").isRead());
        assertFalse(serviceArticle(CODE_JOURNAL, "Code Journal note 34").isRead());

        // The back press is what sends both pending marks to the service.
        activity.onBackPressed();
        waitFor("both read on the service", () -> serviceArticle(CODE_JOURNAL, "Code Journal note 35").isRead()
                && serviceArticle(CODE_JOURNAL, "Code Journal note 34").isRead());

        // The saved preferences are read only after the activity has stopped.
        controller.pause().stop();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(activity);
        // rootCat holds the saved tree, lastArticles the articles shown, lastCatId the id of the
        // open feed, and feedMetadata must merely be present.
        assertTrue(saved.getString("rootCat", "").contains("Code Journal"));
        assertNotNull(saved.getString("feedMetadata", null));
        assertTrue(saved.getString("lastArticles", "").contains("Code Journal note 34"));
        assertEquals(CODE_JOURNAL, saved.getString("lastCatId", null));
        controller.destroy();
    }

    @Test
    public void pagerWhoseFeedHasNoArticlesLeftTakesEventsAndItsMenu() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        loginAndWait(activity, "The Old Reader");
        open(activity, "Morning Notes", "Start the day with a walk");
        waitFor("the article", () -> loaded(activity, 0) != null);
        // From here on, any exception a subscriber throws is recorded, and the test ends expecting
        // the list to be empty.
        Failures failures = new Failures();
        BusHelper.register(failures);

        // Read elsewhere; the feed's reload, as its list's refresh posts it, leaves the pager empty.
        AuthenticationManager.getInstance().getFeedApi().markCategoryItemAsRead(MORNING_NOTES);
        // Asks for MORNING_NOTES's articles from the service again; after the mark above, the
        // answer holds none.
        BusHelper.post(new GetCategoryItemArticlesAction(MORNING_NOTES, false, false, ApiCallActionType.Api));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Also waiting for no API call in flight makes sure the reload has finished before the
        // menu is used.
        waitFor("no pages", () -> pager.getAdapter().getCount() == 0 && !BusHelper.hasAPICall());
        // Both items are clicked with no article in the pager; neither may make a subscriber
        // throw.
        clickMenu(activity, R.id.menu_star);
        clickMenu(activity, R.id.menu_load_images);

        // The preference must end up false; true is only what getBoolean returns when the key is
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("load_images", true));
        assertEquals(Collections.emptyList(), failures.seen);
        controller.pause().stop().destroy();
    }

    /**
     * Public and static, with a public onEvent method, so that greenrobot EventBus can find the
     * handler by its name. CopyOnWriteArrayList lets a posting thread add entries while the test
     * thread reads them.
     */
    public static class Failures {
        final List<Throwable> seen = new CopyOnWriteArrayList<>();

        public void onEvent(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    private ActivityController<MainActivity> startWithFeedly() throws Exception {
        URL auth = new URL(new FeedlyRepository().getOAuthUrl().replace("https://", service.getUrl() + "/"));
        HttpURLConnection connection = (HttpURLConnection) auth.openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri link = Uri.parse(connection.getHeaderField("Location"));
        connection.disconnect();
        return startWithLink(link);
    }

    private static ReadButton readButton(MainActivity activity, String title) {
        // The cast requires the row's readButton view to be a ReadButton; row must find the title,
        // or this throws.
        return (ReadButton) row(activity, title).findViewById(R.id.readButton);
    }

    /**
     * Pages are matched by the WebView's tag, which holds the page position as an Integer, rather
     * than by child index. The result is null when the pager is absent or no child matches.
     */
    private static ArticleWebView page(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            ArticleWebView webView = pager.getChildAt(i).findViewById(R.id.webView);
            // Integer.valueOf(position).equals compares by value, so a tag of any other type never
            // matches.
            if (webView != null && Integer.valueOf(position).equals(webView.getTag())) {
                return webView;
            }
        }
        return null;
    }

    /**
     * Null when no such page exists; otherwise the last loadDataWithBaseURL call Robolectric
     * recorded, which is still null before the first load.
     */
    private static ShadowWebView.LoadDataWithBaseURL loaded(MainActivity activity, int position) {
        ArticleWebView webView = page(activity, position);
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** The pager's menu as last set, without rebuilding it. */
    private static boolean shownMenuItem(MainActivity activity, int itemId) {
        // The item id must exist in the menu, or findItem returns null and this throws.
        return shadowOf(activity).getOptionsMenu().findItem(itemId).isVisible();
    }
}
