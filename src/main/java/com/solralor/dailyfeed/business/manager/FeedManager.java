/*
 * A singleton that registers on the bus and handles actions through onEventAsync methods, keeping
 * the category tree in the shared CacheRepository and saving it through DataRepository. Each
 * handler calls checkInitialization first so the cache holds a tree, then calls the service,
 * changes the cached Category and CategoryItem objects in place and posts events with the result.
 * The service is set through setApi; while it is unset getRoot returns null and every handler
 * except the search one returns early. Service calls sit between BusHelper.onApiCall and
 * onApiCallFinished, and each catch block hands its exception to onCallFailed, which logs, reports
 * it to analytics and turns it into an error event or a logout.
 */
package com.solralor.dailyfeed.business.manager;

import com.solralor.dailyfeed.api.FeedlySearchRepository;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.ApiCallActionBase.ApiCallActionType;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.InitializeAction;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.OnErrorEvent;
import com.solralor.dailyfeed.api.common.OnInitializedEvent;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;
import com.solralor.dailyfeed.business.action.GetCategoriesListAction;
import com.solralor.dailyfeed.business.action.GetCategoryAction;
import com.solralor.dailyfeed.business.action.MarkCategoryItemAsReadAction;
import com.solralor.dailyfeed.business.action.MoveFeedAction;
import com.solralor.dailyfeed.business.action.RenameCategoryItemAction;
import com.solralor.dailyfeed.business.action.SearchFeedAction;
import com.solralor.dailyfeed.business.action.SubscribeAction;
import com.solralor.dailyfeed.business.action.UnsubscribeAction;
import com.solralor.dailyfeed.business.event.OnCategoriesListEvent;
import com.solralor.dailyfeed.business.event.OnCategoryEvent;
import com.solralor.dailyfeed.business.event.OnCategoryItemRenamedEvent;
import com.solralor.dailyfeed.business.event.OnSearchQueryResult;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;
import com.solralor.dailyfeed.business.event.OnUnsubscribedEvent;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.constant.Errors;
import com.solralor.dailyfeed.helper.AnalyticsHelper;
import com.solralor.dailyfeed.helper.CategoryItemHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps the category tree: loads it from the saved data or the service into the cache, answers
 * the category screens, and sends subscription, rename, move and mark-all-read calls.
 */
public class FeedManager {

    private static final String TAG = "FeedManager";

    /**
     * Static, so setLogHelper can replace it before or after the singleton is created.
     */
    private static LogHelper logHelper = LogHelper.getInstance();

    private static FeedManager instance;
    public static FeedManager getInstance() {
        if (instance == null) {
            instance = new FeedManager();
        }
        return instance;
    }

    public static void setLogHelper(LogHelper helper) {
        logHelper = helper;
    }

    /**
     * Registering here means the bus starts delivering actions to this object from the first
     * getInstance call.
     */
    private FeedManager() {
        BusHelper.register(this);
    }

    /**
     * Null until setApi; getRoot, saveCategoryTree and saveFeedMetadata also depend on it.
     */
    private ServiceApiRepositoryBase api;
    /**
     * Feed search and feed presentation info come from here, whichever service api is set.
     */
    private FeedlySearchRepository searchApi = new FeedlySearchRepository();
    private CacheRepository cache = CacheRepository.getInstance();
    private DataRepository repository = DataRepository.getInstance();
    /**
     * Read each time a category event is built, so a change shows with the next event posted.
     */
    private boolean includeReadCategories = true;

    public void setApi(ServiceApiRepositoryBase api) {
        this.api = api;
    }

    public void setIncludeReadCategories(boolean includeReadCategories) {
        this.includeReadCategories = includeReadCategories;
    }

