package com.solralor.dailyfeed.business.manager;

import android.content.Context;

import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.InitializeAction;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.OnErrorEvent;
import com.solralor.dailyfeed.api.common.Pair;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.business.action.GetArticleAction;
import com.solralor.dailyfeed.business.action.GetCategoryItemArticlesAction;
import com.solralor.dailyfeed.business.action.GetCategoryItemContinuationAction;
import com.solralor.dailyfeed.business.action.GetStarredArticlesAction;
import com.solralor.dailyfeed.business.action.GetStarredContinuationAction;
import com.solralor.dailyfeed.business.action.MarkArticleUnreadAction;
import com.solralor.dailyfeed.business.action.MarkArticlesAsReadAction;
import com.solralor.dailyfeed.business.action.StarArticleAction;
import com.solralor.dailyfeed.business.action.SyncUnreadAction;
import com.solralor.dailyfeed.business.action.UnstarArticleAction;
import com.solralor.dailyfeed.business.event.OnArticleEvent;
import com.solralor.dailyfeed.business.event.OnCategoryItemArticlesEvent;
import com.solralor.dailyfeed.business.event.OnStarChangedEvent;
import com.solralor.dailyfeed.business.event.OnStarredArticlesEvent;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.constant.DailyFeed;
import com.solralor.dailyfeed.constant.Errors;
import com.solralor.dailyfeed.helper.AnalyticsHelper;
import com.solralor.dailyfeed.helper.ArticleFormatHelper;
import com.solralor.dailyfeed.helper.CategoryItemHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ArticleManager {

    private static final String TAG =  "ArticleManager";

    private static LogHelper logHelper = LogHelper.getInstance();

    /**
     * Created lazily on first call. The check is not synchronized, so the first call should come
     * from a single thread.
     */
    private static ArticleManager instance;
    public static ArticleManager getInstance() {
        if (instance == null) {
            instance = new ArticleManager();
        }
        return instance;
    }

    /**
     * Static, so the new helper applies to every log call made after this.
     */
    public static void setLogHelper(LogHelper helper) {
        logHelper = helper;
    }

    private ArticleManager() {
        // Registers on the bus so the onEvent handlers below receive the matching actions.
        BusHelper.register(this);
    }

    private ServiceApiRepositoryBase api;
    private CacheRepository cache = CacheRepository.getInstance();
    private DataRepository repository = DataRepository.getInstance();
    private FeedManager feedMng = FeedManager.getInstance();
    private String lastCategoryId = null;
    private String lastContinuation = null;
    private Boolean lastSortByOldest = null;
    private List<Article> lastArticles = null;
    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setApi(ServiceApiRepositoryBase api) {
        this.api = api;
    }

    public void onEventAsync(InitializeAction action) {

        try {
            lastCategoryId = repository.loadLastCategoryId();
            lastContinuation = repository.loadLastContinuation();
            lastArticles = repository.loadLastArticles();
            lastSortByOldest = repository.loadLastSortByOldest();

            // The last viewed list is put back into the cache only when both its id and its
            // articles were saved.
            if (lastCategoryId != null && lastArticles != null) {
                cache.putCategoryItemArticles(lastCategoryId,
                        new CacheRepository.CategoryItemArticles(lastArticles, lastSortByOldest),
                        lastContinuation);
            }
        }
        catch (JSONException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "onEventAsync InitializeAction: " + e.getMessage());
            logHelper.error(TAG, "onEventAsync InitializeAction", e);
            // A parse failure leaves the last* fields partly loaded. Only the fields read before
            // the failure are set.
            sendError(OnErrorEvent.JSON_PARSE);
        }
    }

    public void onEventAsync(GetCategoryItemArticlesAction action) {

        feedMng.checkInitialization(true);

        // Without an API nothing is loaded and no event is posted, so listeners get no reply.
        if (api == null) {
            return;
        }

        if (action.isRefresh()) {
            cache.clearCategoryItemArticles(action.getCategoryItemId());
        }

        CategoryItem categoryItem = cache.getCategoryItemById(action.getCategoryItemId());
        CacheRepository.CategoryItemArticles articles = null;

        switch (action.getActionType()) {
            case CacheOrApi:
                articles = cache.getCategoryItemArticles(action.getCategoryItemId());
                // With no cached list, CacheOrApi deliberately falls through into Api.
                if (articles != null) {
                    sendCategoryItemArticles(action.getCategoryItemId(), categoryItem,
                        articles.getArticles(), action.isSortOldestFirst());
                    break;
                }
            case Api:
                articles = callGetCategoryItemArticles(action.getCategoryItemId(),
                        action.isShowRead(), action.isSortOldestFirst(), null);
                sendCategoryItemArticles(action.getCategoryItemId(), categoryItem,
                        articles.getArticles(), action.isSortOldestFirst());
                break;
            // Both can post two events for the same category, first the cached list and then the
            // fresh one. Listeners must accept a second, replacing list.
            case Both:
                articles = cache.getCategoryItemArticles(action.getCategoryItemId());
                if (articles != null) {
                    sendCategoryItemArticles(action.getCategoryItemId(), categoryItem,
                        articles.getArticles(), action.isSortOldestFirst());
                }
                articles = callGetCategoryItemArticles(action.getCategoryItemId(),
                        action.isShowRead(), action.isSortOldestFirst(), null);
                sendCategoryItemArticles(action.getCategoryItemId(), categoryItem,
                        articles.getArticles(), action.isSortOldestFirst());
                break;
        }

        // Forced with no ids, so any read ids still pending are sent after every load. Nothing is
        // sent when none are pending.
        callMarkArticlesAsRead(true);
    }

    public void onEventAsync(GetCategoryItemContinuationAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        CategoryItem categoryItem = cache.getCategoryItemById(action.getCategoryItemId());
        // The continuation comes from the cached category item. The cache must already hold that
        // item, or getContinuation fails.
        CacheRepository.CategoryItemArticles articles = callGetCategoryItemArticles(
                action.getCategoryItemId(), action.isShowRead(), action.isSortOldestFirst(),
                categoryItem.getContinuation());
        sendCategoryItemArticles(action.getCategoryItemId(), categoryItem,
                        articles.getArticles(), action.isSortOldestFirst());
        logHelper.info("GetCategoryItemContinuationAction", action.getCategoryItemId() +
                " continuation: " + categoryItem.getContinuation() + " article count: " +
                articles.getArticles().size());
    }

    public void onEventAsync(GetStarredArticlesAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        if (action.isRefresh()) {
            cache.clearCategoryItemArticles(api.getStarredCategoryId());
        }

        CategoryItem categoryItem = cache.getCategoryItemById(api.getStarredCategoryId());
        CacheRepository.CategoryItemArticles articles = null;

        switch (action.getActionType()) {
            case CacheOrApi:
                articles = cache.getCategoryItemArticles(api.getStarredCategoryId());
                if (articles != null) {
                    sendStarredArticles(categoryItem, articles.getArticles(), action.isSortOldestFirst());
                    break;
                }
            case Api:
                articles = callGetStarredArticles(action.isShowRead(), action.isSortOldestFirst(),
                        null);
                sendStarredArticles(categoryItem, articles.getArticles(), action.isSortOldestFirst());
                break;
            case Both:
                articles = cache.getCategoryItemArticles(api.getStarredCategoryId());
                if (articles != null) {
                    sendStarredArticles(categoryItem, articles.getArticles(), action.isSortOldestFirst());
                }
                articles = callGetStarredArticles(action.isShowRead(), action.isSortOldestFirst(),
                        null);
                sendStarredArticles(categoryItem, articles.getArticles(), action.isSortOldestFirst());
                break;
        }

        callMarkArticlesAsRead(true);
    }

    public void onEventAsync(GetStarredContinuationAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        CategoryItem categoryItem = cache.getCategoryItemById(api.getStarredCategoryId());
        // Reads the continuation stored on the cached starred category item, which must already be
        // in the cache.
        CacheRepository.CategoryItemArticles articles = callGetStarredArticles(action.isShowRead(),
                action.isSortOldestFirst(), categoryItem.getContinuation());
        sendStarredArticles(categoryItem, articles.getArticles(), action.isSortOldestFirst());
        logHelper.info("GetStarredContinuationAction", api.getStarredCategoryId() +
                " continuation: " + categoryItem.getContinuation() + " article count: " +
                articles.getArticles().size());
    }

    public void onEventAsync(GetArticleAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        Article article = null;

        switch (action.getActionType()) {
            case CacheOrApi:
                article = cache.getArticleById(action.getArticleId());
                if (article == null) {
                    List<Article> articles = callGetArticles(
                            action.getCategoryItemId(), action.getArticleId());
                    // A miss leaves article null. sendArticle still posts an event, with a null
                    // article.
                    if (articles != null && articles.size() > 0) {
                        article = articles.get(0);
                    }
                }
                // Formatting runs once per article. The isFormatted flag stops content from being
                // formatted again on later requests.
                formatArticleIfNeeded(article, action.getHighlightColor());
                sendArticle(action.getArticleId(), article);
                break;
            case Api:
                List<Article> articles = callGetArticles(
                        action.getCategoryItemId(), action.getArticleId());
                if (articles != null && articles.size() > 0) {
                    article = articles.get(0);
                }
                formatArticleIfNeeded(article, action.getHighlightColor());
                sendArticle(action.getArticleId(), article);
                break;
            // Both may post the cached article and then the fetched one. Without a fetch result,
            // the cached article is posted again.
            case Both:
                article = cache.getArticleById(action.getArticleId());
                if (article != null) {
                    formatArticleIfNeeded(article, action.getHighlightColor());
                    sendArticle(action.getArticleId(), article);
                }
                // This reuses the variable declared in the Api case, which is in scope across the
                // switch but is assigned here.
                articles = callGetArticles(action.getCategoryItemId(), action.getArticleId());
                if (articles != null && articles.size() > 0) {
                    article = articles.get(0);
                }
                formatArticleIfNeeded(article, action.getHighlightColor());
                sendArticle(action.getArticleId(), article);
                break;
        }
    }

    public void onEventAsync(MarkArticlesAsReadAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        // The force flag lets the caller send pending ids at once instead of waiting for a batch
        // of 10.
        callMarkArticlesAsRead(action.isForce(), action.getArticleIds());
    }

    public void onEventAsync(SyncUnreadAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        // Sends the read marks still pending, as when the reader leaves the pager.
        callMarkArticlesAsRead(true);
    }

    public void onEventBackgroundThread(MarkArticleUnreadAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        callMarkArticleUnread(action.getArticleId());
    }

    public void onEventAsync(StarArticleAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        callStarArticle(action.getArticleId());
    }

    public void onEventBackgroundThread(UnstarArticleAction action) {

        feedMng.checkInitialization(true);

        if (api == null) {
            return;
        }

        callUnstarArticle(action.getArticleId());
    }

    public void callMarkArticlesAsRead(boolean force, String... articleIds) {

        // Ids join the pending set first, so they go out in this call's batch or in a later one.
        cache.addReadArticleIds(articleIds);

        if (articleIds != null && articleIds.length > 0) {

            for (String articleId : articleIds) {

                Article article = cache.getArticleById(articleId);

                // Only articles known locally and still unread are changed, so repeated ids do not
                // decrement the count twice.
                if (article != null && !article.isRead()) {

                    article.setRead(true);
                    feedMng.decrementUnreadCount(
                            cache.getCategoryItemById(article.getParentId()));
                }
            }

            // One event per distinct parent category of the given ids. No event is posted when no
            // ids are given.
            sendUnreadCountChangedEvent(articleIds);
        }

        boolean success = false;
        boolean called = false;
        String[] readArticleIds = null;

        try {
            // Unless forced, the pending read ids are only sent in batches of 10
            // or once the category has at most one unread article left
            if (cache.getReadArticlesCount() <= 0
                    || (!force && cache.getReadArticlesCount() < DailyFeed.MARK_AS_READ_COUNT_THRESHOLD
                    && (articleIds.length <= 0
                    || cache.getCategoryItemById(cache.getArticleById(articleIds[0])
                    .getParentId()).getUnreadCount() > 1))) {

                return;
            }

            // Pending ids are taken out before the request. The finally block puts them back
            // unless the request returns, so a failed send loses none.
            readArticleIds = cache.clearReadArticleIds();

            BusHelper.onApiCall();

            // Set only after onApiCall, so onApiCallFinished in finally is paired with a call that
            // was actually started.
            called = true;

            api.markArticlesAsRead(readArticleIds);
            success = true;
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticlesAsRead: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticlesAsRead", e);
            feedMng.handleHttpCallFailedException(e, OnErrorEvent.API);
        }
        catch (IOException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticlesAsRead: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticlesAsRead", e);
            sendError(OnErrorEvent.IO);
        }
        catch (Exception e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticlesAsRead: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticlesAsRead", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        finally {
            // readArticleIds stays null when the method returned before clearing, so nothing is
            // re-added then.
            if (!success && readArticleIds != null) {

                // Put the ids back so a later call sends them again
                cache.addReadArticleIds(readArticleIds);
            }
            if (called) {
                BusHelper.onApiCallFinished();
            }
        }
    }

    private void callMarkArticleUnread(String... articleIds) {

        // onApiCallFinished at the end is not in a finally block. It is reached because every
        // exception from the request is caught.
        BusHelper.onApiCall();

        for (String articleId : articleIds) {

            // An id still waiting to be sent as read is just withdrawn, so neither request goes
            // out for it. Only ids already sent as read are queued as unread.
            if (!cache.removeReadArticleIdIfExists(articleId)) {
                cache.addUnreadArticleIds(articleId);
            }
        }

        if (articleIds != null && articleIds.length > 0) {

            for (String articleId : articleIds) {

                Article article = cache.getArticleById(articleId);

                if (article != null && article.isRead()) {

                    article.setRead(false);
                    feedMng.incrementUnreadCount(cache.getCategoryItemById(article.getParentId()));
                }
            }

            sendUnreadCountChangedEvent(articleIds);
        }

        // Takes every pending unread id, including ones put back by earlier failed calls, so each
        // call also retries those.
        String[] unreadArticleIds = cache.clearUnReadArticleIds();
        boolean success = false;

        try {
            // With nothing pending, no request is made and success stays false.
            if (unreadArticleIds.length > 0) {
                api.markArticlesAsUnread(unreadArticleIds);
                success = true;
            }
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticleUnread: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticleUnread", e);
            feedMng.handleHttpCallFailedException(e, OnErrorEvent.API);
        }
        catch (IOException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticleUnread: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticleUnread", e);
            sendError(OnErrorEvent.IO);
        }
        catch (Exception e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callMarkArticleUnread: " + e.getMessage());
            logHelper.error(TAG, "callMarkArticleUnread", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        finally {
            if (!success && unreadArticleIds != null) {

                // Put the ids back so a later call sends them again
                cache.addUnreadArticleIds(unreadArticleIds);
            }
        }

        BusHelper.onApiCallFinished();
    }

    private void callStarArticle(String articleId) {

        BusHelper.onApiCall();

        boolean success = false;
        try {
            // The local starred flag changes only after the server call returns without an
            // exception.
            api.starArticle(articleId);
            success = true;
            Article article = cache.getArticleById(articleId);
            if (article != null) {
                article.setStarred(true);
            }
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callStarArticle: " + e.getMessage());
            logHelper.error(TAG, "callStarArticle", e);
            feedMng.handleHttpCallFailedException(e, null);
        }
        catch (IOException e) {
            AnalyticsHelper.getInstance().sendException(false,
                    "callStarArticle: " + e.getMessage());
            logHelper.error(TAG, "callStarArticle", e);
        }
        catch (Exception e) {
            AnalyticsHelper.getInstance().sendException(false,
                    "callStarArticle: " + e.getMessage());
            logHelper.error(TAG, "callStarArticle", e);
        }

        // Any failure posts STAR_ARTICLE_CALL_FAILED, including HTTP failures, which are also passed to the feed
        // manager.
        if (!success) {
            sendError(Errors.STAR_ARTICLE_CALL_FAILED);
        }
        else {
            sendStarChangedEvent(articleId, true);
        }

        BusHelper.onApiCallFinished();
    }

    private void callUnstarArticle(String articleId) {

        BusHelper.onApiCall();

        boolean success = false;

        try {
            // The local flag is cleared only after the server call returns without an exception.
            api.unstarArticle(articleId);
            success = true;
            Article article = cache.getArticleById(articleId);
            if (article != null) {
                article.setStarred(false);
            }
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callUnstarArticle: " + e.getMessage());
            logHelper.error(TAG, "callUnstarArticle", e);
            feedMng.handleHttpCallFailedException(e, null);
        }
        catch (IOException e) {
            AnalyticsHelper.getInstance().sendException(false,
                    "callUnstarArticle: " + e.getMessage());
            logHelper.error(TAG, "callUnstarArticle", e);
        }
        catch (Exception e) {
            AnalyticsHelper.getInstance().sendException(false,
                    "callUnstarArticle: " + e.getMessage());
            logHelper.error(TAG, "callUnstarArticle", e);
        }

        // Any failure posts STAR_ARTICLE_CALL_FAILED, including HTTP failures, which are also passed to the feed
        // manager.
        if (!success) {
            sendError(Errors.STAR_ARTICLE_CALL_FAILED);
        }
        else {
            sendStarChangedEvent(articleId, false);
        }

        BusHelper.onApiCallFinished();
    }

    public CacheRepository.CategoryItemArticles callGetCategoryItemArticles(String categoryItemId,
                                                                            boolean showRead,
                                                                            boolean sortOldestFirst,
                                                                            String continuation) {
        BusHelper.onApiCall();

        CacheRepository.CategoryItemArticles articles =
                cache.getCategoryItemArticles(categoryItemId);
        CategoryItem categoryItem = cache.getCategoryItemById(categoryItemId);

        // With nothing cached, a new container uses the sort order of this request.
        if (articles == null) {
            articles = new CacheRepository.CategoryItemArticles(sortOldestFirst);
        }

        // A null continuation means a first page, so a new list replaces the held one, leaving a
        // list already posted as it was. A continuation appends the next page to it.
        if (continuation == null) {
            articles.setArticles(new ArrayList<Article>());
        }

        // On failure the method still returns articles: never null, but emptied if this was a
        // first-page request. Callers rely on this and call getArticles() without a null check.
        try {
            Pair<String, List<Article>> result = api.getCategoryItemArticles(
                    categoryItemId, showRead, sortOldestFirst, continuation);

            articles.getArticles().addAll(result.second);
            cache.putCategoryItemArticles(categoryItemId, articles, result.first);

            // An empty next continuation means the last page is loaded, so the unread count may
            // also be lowered to the counted value.
            boolean checkContinuation = !StringHelper.isEmpty(result.first);
            checkCategoryItemUnreadCount(categoryItem, articles.getArticles(), checkContinuation);
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetCategoryItemArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetCategoryItemArticles", e);
            feedMng.handleHttpCallFailedException(e, OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        catch (IOException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetCategoryItemArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetCategoryItemArticles", e);
            sendError(OnErrorEvent.IO);
        }
        catch (JSONException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetCategoryItemArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetCategoryItemArticles", e);
            sendError(OnErrorEvent.JSON_PARSE);
        }
        catch (Exception e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetCategoryItemArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetCategoryItemArticles", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }

        BusHelper.onApiCallFinished();

        return articles;
    }

    private CacheRepository.CategoryItemArticles callGetStarredArticles(boolean showRead,
                                                                        boolean sortOldestFirst,
                                                                        String continuation) {
        BusHelper.onApiCall();

        CacheRepository.CategoryItemArticles articles =
                cache.getCategoryItemArticles(api.getStarredCategoryId());
        CategoryItem categoryItem = cache.getCategoryItemById(api.getStarredCategoryId());

        // With nothing cached, a new container uses the sort order of this request.
        if (articles == null) {
            articles = new CacheRepository.CategoryItemArticles(sortOldestFirst);
        }

        // A null continuation means a first page, so a new list replaces the held one before the
        // fresh one is added.
        if (continuation == null) {
            articles.setArticles(new ArrayList<Article>());
        }

        try {
            Pair<String, List<Article>> result = api.getStarredArticles(
                    showRead, sortOldestFirst, continuation);

            articles.getArticles().addAll(result.second);
            cache.putCategoryItemArticles(api.getStarredCategoryId(), articles, result.first);

            // An empty next continuation means the last page, so the unread count may be lowered
            // to the counted value.
            boolean checkContinuation = !StringHelper.isEmpty(result.first);
            checkCategoryItemUnreadCount(categoryItem, articles.getArticles(), checkContinuation);
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetStarredArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetStarredArticles", e);
            feedMng.handleHttpCallFailedException(e, OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        catch (IOException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetStarredArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetStarredArticles", e);
            sendError(OnErrorEvent.IO);
        }
        catch (JSONException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetStarredArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetStarredArticles", e);
            sendError(OnErrorEvent.JSON_PARSE);
        }
        catch (Exception e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetStarredArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetStarredArticles", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }

        BusHelper.onApiCallFinished();

        return articles;
    }

    /**
     * Returns null when the request fails. Callers check for null and for an empty list.
     */
    public List<Article> callGetArticles(String categoryItemId, String... articleIds) {
        BusHelper.onApiCall();

        List<Article> articles = null;

        try {
            articles = api.getArticles(categoryItemId, articleIds);
            cache.putArticles(articles);
            checkCategoryItemUnreadCount(cache.getCategoryItemById(categoryItemId), articles);
        }
        catch (HttpCallFailedException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetArticles", e);
            feedMng.handleHttpCallFailedException(e, OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        catch (IOException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetArticles", e);
            sendError(OnErrorEvent.IO);
        }
        catch (JSONException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetArticles", e);
            sendError(OnErrorEvent.JSON_PARSE);
        }
        catch (Exception e){
            AnalyticsHelper.getInstance().sendException(false,
                    "callGetArticles: " + e.getMessage());
            logHelper.error(TAG, "callGetArticles", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }

        BusHelper.onApiCallFinished();

        return articles;
    }

    private void sendError(int error) {
        BusHelper.post(new OnErrorEvent(error));
    }

    private void sendUnreadCountChangedEvent(String... articleIds) {

        for (CategoryItem categoryItem : CategoryItemHelper.getDistinctParentCategoryItems(
                cache, articleIds)) {

            sendUnreadCountChangedEvent(categoryItem.getId(), categoryItem.getUnreadCount());
        }
    }

    private void sendUnreadCountChangedEvent(String categoryItemId, int unreadCount) {
        BusHelper.post(new OnUnreadCountChangedEvent(categoryItemId, unreadCount));
    }

    private void sendCategoryItemArticles(String neededCategoryItemId,
                                          CategoryItem categoryItem,
                                          List<Article> articles,
                                          boolean sortedOldestFirst) {
        // The event goes out first. The last* fields then record what is being shown, which
        // saveLastArticles persists later.
        BusHelper.post(new OnCategoryItemArticlesEvent(neededCategoryItemId, categoryItem, articles));

        lastCategoryId = neededCategoryItemId;
        lastContinuation = categoryItem.getContinuation();
        // Keeps a reference to the same list, not a copy, so later appends to it are saved too.
        lastArticles = articles;
        lastSortByOldest = sortedOldestFirst;
    }

    private void sendStarredArticles(CategoryItem categoryItem, List<Article> articles,
                                     boolean sortedOldestFirst) {
        BusHelper.post(new OnStarredArticlesEvent(
                api.getStarredCategoryId(), categoryItem, articles));

        // The category item's own id is recorded here, while the event carries the API's starred
        // category id.
        lastCategoryId = categoryItem.getId();
        lastContinuation = categoryItem.getContinuation();
        lastArticles = articles;
        lastSortByOldest = sortedOldestFirst;
    }

    private void sendArticle(String neededArticleId, Article article) {
        BusHelper.post(new OnArticleEvent(neededArticleId, article));
    }

    private void sendStarChangedEvent(String articleId, boolean isStarred) {
        BusHelper.post(new OnStarChangedEvent(articleId, isStarred));
    }

    /**
     * context must be set through setContext before an unformatted article is formatted.
     */
    private void formatArticleIfNeeded(Article article, int linkColor) {
        if (article != null && !article.isFormatted()) {
            article.setContent(ArticleFormatHelper.formatArticle(context, article, linkColor));
            article.setFormatted(true);
        }
    }

    /**
     * Passes true, so a fetch of single articles can raise a category's unread count but never
     * lower it.
     */
    private void checkCategoryItemUnreadCount(CategoryItem categoryItem, List<Article> articles) {
        checkCategoryItemUnreadCount(categoryItem, articles, true);
    }

    /**
     * The stored unread count is raised when more unread articles are loaded than it claims. It is
     * lowered only once checkContinuation is false, meaning every page is present. For example,
     * stored 12 with 3 unread loaded and more pages: stays 12. On the last page: becomes 3. Stored
     * 2 with 5 unread loaded: becomes 5.
     */
    private void checkCategoryItemUnreadCount(CategoryItem categoryItem, List<Article> articles,
                                              boolean checkContinuation) {
        int calculatedUnreadCount = 0;

        for (Article article : articles) {
            if (!article.isRead()) {
                calculatedUnreadCount++;
            }
        }

        if (categoryItem.getUnreadCount() < calculatedUnreadCount) {
            categoryItem.setUnreadCount(calculatedUnreadCount);
        }

        // If there are no more continuation items to load,
        // calculated unread count per item can be stored
        if (!checkContinuation && categoryItem.getUnreadCount() > calculatedUnreadCount) {
            categoryItem.setUnreadCount(calculatedUnreadCount);
        }
    }

    public void saveLastArticles() {
        try {
            // Nothing is saved without an API. A JSON failure partway leaves the fields written
            // before it already saved.
            if (api != null) {
                repository.saveLastSortByOldest(lastSortByOldest);
                repository.saveLastCategoryId(lastCategoryId);
                repository.saveLastContinuation(lastContinuation);
                repository.saveLastArticles(lastArticles);
            }
        } catch (JSONException e){
            AnalyticsHelper.getInstance().sendException(false,
                    "saveLastArticles: " + e.getMessage());
            logHelper.error(TAG, "saveLastArticles", e);
            sendError(OnErrorEvent.JSON_PARSE);
        }
    }
}
