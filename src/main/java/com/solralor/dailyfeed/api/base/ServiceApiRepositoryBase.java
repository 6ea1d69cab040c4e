/*
 * Defines the contract a feed service client implements: authentication, the category tree,
 * article listing, read and starred state, and feed subscription management. Login comes in two
 * optional styles, username/password and OAuth code exchange. Each base login method throws
 * RuntimeException, so a subclass overrides only the pair it supports. Article reads take a
 * continuation string and return a Pair of a String and a list of articles. Helpers flatten a
 * fetched Category tree into an id map, and a static method recovers which service an OAuth
 * redirect belongs to from its state parameter.
 */
package com.solralor.dailyfeed.api.base;

import android.net.Uri;

import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.Pair;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class ServiceApiRepositoryBase extends ApiRepositoryBase {

    private static final String TAG = "ServiceApiRepositoryBase";

    /**
     * Callback handed to initialize; renewToken reports its outcome as a boolean.
     */
    public interface TokenRenewalListener {
        boolean renewToken();
    }

    /**
     * The default rejects username/password login by throwing RuntimeException; a service that
     * supports it overrides this method and getLoginUrl together.
     */
    public String login(String username, String password) throws IOException, JSONException, HttpCallFailedException {
        throw new RuntimeException("API does not implement username/password login type");
    }

    protected String getLoginUrl() {
        throw new RuntimeException("API does not implement username/password login type");
    }

    /**
     * OAuth code-exchange counterpart; like getOAuthUrl, it throws until a subclass that uses
     * OAuth overrides it.
     */
    public String login(String code) throws IOException, JSONException, HttpCallFailedException {
        throw new RuntimeException("API does not implement OAuth login type");
    }

    public String getOAuthUrl() {
        throw new RuntimeException("API does not implement OAuth login type");
    }

    public abstract String getUserId();

    /**
     * A null here and from getTokenExpiration means no refresh token and no known expiry;
     * subclasses that refresh tokens override both.
     */
    public String getRefreshToken() {
        return null;
    }

    public Long getTokenExpiration() {
        return null;
    }

    /**
     * @param authToken       authorization token
     * @param refreshToken    authentication refresh token
     * @param tokenExpiration token expiration date
     * @param userId          the user's id at the service
     * @param packageName     package name of this application
     * @param packageVersion  version of this application
     * @param handler         interface to allow application to refresh the authentication toke if needed
     */
    public void initialize(String authToken, String refreshToken, Long tokenExpiration, String userId,
                           String packageName, String packageVersion, TokenRenewalListener handler) {
        // The base version keeps none of its arguments and only runs the parent setup, so a
        // subclass that needs the tokens, ids or handler must store them itself and still call
        // this.
        super.initialize();
    }

    /**
     * The default renewal returns an empty string rather than a token; services with expiring
     * tokens override it.
     */
    public String renewAuthToken() throws IOException, JSONException, HttpCallFailedException {
        return "";
    }

    public abstract Category getSubscriptions() throws IOException, JSONException, HttpCallFailedException;

    public abstract String getRootCategoryId();

    public abstract String getStarredCategoryId();

    public abstract Category createCategory(final String categoryName) throws IOException,
            HttpCallFailedException;

    public abstract String renameCategory(String categoryId, String title) throws IOException,
            JSONException, HttpCallFailedException;

    /**
     * Example: a root holding one child category with two feeds yields four entries, the root
     * included. Items that share an id keep only the last one visited.
     */
    protected Map<String, CategoryItem> getCategoriesById(Category rootCategory) {
        Map<String, CategoryItem> categoriesById = new HashMap<>();
        fillCategoriesById(rootCategory, categoriesById);
        return categoriesById;
    }

    /**
     * Walks depth-first and records each item before its children. Only items whose type is
     * Category are cast and descended into, and a null item list is treated as empty.
     */
    protected void fillCategoriesById(CategoryItem category, Map<String, CategoryItem> categories) {
        categories.put(category.getId(), category);
        if (category.getType() == CategoryItem.Type.Category) {
            Category rootCategory = (Category) category;
            if (rootCategory.getItems() != null) {
                for (CategoryItem c : rootCategory.getItems()) {
                    fillCategoriesById(c, categories);
                }
            }
        }
    }

    public abstract List<Article> getArticles(String categoryItemId, String... articleIds)
            throws IOException, JSONException, HttpCallFailedException;

    public abstract Pair<String, List<Article>> getCategoryItemArticles(String id, boolean includeRead,
                                                                        boolean oldestFirst, final String continuation)
            throws IOException, JSONException, HttpCallFailedException;

    public abstract Pair<String, List<Article>> getStarredArticles(boolean includeRead, boolean oldestFirst, String continuation)
            throws IOException, JSONException, HttpCallFailedException;

    public abstract void getUnreadCount(Category category) throws IOException, JSONException, HttpCallFailedException;

    public abstract void markArticlesAsRead(String... ids) throws IOException, JSONException, HttpCallFailedException;

    public abstract void markArticlesAsUnread(String... ids)
            throws IOException, JSONException, HttpCallFailedException;

    public abstract void starArticle(String articleId) throws IOException, JSONException, HttpCallFailedException;

    public abstract void unstarArticle(String articleId) throws IOException, JSONException, HttpCallFailedException;

    public abstract void markCategoryItemAsRead(String itemToMark) throws IOException, JSONException,
            HttpCallFailedException;

    public abstract void markCategoryItemAsReadBefore(String itemToMark, String articleId,
                                                      long before) throws IOException, JSONException,
            HttpCallFailedException;

    public abstract String subscribe(final String feedUrl, final String categoryId) throws
            IOException, JSONException, HttpCallFailedException;

    public abstract void unsubscribe(final String feedId) throws IOException, JSONException,
            HttpCallFailedException;

    public abstract void renameFeed(final CategoryItem feed, final List<CategoryItem> parents,
                               final String newName) throws IOException, JSONException,
            HttpCallFailedException;

    public abstract void moveFeedToCategory(final CategoryItem feed, final List<CategoryItem> parents,
                                       final List<CategoryItem> targetCategoryPath)
            throws IOException, JSONException, HttpCallFailedException;

    /**
     * Move a feed into root, removing all categories
     * @param feed             the feed to move
     * @param parentCategories the feed parent categories
     * @throws IOException
     * @throws JSONException
     * @throws HttpCallFailedException
     */
    public abstract void moveFeedToRoot(final CategoryItem feed,
                                        final List<CategoryItem> parentCategories)
            throws IOException, JSONException, HttpCallFailedException;

    /**
     * Recovers the service from the redirect's state query parameter, so a URL ending in state=3
     * gives ApiEnum.fromValue(3). A missing or empty state returns null, and a non-numeric one
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static ApiEnum getApiEnumFromOauthUrl(String oAuthUrl) {
        ApiEnum value = null;
        Uri uri = Uri.parse(oAuthUrl);
        String state = uri.getQueryParameter("state");
        if (!StringHelper.isEmpty(state))
            value = ApiEnum.fromValue(Integer.parseInt(state));
        return value;
    }
}