    public void onEventAsync(InitializeAction action) {
        try {
            // Metadata is restored before the tree, so the applyFeedMetadata step of loadTree can
            // hand it to the feeds; the service is not called here, and with api still unset
            // loadTree adds no starred category.
            cache.loadFeedMetadata(repository.loadFeedMetadata());
            Category root = repository.loadCategory();
            if (root != null) {
                loadTree(root);
            }
        }
        catch (JSONException e) {
            onCallFailed("onEventAsync InitializeAction", e, null);
        }
        // Posted in every case, so the screens start whether or not anything was saved.
        BusHelper.postSticky(new OnInitializedEvent());
    }

    /**
     * Makes sure the category tree is in the cache: the saved tree first, else the service's when
     * callApi is set. Synchronized, since every async handler calls it.
     */
    public synchronized void checkInitialization(boolean callApi) {
        // A cached root counts as a loaded tree, so repeated calls cost one lookup.
        if (api == null || getRoot() != null) {
            return;
        }
        try {
            Category root = repository.loadCategory();
            if (root != null) {
                loadTree(root);
                return;
            }
        }
        catch (JSONException e) {
            onCallFailed("checkInitialization", e, null);
        }
        // A saved tree that fails to parse also falls through to this service call when callApi is
        // set.
        if (callApi) {
            callGetCategoryTree();
        }
    }

    public void onEventAsync(GetCategoryAction action) {
        // Passing false only restores saved data; the service is called below only when the case
        // needs it.
        checkInitialization(false);
        if (api == null) {
            return;
        }
        // With CacheOrApi and a cached category, only the cached copy is sent; with Api the cached
        // copy is skipped and the tree is reloaded; any other type sends the cached copy and then
        // reloads.
        boolean cached = cache.getCategoryItemById(action.getParentCategoryId()) != null;
        if (cached && action.getActionType() != ApiCallActionType.Api) {
            sendCategory(action.getParentCategoryId());
        }
        if (!cached || action.getActionType() != ApiCallActionType.CacheOrApi) {
            callGetCategoryTree();
            // All categories are sent, not only the requested one, since the reloaded tree can
            // change any of them.
            sendAllCategories();
        }
    }

    public void onEventAsync(GetCategoriesListAction action) {
        checkInitialization(true);
        if (api == null) {
            return;
        }
        List<Category> categories = cache.getAllCategories();
        // loadTree puts the starred category in the cache, so it is taken out here by equality
        // with the cached object.
        categories.remove(cache.getCategoryItemById(api.getStarredCategoryId()));
        BusHelper.post(new OnCategoriesListEvent(categories));
    }

    public void onEventAsync(RenameCategoryItemAction action) {
        checkInitialization(true);
        CategoryItem item = cache.getCategoryItemById(action.getCategoryItemId());
        if (api == null || item == null) {
            return;
        }
        // The catch below takes every Exception, so onApiCallFinished runs after a failed call as
        // well.
        BusHelper.onApiCall();
        try {
            if (item.getType() == CategoryItem.Type.Category) {
                // A renamed category gets a new id from the service, so each child first swaps the
                // old parent id for the new one before the category itself changes id.
                String newId = api.renameCategory(item.getId(), action.getNewName());
                for (CategoryItem child : ((Category) item).getItems()) {
                    child.removeParentId(item.getId());
                    child.addParentId(newId);
                }
                item.setId(newId);
                item.setName(action.getNewName());
                // Re-indexes the whole tree so lookups by the new id find the category.
                loadTree(getRoot());
            }
            else {
                // A feed keeps its id; the service is given the feed's cached parents along with
                // the new name.
                api.renameFeed(item, getParents(item), action.getNewName());
                item.setName(action.getNewName());
            }
            // Posted with the id the action named, which for a category is the old id, alongside
            // the item that now carries the new one.
            BusHelper.post(new OnCategoryItemRenamedEvent(action.getCategoryItemId(), item));
        }
        catch (Exception e) {
            onCallFailed("onEventAsync RenameCategoryItemAction", e, Errors.RENAME_FEED_CALL_FAILED);
        }
        BusHelper.onApiCallFinished();
    }

