/*
 * Implements a repository for a Google Reader style service. Login posts credentials as a form,
 * keeps the token from the reply, then fetches the user id, while initialize sets both directly.
 * setUserId turns that user id into the reading-list, starred, label-prefix and item-prefix ids
 * that later calls depend on, so initialize or a successful login has to come first.
 * getSubscriptions builds a tree of labels and feeds under the reading list, and getUnreadCount
 * then fills that tree by id. Stream and item calls turn JSON items into Article objects through
 * parseArticle, and edits go as form posts.
 */
package com.solralor.dailyfeed.api.base;

import android.text.Html;

import com.solralor.dailyfeed.api.common.HtmlHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.JsonHelper;
import com.solralor.dailyfeed.api.common.Pair;
import com.solralor.dailyfeed.api.common.UrlHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleReaderRepositoryBase extends ServiceApiRepositoryBase {
    private static final String TAG = "GoogleReaderRepositoryBase";

    /**
     * Added to every request sent here; each reply body is then parsed with org.json.
     */
    protected static final NameValuePair OUTPUT_JSON = new NameValuePair("output", "json");

    protected static final String SPONSORED_PREFIX = "tor/";

    /**
     * Templates filled by setUserId with String.format, so user id "42" gives
     * "user/42/state/com.google/reading-list".
     */
    protected static final String ROOT_CATEGORY_ID_BASE = "user/%s/state/com.google/reading-list";
    protected static final String STARRED_CATEGORY_ID_BASE = "user/%s/state/com.google/starred";
    protected static final String CATEGORY_ID_PREFIX_BASE = "user/%s/label/";
    protected static final String ITEM_ID_PREFIX_BASE = "user/%s/state";

    /**
     * These flags put "-" where the user id goes and are sent as they are in requests.
     */
    protected static final String READ_CATEGORY_FLAG = "user/-/state/com.google/read";
    protected static final String STARRED_CATEGORY_FLAG = "user/-/state/com.google/starred";

    /**
     * parseArticle matches categories by these endings, so a flag counts whether its id part is
     * "-" or a real user id.
     */
    protected static final String READ_CATEGORY_FLAG_SUFFIX = "/state/com.google/read";
    protected static final String STARRED_CATEGORY_FLAG_SUFFIX = "/state/com.google/starred";

    /**
     * Static, so one helper pair serves every instance, and the setters below replace it for all
     * of them at once.
     */
    protected static HtmlHelper htmlHelper = HtmlHelper.getInstance();
    protected static UrlHelper urlHelper = UrlHelper.getInstance();

    private static final String OUTPUT = "output";
    private static final String JSON = "json";

    protected String userAgent;
    /**
     * Sent in the Authorization header by addAuthHeaders.
     */
    protected String token;
    protected String userId;
    private String rootCategoryId;
    protected String starredCategoryId;
    protected String categoryIdPrefix;
    protected String itemIdPrefix;

    /**
     * Affects every instance, since getSubscriptions and parseArticle read the field through
     * getHtmlHelper.
     */
    public static void setHtmlHelper(HtmlHelper htmlHelper) {
        GoogleReaderRepositoryBase.htmlHelper = htmlHelper;
    }

    /**
     * Used by getSubscriptions to derive each feed's favicon URL.
     */
    public static void setUrlHelper(UrlHelper urlHelper) {
        GoogleReaderRepositoryBase.urlHelper = urlHelper;
    }

    @Override
    public String getRootCategoryId() {
        return rootCategoryId;
    }

    @Override
    public String getStarredCategoryId() {
        return this.starredCategoryId;
    }

    /**
     * The refresh token, expiration and renewal listener are not used here. The user agent joins
     * name and version with no separator, so "app" and "1.2" give "app1.2".
     */
    @Override
    public void initialize(String token, String refreshToken, Long tokenExpiration, String userId, String packageName, String packageVersion, TokenRenewalListener tokenRenewalListener) {
        super.initialize();

        this.token = token;
        // Must run before subscription or starring calls, since it fills the category ids they
        // use.
        setUserId(userId);
        userAgent = packageName.concat(packageVersion);
    }

    /**
     * The token and user id change only on a successful reply, so a failed login returns the
     * previous token unchanged, which may still be null.
     */
    @Override
    public String login(String userName, String password) throws IOException, HttpCallFailedException, JSONException {
        final List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("client", userAgent));
        parameters.add(new NameValuePair("accountType", "HOSTED_OR_GOOGLE"));
        parameters.add(new NameValuePair("service", "reader"));
        parameters.add(new NameValuePair("Email", userName));
        parameters.add(new NameValuePair("Passwd", password));
        parameters.add(OUTPUT_JSON);

        Response response = RequestHelper.postFormUrl(this, getLoginUrl(), parameters, false);

        if (response.isSuccessful()) {
            token = parseToken(response.body().string());
            // Runs only after the new token is stored, so the user-info call is made with that
            // token.
            setUserId(retrieveUserId());
        }
        return token;
    }

    /**
     * Takes the text after the last '=' and trims it, so "SID=x\nAuth=abc\n" gives "abc". With no
     * '=' lastIndexOf is -1 and the whole trimmed reply is returned.
     */
    protected String parseToken(String response) throws JSONException {
        int index = response.lastIndexOf('=');
        return response.substring(index + 1).trim();
    }

    /**
     * getString throws JSONException when the reply has no userId field.
     */
    protected String retrieveUserId() throws IOException, HttpCallFailedException, JSONException {
        Response response = RequestHelper.get(this, "user-info", true, OUTPUT_JSON);
        JSONObject jobj = new JSONObject(response.body().string());
        return jobj.getString("userId");
    }

    /**
     * User id "42" gives root "user/42/state/com.google/reading-list", starred
     * "user/42/state/com.google/starred", label prefix "user/42/label/" and item prefix
     * "user/42/state". A null id is formatted as the text "null".
     */
    private void setUserId(String userId) {
        this.userId = userId;

        rootCategoryId = String.format(ROOT_CATEGORY_ID_BASE, userId);
        starredCategoryId = String.format(STARRED_CATEGORY_ID_BASE, userId);
        categoryIdPrefix = String.format(CATEGORY_ID_PREFIX_BASE, userId);
        itemIdPrefix = String.format(ITEM_ID_PREFIX_BASE, userId);
    }

    /**
     * No renewal takes place here: the current token is returned unchanged.
     */
    @Override
    public String renewAuthToken() throws IOException, JSONException, HttpCallFailedException {
        return token;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * True only when the status field is exactly "up", compared case-sensitively. A missing field
     * throws JSONException, which the catch passes on unchanged.
     */
    public boolean isStatusUp() throws IOException, HttpCallFailedException, JSONException{
        Response response = RequestHelper.get(this, "status", true, OUTPUT_JSON);
        try {
            JSONObject jobj = new JSONObject(response.body().string());
            if (jobj.getString("status").equals("up")) {
                return true;
            }
            return false;
        }
        catch (JSONException ex) {
            throw ex;
        }
    }

    @Override
    public Category getSubscriptions() throws IOException, HttpCallFailedException, JSONException {
        Category allCategories = new Category(getRootCategoryId(),"Daily Feed", 0, DailyFeed.ROOT_CATEGORY_COLOR);
        Map<String, Category> catMap = new HashMap<>();
        catMap.put(allCategories.getId(), allCategories);

        Response response = RequestHelper.get(this, "subscription/list", true, OUTPUT_JSON);
        JSONObject j = new JSONObject(response.body().string());

        JSONArray subscr = j.getJSONArray("subscriptions");
        for (int i = 0; i < subscr.length(); i++) {
            JSONObject subscription = subscr.getJSONObject(i);

            String feedId = JsonHelper.parseString(subscription, "id");
            String feedTitle = JsonHelper.parseString(subscription, "title");
            String htmlUrl = JsonHelper.parseString(subscription, "htmlUrl");
            String feedUrl = JsonHelper.parseString(subscription, "url");

            // Decodes HTML entities in the title before it is stored on the Feed.
            feedTitle = getHtmlHelper().fromHtml(feedTitle).toString();

            Feed feed = new Feed(feedId, feedTitle, feedUrl, 0);
            try {
                // A favicon URL that cannot be built leaves the icon unset instead of failing the
                // whole list.
                feed.setIconUrl(urlHelper.getFaviconUrl(htmlUrl));
            } catch (URISyntaxException e) {
                //ignore
            }

            // An empty categories array is handled like a missing one, so the feed goes straight
            // under the root.
            if (JsonHelper.hasKey(subscription, "categories") && subscription.getJSONArray("categories").length() > 0) {
                JSONArray categories = subscription.getJSONArray("categories");
                for (int j2 = 0; j2 < categories.length(); j2++) {
                    String catId = categories.getJSONObject(j2).getString("id");
                    String catLabel = categories.getJSONObject(j2).getString("label");
                    // If feeds A and B both list "user/42/label/news", A's pass creates that label
                    // under the root and B's pass only adds B to it.
                    if (catMap.containsKey(catId)) {
                        catMap.get(catId).addItem(feed);
                    } else {
                        Category newCategory = new Category(catId, catLabel, 0);
                        catMap.put(newCategory.getId(), newCategory);
                        catMap.get(catId).addItem(feed);

                        allCategories.addItem(newCategory);
                        newCategory.addParentId(getRootCategoryId());
                    }
                    feed.addParentId(catId);
                }
            }
            else {
                // Adds the unlabeled feed directly to the root category, which catMap holds from
                // the start.
                catMap.get(getRootCategoryId()).addItem(feed);
                feed.addParentId(getRootCategoryId());
            }
        }
        return allCategories;
    }

    @Override
    public void getUnreadCount(Category root) throws IOException, HttpCallFailedException, JSONException {
        Response response = RequestHelper.get(this, "unread-count", true, OUTPUT_JSON);
        JSONObject j = new JSONObject(response.body().string());


        // A reply without the key returns early and leaves every count as it was.
        if (!JsonHelper.hasKey(j, "unreadcounts"))
            return;

        JSONArray unreadCounts = j.getJSONArray("unreadcounts");
        Map<String, CategoryItem> items  = getCategoriesById(root);

        for(int i=0; i<unreadCounts.length(); i++) {
            JSONObject unreadCountInfo = unreadCounts.getJSONObject(i);
            String id = JsonHelper.parseString(unreadCountInfo, "id");
            int unreadCount = JsonHelper.parseInt(unreadCountInfo, "count");
            // Passed on unconverted as the newest item timestamp.
            long newestItemDate = JsonHelper.parseLong(unreadCountInfo, "newestItemTimestampUsec");

            if (items.containsKey(id)) {
                CategoryItem categoryItem = items.get(id);
                categoryItem.setUnreadCount(unreadCount);
                categoryItem.setNewestItemTimeStamp(newestItemDate);
                categoryItem.updateLastUpdateToNow();
            }
        }
    }

    @Override
    public Pair<String, List<Article>> getCategoryItemArticles(String itemId, boolean getRead, boolean sortOldest, String continuation) throws IOException, HttpCallFailedException, JSONException {
        List<Article> articles = new ArrayList<>();

        Response response = RequestHelper.get(this, "stream/contents", true,
                new NameValuePair("s", itemId),
                new NameValuePair("xt", !getRead ? READ_CATEGORY_FLAG : null),
                new NameValuePair("r", sortOldest ? "o" : null),
                new NameValuePair("c", continuation),
                new NameValuePair("n", Integer.toString(DailyFeed.ARTICLES_PER_CALL)),
                OUTPUT_JSON
        );
        JSONObject jobj = new JSONObject(response.body().string());
        
        String newContinuation = null;
        if (JsonHelper.hasKey(jobj, "continuation"))
            newContinuation = jobj.getString("continuation");
        
        // A reply without items still returns its continuation, with an empty list.
        if (JsonHelper.hasKey(jobj, "items")) {
            JSONArray itemsArray = jobj.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++)
                articles.add(parseArticle(itemsArray.getJSONObject(i)));
        }
        
        return new Pair<>(newContinuation, articles);
    }

    @Override
    public List<Article> getArticles(String feedId, String... articleIds) throws IOException, HttpCallFailedException, JSONException {
        List<Article> articles = new ArrayList<>();

        NameValuePair[] parameters = new NameValuePair[articleIds.length + 1];
        for (int i = 0; i < articleIds.length; i++)
            parameters[i] = new NameValuePair("i", articleIds[i]);

        parameters[parameters.length - 1] = OUTPUT_JSON;

        Response response = RequestHelper.get(this, "stream/items/contents", true, parameters);
        JSONObject j = new JSONObject(response.body().string());
        JSONArray itemsArray = j.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++)
            articles.add(parseArticle(itemsArray.getJSONObject(i)));

        return articles;
    }

    @Override
    public Pair<String, List<Article>> getStarredArticles(boolean getRead, boolean sortOldest, String continuation) throws IOException, HttpCallFailedException, JSONException {
        return getCategoryItemArticles(starredCategoryId, getRead, sortOldest, continuation);
    }

    @Override
    public void starArticle(String articleId) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("i", articleId));
        parameters.add(new NameValuePair("a", starredCategoryId));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "edit-tag", parameters, true);
    }

    @Override
    public void unstarArticle(String articleId) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("i", articleId));
        parameters.add(new NameValuePair("r", starredCategoryId));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "edit-tag", parameters, true);
    }

    protected Article parseArticle(JSONObject currentItem) throws JSONException {
        // Optional fields default to null or "". crawlTimeMsec, timestampUsec, canonical and
        // categories are required: if any is missing, JSONException aborts the whole list in the
        // callers.
        String id = currentItem.has("id") ? currentItem.getString("id") : null;
        String title = currentItem.has("title") ? currentItem.getString("title") : null;
        String summaryContent = null;
        boolean rtlSummary = false;

        // An item without a summary carries its text under content.
        JSONObject summary = currentItem.has("summary") ? currentItem.getJSONObject("summary") : currentItem.optJSONObject("content");
        if (summary != null) {
            // A summary object without content gives "" rather than null.
            summaryContent = summary.has("content") ? summary.getString("content") : "";
            rtlSummary = summary.has("direction") ? summary.getString("direction").equalsIgnoreCase("rtl") : false;
        }

        String enclosureUrl = null;
        if (currentItem.has("enclosure")) {
            JSONArray enclosures = currentItem.getJSONArray("enclosure");
            // Only the first enclosure is kept, and an empty array throws JSONException.
            JSONObject enclosure = enclosures.getJSONObject(0);
            enclosureUrl = enclosure.getString("href");
        }

        String author = "";
        if (currentItem.has("author")) {
            String authorWithHtml = currentItem.getString("author");
            // Uses android Html directly instead of getHtmlHelper, so a helper set with
            // setHtmlHelper does not affect author text.
            author = Html.fromHtml(authorWithHtml).toString();
        }

        JSONObject origin = null;
        if (currentItem.has("origin"))
            origin = currentItem.getJSONObject("origin");

        String sourceUrl = null;
        String sourceId = null;
        String sourceTitle = null;

        if (origin != null) {
            sourceUrl = origin.has("htmlUrl") ? origin.getString("htmlUrl") : null;
            sourceId = origin.has("streamId") ? origin.getString("streamId") : null;
            sourceTitle = origin.has("title") ? origin.getString("title") : null;
        }

        // Milliseconds become seconds by integer division, so 1500 gives 1.
        long created = currentItem.getLong("crawlTimeMsec") / 1000;
        // Kept exactly as the reply gives it, without conversion.
        long updated = currentItem.getLong("timestampUsec");
        // Only the first canonical link becomes the article URL.
        String originUrl = currentItem.getJSONArray("canonical").getJSONObject(0).getString("href");

        JSONArray categories = currentItem.getJSONArray("categories");
        boolean isRead = false, starred = false;

        // Read and starred are checked separately, so an item can be both.
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getString(i).endsWith(READ_CATEGORY_FLAG_SUFFIX))
                isRead = true;
            if (categories.getString(i).endsWith(STARRED_CATEGORY_FLAG_SUFFIX))
                starred = true;
        }

        String titleHTML = title;
        if (title != null)
            titleHTML = getHtmlHelper().fromHtml(title).toString();

        return new Article(id, titleHTML, summaryContent, rtlSummary, enclosureUrl, author, created, updated, originUrl, sourceUrl, isRead, starred, sourceId, sourceTitle);
    }

    protected static HtmlHelper getHtmlHelper() {
        return htmlHelper;
    }

    @Override
    public void markCategoryItemAsRead(String itemId) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("s", itemId));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "mark-all-as-read", parameters, true);
    }

    @Override
    public void markCategoryItemAsReadBefore(String categoryId, String itemId, long timestamp) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("s", categoryId));
        parameters.add(new NameValuePair("ts", String.valueOf(timestamp)));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "mark-all-as-read", parameters, true);
    }

    @Override
    public void moveFeedToCategory(CategoryItem feed, List<CategoryItem> from, List<CategoryItem> to) throws IOException, HttpCallFailedException, JSONException {
        // Only the first target is used, and an empty list throws IndexOutOfBoundsException.
        String targetId = to.get(0).getId();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("ac", "edit"));
        parameters.add(new NameValuePair("s", feed.getId()));
        parameters.add(new NameValuePair("a", targetId));
        // The labels the feed leaves are removed; the root is no label.
        for (CategoryItem parent : from) {
            if (!parent.getId().equals(getRootCategoryId()))
                parameters.add(new NameValuePair("r", parent.getId()));
        }
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "subscription/edit", parameters, true);
    }

    @Override
    public void moveFeedToRoot(CategoryItem feed, List<CategoryItem> from) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("ac", "edit"));
        parameters.add(new NameValuePair("s", feed.getId()));
        for (CategoryItem parent : from)
            parameters.add(new NameValuePair("r", parent.getId()));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "subscription/edit", parameters, true);
    }

    @Override
    public void markArticlesAsRead(String... articleIds) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        for (int i = 0; i < articleIds.length; i++) {
            parameters.add(new NameValuePair("i", articleIds[i]));
        }
        parameters.add(new NameValuePair("a", "user/-/state/com.google/read"));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "edit-tag", parameters, true);
    }

    @Override
    public void markArticlesAsUnread(String... articleIds) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        for (int i = 0; i < articleIds.length; i++) {
            parameters.add(new NameValuePair("i", articleIds[i]));
        }
        parameters.add(new NameValuePair("r", "user/-/state/com.google/read"));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "edit-tag", parameters, true);
    }

    /**
     * The feed URL travels UTF-8 encoded in the query string while the other parameters go as a
     * form. categoryId is not used. A reply with zero results throws HttpCallFailedException with
     * reason Unknown.
     */
    @Override
    public String subscribe(String feedUrl, String categoryId) throws IOException, HttpCallFailedException, JSONException {
        logHelper.debug(TAG, "Subscribe to URL: " + feedUrl);
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(OUTPUT_JSON);

        String encodedUrl = URLEncoder.encode(feedUrl, "utf-8");
        Response response = RequestHelper.postForm(this, "subscription/quickadd?quickadd=" + encodedUrl, parameters, true);

        JSONObject json = new JSONObject(response.body().string());
        int numResults = JsonHelper.parseInt(json, "numResults");

        if (numResults > 0)
            return JsonHelper.parseString(json, "streamId");
        else
            throw new HttpCallFailedException(HttpCallFailedException.CallFailedReason.Unknown);
    }

    @Override
    public void unsubscribe(String feedId) throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("ac", "unsubscribe"));
        parameters.add(new NameValuePair("s", feedId));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "subscription/edit", parameters, true);
    }

    @Override
    public String renameCategory(String categoryItemId, String name) throws IOException, HttpCallFailedException, JSONException {
        String newId = getRenamedId(categoryItemId, name);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("s", categoryItemId));
        parameters.add(new NameValuePair("dest", newId));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "rename-tag", parameters, true);
        return newId;
    }

    public String getRenamedId(String categoryItemId, String name) {
        // "user/42/label/news" renamed to "tech" gives "user/42/label/tech". With no '/' the
        // prefix is empty and the name alone is returned. The name is not escaped, so a '/' in it
        // adds another segment.
        String rest = categoryItemId.substring(0, categoryItemId.lastIndexOf("/") + 1);
        return rest + name;
    }

    @Override
    public void renameFeed(CategoryItem feed, List<CategoryItem> parents, String name) throws IOException, HttpCallFailedException, JSONException {
        String sourceId = feed.getId();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("ac", "edit"));
        parameters.add(new NameValuePair("s", sourceId));
        parameters.add(new NameValuePair("t", name));
        parameters.add(OUTPUT_JSON);

        RequestHelper.postForm(this, "subscription/edit", parameters, true);
    }

    @Override
    public Category createCategory(String label) throws IOException, HttpCallFailedException {
        return new Category(this.categoryIdPrefix + label, label, 0);
    }

    protected String getName(String categoryId) {
        // Returns the last path segment, so "user/42/label/news" gives "news" and an id with no
        // '/' is returned whole.
        return categoryId.substring(categoryId.lastIndexOf('/') + 1);
    }

    @Override
    public void addAuthHeaders(Request.Builder b) {
        super.addAuthHeaders(b);
        b.header("User-Agent", userAgent);
        b.header("Authorization", "GoogleLogin auth=" + token);
    }
}
