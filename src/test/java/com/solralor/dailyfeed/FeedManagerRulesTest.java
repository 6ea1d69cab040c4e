/*
 * Checks FeedManager's rules by posting actions on the bus and recording every event that comes
 * back, and by calling its count and error methods directly. Events records all posted events.
 * categoryEvent and move clear the record, post an action and wait for the reply, and last picks
 * the latest event of a type. loggedIn gives the manager a freshly logged-in
 * TheOldReaderRepository. Tests that read the tree first request the root category so the cache
 * holds it.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solralor.dailyfeed.api.TheOldReaderRepository;
import com.solralor.dailyfeed.api.common.ApiCallActionBase.ApiCallActionType;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.HttpCallFailedException.CallFailedReason;
import com.solralor.dailyfeed.api.common.OnErrorEvent;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.business.action.GetCategoryAction;
import com.solralor.dailyfeed.business.action.MoveFeedAction;
import com.solralor.dailyfeed.business.action.RenameCategoryItemAction;
import com.solralor.dailyfeed.business.event.OnCategoryEvent;
import com.solralor.dailyfeed.business.event.OnCategoryItemRenamedEvent;
import com.solralor.dailyfeed.business.event.OnLogoutEvent;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.constant.Errors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class FeedManagerRulesTest extends AppTestBase {

    private static final String TECH = "user/-/label/Tech";
    private static final String NEWS = "user/-/label/News";
    private static final String GADGET_LAB = "feed/http://gadgets.example/feed";

    /**
     * onEvent takes Object, so every event posted on the bus is recorded, in the order received.
     * The copy-on-write list lets the bus add events while a test iterates.
     */
    public static class Events {
        final List<Object> posted = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            posted.add(event);
        }
    }

    private final Events events = new Events();
    /**
     * Both are the singletons the app itself uses, so state set here is what the app sees.
     */
    private final FeedManager manager = FeedManager.getInstance();
    private final CacheRepository cache = CacheRepository.getInstance();
    private TheOldReaderRepository api;

    @Before
    public void listen() {
        // The app's start sets up the bus. Registration waits until it is ready.
        waitFor("the app's start", BusHelper::isInitialized);
        BusHelper.register(events);
    }

    @Test
    public void withoutReadItemsOnlyItemsWithUnreadArticlesAreSent() throws Exception {
        // Morning Notes is read on the service. With read items excluded, a fresh Api fetch of the
        // root lists only News and Tech.
        loggedIn().markCategoryItemAsRead("feed/http://notes.example/feed");
        manager.setIncludeReadCategories(false);
        assertEquals(List.of("News", "Tech"), names(categoryEvent(api.getRootCategoryId(), ApiCallActionType.Api)));

        manager.setIncludeReadCategories(true);
        // With read items included, the CacheOrApi request lists Morning Notes as well, after the
        // two categories.
        assertEquals(List.of("News", "Tech", "Morning Notes"), names(categoryEvent(api.getRootCategoryId(), ApiCallActionType.CacheOrApi)));
    }

    @Test
    public void renamingACategoryKeysItAndItsChildrenByTheNewId() throws Exception {
        loggedIn();
        // Fetching the root fills the cache so items can be looked up by id.
        categoryEvent(api.getRootCategoryId(), ApiCallActionType.Api);
        Category tech = (Category) cache.getCategoryItemById(TECH);

        BusHelper.post(new RenameCategoryItemAction(TECH, "Gear"));
        waitFor("the rename", () -> last(OnCategoryItemRenamedEvent.class) != null);
        // The same Category object is now keyed under the id built from the new name, and the old
        // key is gone.
        assertSame(tech, cache.getCategoryItemById("user/-/label/Gear"));
        assertNull(cache.getCategoryItemById(TECH));
        assertEquals("Gear", tech.getName());
        // Each child now lists the new id as its only parent.
        for (CategoryItem child : tech.getItems()) {
            assertEquals(List.of("user/-/label/Gear"), child.getParentIds());
        }
    }

    @Test
    public void movingAFeedMovesItsParentIdsAndUnreadCounts() throws Exception {
        loggedIn();
        categoryEvent(api.getRootCategoryId(), ApiCallActionType.Api);
        CategoryItem root = cache.getCategoryItemById(api.getRootCategoryId());
        Category news = (Category) cache.getCategoryItemById(NEWS);
        Category tech = (Category) cache.getCategoryItemById(TECH);
        CategoryItem gadgetLab = cache.getCategoryItemById(GADGET_LAB);

        // Gadget Lab's 2 unread move with it: News 4 + 2 = 6 and Tech 34 − 2 = 32. The root stays
        // at 40 because the feed is still below it.
        move(new MoveFeedAction(GADGET_LAB, NEWS));
        assertEquals(List.of(NEWS), gadgetLab.getParentIds());
        assertTrue(news.getItems().contains(gadgetLab));
        assertFalse(tech.getItems().contains(gadgetLab));
        assertEquals(List.of(6, 32, 40), List.of(news.getUnreadCount(), tech.getUnreadCount(), root.getUnreadCount()));

        // Moving the feed to the root takes the 2 back off News, leaving 4. Tech stays at 32 and
        // the root at 40, counted once now that the feed is a direct child.
        move(new MoveFeedAction(GADGET_LAB, api.getRootCategoryId()));
        assertEquals(List.of(api.getRootCategoryId()), gadgetLab.getParentIds());
        assertFalse(news.getItems().contains(gadgetLab));
        assertEquals(List.of(4, 32, 40), List.of(news.getUnreadCount(), tech.getUnreadCount(), root.getUnreadCount()));
    }

    @Test
    public void unreadCountChangesWalkEveryCategoryAboveTheItemOnce() {
        // Hand-built tree in which one feed sits in both News and Tech, so the walk upward reaches
        // the root by two paths. loadCategoryItemTree registers the tree so parents are found by
        // id.
        Category root = new Category("root", "Daily Feed", 10);
        Category news = new Category("news", "News", 4);
        Category tech = new Category("tech", "Tech", 6);
        Feed feed = new Feed("feed/x", "X", "http://x.example/", 2);
        root.addItem(news);
        root.addItem(tech);
        news.addParentId("root");
        tech.addParentId("root");
        news.addItem(feed);
        tech.addItem(feed);
        feed.addParentId("news");
        feed.addParentId("tech");
        cache.loadCategoryItemTree(root);

        // One decrement: feed 2 to 1, News 4 to 3, Tech 6 to 5, and the root 10 to 9, counted once
        // despite the two paths.
        manager.decrementUnreadCount(feed);
        assertEquals(List.of(1, 3, 5, 9), List.of(feed.getUnreadCount(), news.getUnreadCount(), tech.getUnreadCount(), root.getUnreadCount()));
        // Two increments from there: feed 1 + 2 = 3, News 3 + 2 = 5, Tech 5 + 2 = 7, root 9 + 2 =
        // 11.
        manager.incrementUnreadCount(feed);
        manager.incrementUnreadCount(feed);
        assertEquals(List.of(3, 5, 7, 11), List.of(feed.getUnreadCount(), news.getUnreadCount(), tech.getUnreadCount(), root.getUnreadCount()));
        // A null item changes nothing and does not throw.
        manager.decrementUnreadCount(null);
        manager.incrementUnreadCount(null);
        assertEquals(11, root.getUnreadCount());
    }

    @Test
    public void anUnauthorizedCallLogsOutAndOtherFailuresPostTheGivenError() {
        // A reason other than Unauthorized posts an OnErrorEvent carrying the error passed in,
        // with no logout.
        manager.handleHttpCallFailedException(new HttpCallFailedException(CallFailedReason.Unknown), Errors.RENAME_FEED_CALL_FAILED);
        assertEquals(Errors.RENAME_FEED_CALL_FAILED, last(OnErrorEvent.class).getError());
        assertNull(last(OnLogoutEvent.class));

        // Cleared so the second check sees only events from the next call.
        events.posted.clear();
        // Unauthorized posts a logout flagged as login expired, instead of the error.
        manager.handleHttpCallFailedException(new HttpCallFailedException(CallFailedReason.Unauthorized), Errors.RENAME_FEED_CALL_FAILED);
        assertTrue(last(OnLogoutEvent.class).isLoginExpired());
        assertNull(last(OnErrorEvent.class));
    }

    /**
     * Gives the manager its own freshly logged-in repository, kept in api for its root id.
     */
    private TheOldReaderRepository loggedIn() throws Exception {
        api = new TheOldReaderRepository();
        api.initialize(null, null, null, null, "com.solralor.dailyfeed", "1.8.1", null);
        api.login("reader@mail.example", "secret");
        manager.setApi(api);
        return api;
    }

    private OnCategoryEvent categoryEvent(String categoryId, ApiCallActionType type) {
        // Cleared first so an earlier reply for the same category cannot satisfy the wait.
        events.posted.clear();
        BusHelper.post(new GetCategoryAction(categoryId, type));
        waitFor("the category " + categoryId, () -> eventFor(categoryId) != null);
        return eventFor(categoryId);
    }

    private OnCategoryEvent eventFor(String categoryId) {
        // The first recorded OnCategoryEvent for the id, or null while none has arrived.
        return events.posted.stream().filter(e -> e instanceof OnCategoryEvent && ((OnCategoryEvent) e).getCategoryId().equals(categoryId))
                .map(e -> (OnCategoryEvent) e).findFirst().orElse(null);
    }

    private void move(MoveFeedAction action) {
        events.posted.clear();
        BusHelper.post(action);
        // Waits for the category event and also for BusHelper to report no pending API call before
        // the counts are read.
        waitFor("the move", () -> last(OnCategoryEvent.class) != null && !BusHelper.hasAPICall());
    }

    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : events.posted) {
            // Scans every recorded event and keeps the last one of the type, or null when there is
            // none.
            found = type.isInstance(event) ? type.cast(event) : found;
        }
        return found;
    }

    private static List<String> names(OnCategoryEvent event) {
        // Item names in the order the event carries them.
        return event.getItems().stream().map(CategoryItem::getName).collect(Collectors.toList());
    }
}