    public void onEventAsync(SubscribeAction action) {
        checkInitialization(true);
        if (api == null) {
            return;
        }
        BusHelper.onApiCall();
        try {
            api.subscribe(action.getUrl(), action.getCategoryId());
            AnalyticsHelper.getInstance().subscribed();
            // The new feed's place in the tree comes from reloading the whole tree rather than
            // from the subscribe call.
            callGetCategoryTree();
            sendAllCategories();
        }
        catch (Exception e) {
            onCallFailed("onEventAsync SubscribeAction", e, Errors.SUBSCRIBE_CALL_FAILED);
        }
        BusHelper.onApiCallFinished();
    }

    public void onEventAsync(UnsubscribeAction action) {
        checkInitialization(true);
        CategoryItem feed = cache.getCategoryItemById(action.getFeedId());
        if (api == null || feed == null) {
            return;
        }
        BusHelper.onApiCall();
        try {
            api.unsubscribe(feed.getId());
            AnalyticsHelper.getInstance().unsubscribed();
            // The feed is detached from each cached parent before it leaves the cache, then the
            // service recounts unread articles from the root.
            for (CategoryItem parent : getParents(feed)) {
                ((Category) parent).removeChildById(feed.getId());
            }
            cache.removeCategoryItem(feed);
            api.getUnreadCount(getRoot());
            sendAllCategories();
            // Posted last, after the category events, with the id the feed had.
            BusHelper.post(new OnUnsubscribedEvent(feed.getId()));
        }
        catch (Exception e) {
            onCallFailed("onEventAsync UnsubscribeAction", e, Errors.UNSUBSCRIBE_CALL_FAILED);
        }
        BusHelper.onApiCallFinished();
    }

    public void onEventAsync(MoveFeedAction action) {
        checkInitialization(true);
        CategoryItem feed = cache.getCategoryItemById(action.getFeedId());
        Category root = getRoot();
        // Picking the category the feed is in already moves nothing.
        if (api == null || feed == null || feed.getParentIds().contains(action.getCategoryId())) {
            return;
        }
        BusHelper.onApiCall();
        try {
            // Creating a category costs a service call; otherwise the target is whatever the cache
            // holds under categoryId.
            Category target = action.isCreateCategory() ? api.createCategory(action.getNewCategoryName())
                    : (Category) cache.getCategoryItemById(action.getCategoryId());
            List<CategoryItem> parents = getParents(feed);
            // The root takes its own service call, since a feed there has the root as its parent.
            if (target.getId().equals(root.getId())) {
                api.moveFeedToRoot(feed, parents);
            }
            else {
                api.moveFeedToCategory(feed, parents, Collections.<CategoryItem>singletonList(target));
            }
            // A newly created category is not cached yet, so it is hung under the root before the
            // feed is added to it.
            if (cache.getCategoryItemById(target.getId()) == null) {
                target.addParentId(root.getId());
                root.addItem(target);
            }
            // The feed leaves each cached parent, so after the move its cached parents are only
            // the target.
            for (CategoryItem parent : parents) {
                ((Category) parent).removeChildById(feed.getId());
                feed.removeParentId(parent.getId());
            }
            target.addItem(feed);
            feed.addParentId(target.getId());
            // Re-indexes so the new category and the moved feed are found by id, then counts are
            // refreshed from the service before the categories are sent.
            loadTree(root);
            api.getUnreadCount(root);
            sendAllCategories();
        }
        catch (Exception e) {
            onCallFailed("onEventAsync MoveFeedAction", e, null);
        }
        BusHelper.onApiCallFinished();
    }

