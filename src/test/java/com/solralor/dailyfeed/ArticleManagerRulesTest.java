/*
 * Calls ArticleManager directly on an app logged in with The Old Reader. The tests check how its
 * calls move unread counts, the cache's pending read marks, and what the service has recorded.
 * logIn waits until no API call is pending, so the category tree is cached before a test looks
 * items up. close idles the main looper so events posted during the test are handled before the
 * activity is destroyed. readOnService counts read articles on the service, which separates marks
 * still held in the cache from marks already sent.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.business.action.MarkArticleUnreadAction;
import com.solralor.dailyfeed.business.manager.ArticleManager;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.business.repository.CacheRepository;

import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * ArticleManager's unread counting and read-mark batching, on the app logged in with The Old Reader.
 */
public class ArticleManagerRulesTest extends AppTestBase {

    private static final String CODE_JOURNAL = "feed/http://code.example/atom.xml";
    private static final String WORLD_REPORT = "feed/http://news.example/feed";

    private ActivityController<MainActivity> controller;
    private ArticleManager manager;
    private CacheRepository cache;

    @Before
    public void logIn() {
        controller = startApp();
        loginAndWait(controller.get(), "The Old Reader");
        waitFor("the category tree", () -> !BusHelper.hasAPICall());
        manager = ArticleManager.getInstance();
        cache = CacheRepository.getInstance();
    }

    @After
    public void close() {
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void loadedPagesRaiseTheUnreadCountAndOnlyTheLastPageLowersIt() {
        CategoryItem codeJournal = cache.getCategoryItemById(CODE_JOURNAL);
        codeJournal.setUnreadCount(5);
        manager.callGetCategoryItemArticles(CODE_JOURNAL, false, false, null);
        assertEquals(30, codeJournal.getUnreadCount());

        // With 40, the first page's 30 leave the count alone. Loading the second page reaches the
        // end of the feed, where the count becomes the 30 + 2 = 32 articles found.
        codeJournal.setUnreadCount(40);
        manager.callGetCategoryItemArticles(CODE_JOURNAL, false, false, null);
        assertEquals(40, codeJournal.getUnreadCount());
        // The continuation is stored on the feed by the previous first-page load and points at
        // page two.
        manager.callGetCategoryItemArticles(CODE_JOURNAL, false, false, codeJournal.getContinuation());
        assertEquals(32, codeJournal.getUnreadCount());
    }

    @Test
    public void readMarksWaitForTenUnlessForcedOrOnlyOneUnreadIsLeft() throws Exception {
        List<Article> notes = load(CODE_JOURNAL);
        // Nine unforced marks stay in the cache, and none reach the service.
        for (int i = 0; i < 9; i++) {
            manager.callMarkArticlesAsRead(false, notes.get(i).getId());
        }
        assertEquals(9, cache.getReadArticlesCount());
        assertEquals(0, readOnService(notes.subList(0, 9)));
        // The tenth mark completes a batch of ten, so all ten are sent and the cache is emptied.
        manager.callMarkArticlesAsRead(false, notes.get(9).getId());
        assertEquals(0, cache.getReadArticlesCount());
        assertEquals(10, readOnService(notes.subList(0, 10)));

        // A single new mark waits again. A forced call with no ids then sends whatever is pending.
        manager.callMarkArticlesAsRead(false, notes.get(10).getId());
        assertEquals(0, readOnService(notes.subList(10, 11)));
        manager.callMarkArticlesAsRead(true);
        assertEquals(1, readOnService(notes.subList(10, 11)));

        List<Article> worldReport = load(WORLD_REPORT);
        // World Report has only two unread articles. Marking one is sent at once, without forcing
        // and without a full batch of ten.
        manager.callMarkArticlesAsRead(false, worldReport.get(0).getId());
        assertEquals(1, readOnService(worldReport.subList(0, 1)));
    }

    @Test
    public void readMarksThatFailToSendGoWithTheNextCall() throws Exception {
        List<Article> notes = load(CODE_JOURNAL);
        // The port is kept so the service can be restarted at the address the app already uses.
        int port = URI.create(service.getUrl()).getPort();
        service.stop();
        // With the service down the forced send fails, and the id stays pending in the cache.
        manager.callMarkArticlesAsRead(true, notes.get(0).getId());
        assertArrayEquals(new String[]{notes.get(0).getId()}, cache.getAllReadArticleIds());

        service.start(port);
        // The app's feed API logs in again on the restarted service before the next send.
        AuthenticationManager.getInstance().getFeedApi().login("reader@mail.example", "secret");
        // The next forced call carries the earlier failed id along with the new one. Both arrive,
        // and nothing is left pending.
        manager.callMarkArticlesAsRead(true, notes.get(1).getId());
        assertEquals(0, cache.getReadArticlesCount());
        assertEquals(2, readOnService(notes.subList(0, 2)));
    }

    @Test
    public void markingUnreadWithdrawsAPendingReadMarkAndSendsOnlyForASentOne() throws Exception {
        List<Article> notes = load(CODE_JOURNAL);
        Article sent = notes.get(0);
        Article pending = notes.get(1);
        // One mark is sent by forcing and the other is left pending, so only one is read on the
        // service.
        manager.callMarkArticlesAsRead(true, sent.getId());
        manager.callMarkArticlesAsRead(false, pending.getId());
        assertEquals(1, readOnService(notes.subList(0, 2)));

        // Unread actions go through the bus and are handled asynchronously, hence the wait that
        // follows.
        BusHelper.post(new MarkArticleUnreadAction(sent.getId()));
        BusHelper.post(new MarkArticleUnreadAction(pending.getId()));
        waitFor("both unread", () -> !sent.isRead() && !pending.isRead());
        // The pending mark is withdrawn from the cache, and the mark already sent is reversed on
        // the service.
        assertEquals(0, cache.getReadArticlesCount());
        assertEquals(0, readOnService(notes.subList(0, 2)));
        // Forcing now sends nothing, because the withdrawn read mark is gone.
        manager.callMarkArticlesAsRead(true);
        assertEquals(0, readOnService(notes.subList(0, 2)));
        // With both articles unread again, Code Journal's count is back at its 32.
        assertEquals(32, cache.getCategoryItemById(CODE_JOURNAL).getUnreadCount());
    }

    @Test
    public void aFreshFirstPageLeavesTheListAlreadyPostedAsItWas() {
        List<Article> posted = load(WORLD_REPORT);
        // Passing true for the second argument fetches a fresh first page with four articles. The
        // list returned earlier is a different object and still holds its two.
        List<Article> fresh = manager.callGetCategoryItemArticles(WORLD_REPORT, true, false, null).getArticles();
        assertEquals(List.of(2, 4), List.of(posted.size(), fresh.size()));
    }

    private List<Article> load(String feedId) {
        // Loads a feed's first page through the manager with the same flags used in the first
        // test.
        return manager.callGetCategoryItemArticles(feedId, false, false, null).getArticles();
    }

    /**
     * Fetches the given ids from the service through the app's current feed API, asserts that
     * every id was found, and counts those marked read.
     */
    private static int readOnService(List<Article> articles) throws Exception {
        String[] ids = new String[articles.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = articles.get(i).getId();
        }
        List<Article> found = AuthenticationManager.getInstance().getFeedApi().getArticles(null, ids);
        assertEquals(ids.length, found.size());
        int read = 0;
        for (Article article : found) {
            read += article.isRead() ? 1 : 0;
        }
        return read;
    }
}