    public void onEventAsync(MarkCategoryItemAsReadAction action) {
        checkInitialization(true);
        CategoryItem item = cache.getCategoryItemById(action.getCategoryItemId());
        if (api == null || item == null) {
            return;
        }
        BusHelper.onApiCall();
        try {
            if (action.getArticleId() == null) {
                api.markCategoryItemAsRead(item.getId());
            }
            else {
                api.markCategoryItemAsReadBefore(item.getId(), action.getArticleId(), action.getTimestamp());
            }
            // The cached articles follow the same rule locally: with timestamp 1000, articles at
            // 1000 or earlier become read and one at 1001 stays unread; with a null article id
            // every cached article becomes read.
            CacheRepository.CategoryItemArticles articles = cache.getCategoryItemArticles(item.getId());
            if (articles != null) {
                for (Article article : articles.getArticles()) {
                    if (action.getArticleId() == null || article.getTimestamp() <= action.getTimestamp()) {
                        article.setRead(true);
                    }
                }
            }
            // The service counts again, for the item and every category that holds its feeds.
            api.getUnreadCount(getRoot());
            // Read after the recount, so the event carries the service's new figure for the item.
            BusHelper.post(new OnUnreadCountChangedEvent(item.getId(), item.getUnreadCount()));
        }
        catch (Exception e) {
            onCallFailed("onEventAsync MarkCategoryItemAsReadAction", e, Errors.MARK_AS_READ_CALL_FAILED);
        }
        BusHelper.onApiCallFinished();
    }

    public void onEventAsync(SearchFeedAction action) {
        // Needs neither login nor tree, so it skips checkInitialization and runs while api is
        // null.
        BusHelper.onApiCall();
        try {
            BusHelper.post(new OnSearchQueryResult(action.getSearchQuery(), searchApi.searchFeed(action.getSearchQuery())));
        }
        catch (Exception e) {
            onCallFailed("onEventAsync SearchFeedAction", e, null);
        }
        BusHelper.onApiCallFinished();
    }

    /**
     * The item and each category above it lose one unread article. A null item is ignored.
     */
    public void decrementUnreadCount(CategoryItem categoryItem) {
        if (categoryItem != null) {
            // Each item the helper returns for this id loses one unread article.
            for (CategoryItem item : CategoryItemHelper.getDistinctParentCategoryItems(cache, categoryItem.getId())) {
                item.decrementUnreadCount();
            }
        }
    }

    /**
     * The counterpart of decrementUnreadCount: the same items each gain one unread article.
     */
    public void incrementUnreadCount(CategoryItem categoryItem) {
        if (categoryItem != null) {
            for (CategoryItem item : CategoryItemHelper.getDistinctParentCategoryItems(cache, categoryItem.getId())) {
                item.incrementUnreadCount();
            }
        }
    }

    /**
     * A refused login ends the session as expired; any other failure posts the given error.
     */
    public void handleHttpCallFailedException(HttpCallFailedException e, Integer error) {
        // An unauthorized call posts no error event, even when one is given.
        if (e.getReason() == HttpCallFailedException.CallFailedReason.Unauthorized) {
            AuthenticationManager.getInstance().logout(true);
        }
        else if (error != null) {
            sendError(error);
        }
    }

    public void saveCategoryTree() {
        try {
            // Nothing is written until a service is set and a root is cached, so the saved tree is
            // not replaced by an empty one.
            if (api != null && getRoot() != null) {
                repository.saveCategory(getRoot());
            }
        }
        catch (JSONException e) {
            onCallFailed("saveCategoryTree", e, null);
        }
    }

    public void saveFeedMetadata() {
        try {
            // Written only with a service set; the list holds whatever metadata
            // callGetCategoryTree and initialization put in the cache.
            if (api != null) {
                repository.saveFeedMetadata(cache.getFeedMetadata());
            }
        }
        catch (JSONException e) {
            onCallFailed("saveFeedMetadata", e, null);
        }
    }

    /**
     * Loads the service's subscriptions and unread counts into the cache and saves them, then
     * fetches the icons of the feeds that have no metadata yet.
     */
    private void callGetCategoryTree() {
        BusHelper.onApiCall();
        try {
            // getSubscriptions returns a fresh tree; counts are filled in before loadTree indexes
            // it and before it is saved.
            Category root = api.getSubscriptions();
            api.getUnreadCount(root);
            loadTree(root);
            repository.saveCategory(root);

            // Only feeds lacking metadata are looked up; the answers are appended to the cached
            // list and applied at once, and saving that list is left to saveFeedMetadata.
            List<Feed> feeds = cache.getFeedsWithoutMetadata();
            if (feeds.size() > 0) {
                cache.getFeedMetadata().addAll(searchApi.getFeedsPresentationInfo(feeds));
                applyFeedMetadata();
            }
        }
        catch (Exception e) {
            onCallFailed("callGetCategoryTree", e, null);
        }
        BusHelper.onApiCallFinished();
    }

    /**
     * Indexes the tree and the starred category, which the tree does not hold, and hands each feed
     * its metadata.
     */
    private void loadTree(Category root) {
        // Re-indexing replaces the lookups by id that the other methods of this class rely on.
        cache.loadCategoryItemTree(root);
        if (api != null) {
            cache.loadCategoryItem(new Category(api.getStarredCategoryId(), DailyFeed.STARRED_CATEGORY_NAME, 0));
        }
        // Runs after indexing because applyFeedMetadata looks feeds up by url in the cache.
        applyFeedMetadata();
    }

    private void applyFeedMetadata() {
        for (FeedMetadata metadata : cache.getFeedMetadata()) {
            // FeedMetadata keeps the feed id without its "feed/" prefix: the feed url.
            Feed feed = cache.getFeedByUrl(metadata.getFeedId());
            if (feed != null) {
                feed.setMetadata(metadata);
            }
        }
    }

    private Category getRoot() {
        // Null without a service or before a tree is cached; the handlers that need it return
        // early on this.
        return api == null ? null : (Category) cache.getCategoryItemById(api.getRootCategoryId());
    }

    /**
     * Parent ids missing from the cache are skipped, so the list can be shorter than
     * getParentIds().
     */
    private List<CategoryItem> getParents(CategoryItem item) {
        List<CategoryItem> parents = new ArrayList<>();
        for (String parentId : item.getParentIds()) {
            if (cache.getCategoryItemById(parentId) != null) {
                parents.add(cache.getCategoryItemById(parentId));
            }
        }
        return parents;
    }

    /**
     * Posts one OnCategoryEvent for each category the cache returns, the root included.
     */
    private void sendAllCategories() {
        for (Category category : cache.getAllCategories()) {
            sendCategory(category.getId());
        }
    }

    /**
     * Without the read items, only items with unread articles are sent.
     */
    private void sendCategory(String categoryId) {
        Category category = (Category) cache.getCategoryItemById(categoryId);
        if (category == null) {
            return;
        }
        // The category object itself is posted whole; only this list is filtered.
        List<CategoryItem> items = new ArrayList<>();
        for (CategoryItem item : category.getItems()) {
            if (includeReadCategories || item.getUnreadCount() > 0) {
                items.add(item);
            }
        }
        BusHelper.post(new OnCategoryEvent(categoryId, category, items));
    }

    /**
     * Reports a failed call: an HTTP failure through handleHttpCallFailedException, anything else
     * as the given error, or else as an I/O, JSON or unknown error.
     */
    private void onCallFailed(String method, Exception e, Integer error) {
        // Analytics and the log get every failure, whatever the error mapping below decides.
        AnalyticsHelper.getInstance().sendException(false, method + ": " + e.getMessage());
        logHelper.error(TAG, method, e);
        if (e instanceof HttpCallFailedException) {
            // An HTTP failure without its own error is reported as UNKNOWN_EXCEPTION, unless it is
            // unauthorized, which logs out instead.
            handleHttpCallFailedException((HttpCallFailedException) e, error == null ? OnErrorEvent.UNKNOWN_EXCEPTION : error);
        }
        else if (error != null) {
            sendError(error);
        }
        else {
            // Checked in order: an IOException posts IO, a JSONException posts JSON_PARSE,
            // anything else UNKNOWN_EXCEPTION.
            sendError(e instanceof IOException ? OnErrorEvent.IO : e instanceof JSONException ? OnErrorEvent.JSON_PARSE : OnErrorEvent.UNKNOWN_EXCEPTION);
        }
    }

    private void sendError(int error) {
        BusHelper.post(new OnErrorEvent(error));
    }
}
