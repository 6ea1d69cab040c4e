/*
 * Implements a reader client over an OAuth JSON API. getOAuthUrl sends the user to authorize, and
 * login exchanges the returned code for a token, refresh token, expiration and user id. setUserId
 * derives every user-specific category id from that user id. initialize must run before requests:
 * it restores saved credentials and installs an OkHttp authenticator that renews the token through
 * the listener and retries. Read methods build the subscription tree, fill in unread counts and
 * page through streams, parsing each entry with parseArticle. Write methods post JSON markers,
 * tags and subscriptions, and all of them are signed by addAuthHeaders from the shared token
 * field.
 */
package com.solralor.dailyfeed.api;

import android.text.Html;

import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.HtmlHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.JsonHelper;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.Pair;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.common.UrlHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyRepository extends ServiceApiRepositoryBase {

	private static final String TAG = "FeedlyRepository";

	private static final String API_URL = "https://cloud.feedly.com/v3/";
	private static final String LOGIN_URL = "https://cloud.feedly.com/subscriptions";
	private static final String DOMAIN = "cloud.feedly.com";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/**
	 * Redirect target for the OAuth flow; login later reads the code query parameter from the URL
	 * the service redirects to.
	 */
	public static final String CALLBACK_URL = "dailyfeed://localhost";
	private static final String STARRED_TAG = "global.saved";
	/**
	 * setUserId fills these templates by replacing %s with the user id, e.g. user id "u1" gives
	 * "user/u1/category/global.all".
	 */
	private static final String ROOT_CATEGORY_ID_BASE = "user/%s/category/global.all";
	private static final String STARRED_CATEGORY_ID_BASE = "user/%s/tag/global.saved";
	private static final String UNCATEGORIZED_CATEGORY_ID = "user/%s/category/global.uncategorized";
	private static final String CATEGORY_ID_PREFIX_BASE = "user/%s/";


	/**
	 * Feed stream ids carry this prefix; getSubscriptions strips it to get the feed URL, and
	 * subscribe adds it when it is missing.
	 */
	private static final String FEED_ID_PREFIX = "feed/";

	/**
	 * These helpers are static, so a replacement set through the setters below applies to every
	 * instance of this class at once.
	 */
	private static HtmlHelper htmlHelper = HtmlHelper.getInstance();
	private static UrlHelper urlHelper = UrlHelper.getInstance();

	public static void setHtmlHelper(HtmlHelper h) {
		htmlHelper = h;
	}

	public static void setUrlHelper(UrlHelper h) {
		urlHelper = h;
	}

	/**
	 * Read by addAuthHeaders each time a request is built; replaced only by initialize and by a
	 * successful renewAuthToken.
	 */
	private String token;
	private String refreshToken;
	/**
	 * Set from the caller in initialize, or after login and renewal from the server's expires_in
	 * value multiplied by 1000.
	 */
	private Long tokenExpiration;
	/**
	 * Null until setUserId first runs; the four derived ids and the prefix are always rebuilt
	 * together when the user id changes.
	 */
	private String rootCategoryId;
	private String starredCategoryId;
	private String uncategorizedCategoryId;
	private String userId;
	private String categoryIdPrefix;



	@Override
	public String getRootCategoryId() {
		return rootCategoryId;
	}

	@Override
	public String getStarredCategoryId() {
		return starredCategoryId;
	}

	@Override
	public ApiEnum getApiEnum() {
		return ApiEnum.Feedly;
	}

	@Override
	public String getOAuthUrl() {
		String url = null;
		try {
			url = API_URL + "auth/auth" + "?client_id=" + URLEncoder.encode(CLIENT_ID, "utf-8")
					+ "&redirect_uri=" + URLEncoder.encode(CALLBACK_URL, "utf-8")
					+ "&scope=" + URLEncoder.encode(LOGIN_URL, "utf-8")
					+ "&response_type=code"
					+ "&state=" + ApiEnum.Feedly.value;
		}
		catch (UnsupportedEncodingException e) {
			logHelper.error(TAG, e.getMessage(), e);
		}
		return url;
	}

	@Override
	public void addAuthHeaders(final Request.Builder b) {
		super.addAuthHeaders(b);
		b.header("Authorization", "OAuth " + token);
	}

	@Override
	public void initialize(final String authToken, final String refreshToken, final Long tokenExpiration, final String userId, final String packageName, final String packageVersion, final TokenRenewalListener listener) {
		super.initialize();

		this.token = authToken;
		setRefreshToken(refreshToken);
		setExpiration(tokenExpiration);
		setUserId(userId);
		// OkHttp calls authenticate when a response demands authentication; returning a request
		// retries with it, and returning null hands the failed response back to the caller.
		getOkClient().setAuthenticator(new Authenticator() {
			@Override
			public Request authenticate(Proxy proxy, Response response) {

				// We only get here when the access token has expired, so we need to create a new one.
				LogHelper.getInstance().debug(TAG, "OKHTTP Authenticator renewing token");
				boolean success = false;
				// With no listener, success stays false and the request is not retried.
				if (listener != null) {
					success = listener.renewToken();
				}

				LogHelper.getInstance().debug(TAG, "OKHTTP Authenticator renew success: " + success);

				Request request = null;
				if (success) {
					// Rebuilding from the original request keeps its method, URL and body, and
					// header() replaces the old Authorization value with the token held now.
					Request.Builder builder = response.request().newBuilder();
					addAuthHeaders(builder);
					request = builder.build();
				}
				return request;
			}

			@Override
			public Request authenticateProxy(Proxy proxy, Response response) {
				return null;
			}
		});
	}

	/**
	 * Keeps userId and everything derived from it in step, e.g. user "u1" gives starred id
	 * "user/u1/tag/global.saved" and prefix "user/u1/".
	 */
	private void setUserId(final String userId) {
		this.userId = userId;
		this.categoryIdPrefix = String.format(CATEGORY_ID_PREFIX_BASE, userId);
		this.rootCategoryId = String.format(ROOT_CATEGORY_ID_BASE, userId);
		this.starredCategoryId = String.format(STARRED_CATEGORY_ID_BASE, userId);
		this.uncategorizedCategoryId = String.format(UNCATEGORIZED_CATEGORY_ID, userId);
	}

	private void setRefreshToken(final String refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public String getRefreshToken() {
		return refreshToken;
	}

	private void setExpiration(final Long expiration) {
		tokenExpiration = expiration;
	}

	@Override
	public Long getTokenExpiration() {
		return tokenExpiration;
	}

	@Override
	public String login(final String url) throws IOException, HttpCallFailedException, JSONException {
		String code = urlHelper.getQueryParameter(url, "code");
		JSONObject postData = new JSONObject();
		postData.put("code", code);
		postData.put("client_id", CLIENT_ID);
		postData.put("client_secret", CLIENT_SECRET);
		postData.put("redirect_uri", CALLBACK_URL);
		postData.put("grant_type", "authorization_code");
		Response r = RequestHelper.postJson(this, "auth/token", postData.toString(), false);

		String token = null;
		if (r.isSuccessful()) {
			JSONObject json = new JSONObject(r.body().string());

			token = json.getString("access_token");
			setRefreshToken(json.getString("refresh_token"));
			Long expires = json.getLong("expires_in");
			// expires_in is in seconds, so 3600 becomes 3600000 milliseconds.
			setExpiration(expires * 1000);

			String account = json.getString("id");
			setUserId(account);

		}

		return token;
	}

	@Override
	public String renewAuthToken() throws IOException, JSONException, HttpCallFailedException {
		String newToken = null;
		Response r = getOkClient().newCall(buildRenewAuthTokenRequest()).execute();

		if (r.isSuccessful()) {
			JSONObject json = new JSONObject(r.body().string());

			newToken = json.getString("access_token");
			Long expires = json.getLong("expires_in");
			setExpiration(expires * 1000);
			String userId = json.getString("id");
			setUserId(userId);
			token = newToken;
		}
		else {
			// Closing the unread body releases the connection.
			r.body().close();
		}

		return newToken;
	}

	private Request buildRenewAuthTokenRequest() throws JSONException {

		JSONObject postData = new JSONObject();

		postData.put("refresh_token", refreshToken);
		postData.put("client_secret", CLIENT_SECRET);

		return RequestHelper.buildPostJsonRequest(this, "auth/token", postData.toString(), false,
				new NameValuePair("client_id", CLIENT_ID),
				new NameValuePair("grant_type", "refresh_token"))
				.build();
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public Category getSubscriptions() throws IOException, HttpCallFailedException, JSONException {
		Category root = new Category(getRootCategoryId(), "Daily Feed", 0, DailyFeed.ROOT_CATEGORY_COLOR);

		HashMap<String, Category> categories = new HashMap<String, Category>();
		categories.put(root.getId(), root);

		LogHelper.getInstance().debug(TAG, "getSubscriptions");
		Response r = RequestHelper.get(this, "subscriptions", true);
		JSONArray subscriptions = new JSONArray(r.body().string());
		LogHelper.getInstance().debug(TAG, "getSubscriptions subscriptions.count: " + subscriptions.length());
		for (int i = 0; i < subscriptions.length(); i++) {
			JSONObject subscription = subscriptions.getJSONObject(i);
			String feedId = JsonHelper.parseString(subscription, "id");
			String title = JsonHelper.parseString(subscription, "title");
			String website = JsonHelper.parseString(subscription, "website");
			// Removing the five-character prefix leaves the feed URL, e.g. "feed/abc" gives "abc".
			String feedUrl = feedId.substring(FEED_ID_PREFIX.length());
			String displayTitle = htmlHelper.fromHtml(title).toString();

			Feed feed = new Feed(feedId, displayTitle, feedUrl, 0);
			if (!StringHelper.isEmpty(website)) {
				try {
					// A website that is not a valid URI leaves the feed without an icon.
					feed.setIconUrl(urlHelper.getFaviconUrl(website));
				}
				catch (URISyntaxException e) {
					// Do nothing.
				}
			}
			// A missing or empty categories array puts the feed directly under the root.
			if (!JsonHelper.hasKey(subscription, "categories") || subscription.getJSONArray("categories").length() <= 0) {
				categories.get(getRootCategoryId()).addItem(feed);
				feed.addParentId(getRootCategoryId());
			}
			else {
				JSONArray subCategories = subscription.getJSONArray("categories");
				for (int j = 0; j < subCategories.length(); j++) {
					String subCategoryId = subCategories.getJSONObject(j).getString("id");
					String subCategoryLabel = subCategories.getJSONObject(j).getString("label");
					if (categories.containsKey(subCategoryId)) {
						categories.get(subCategoryId).addItem(feed);
					}
					else {
						// First sighting of this id: the category is created, registered, attached
						// under the root and then given the feed.
						Category created = new Category(subCategoryId, subCategoryLabel, 0);
						categories.put(created.getId(), created);
						categories.get(subCategoryId).addItem(feed);
						root.addItem(created);
						created.addParentId(getRootCategoryId());
					}
					feed.addParentId(subCategoryId);
				}
			}
		}

		return root;
	}

	@Override
	public void getUnreadCount(Category rootCategory) throws IOException, HttpCallFailedException, JSONException {

		Map<String, CategoryItem> allCategories = getCategoriesById(rootCategory);

		LogHelper.getInstance().debug(TAG, "getUnreadCount");
		Response r = RequestHelper.get(this, "markers/counts", true);
		JSONObject markers = new JSONObject(r.body().string());
		if (JsonHelper.hasKey(markers, "unreadcounts")) {
			JSONArray unreadCounts = markers.getJSONArray("unreadcounts");
			LogHelper.getInstance().debug(TAG, "getUnreadCount unreadcounts.count: " + unreadCounts.length());
			for (int i = 0; i < unreadCounts.length(); i++) {
				JSONObject unreadCountObj = unreadCounts.getJSONObject(i);
				String id = JsonHelper.parseString(unreadCountObj, "id");
				int unreadCount = JsonHelper.parseInt(unreadCountObj, "count");
				long lastUpdate = JsonHelper.parseLong(unreadCountObj, "updated");
				if (allCategories.containsKey(id)) {
					CategoryItem ft = allCategories.get(id);
					ft.setUnreadCount(unreadCount);
					ft.setNewestItemTimeStamp(lastUpdate);
					ft.updateLastUpdateToNow();
				}
			}
		}
	}

	@Override
	public Pair<String, List<Article>> getCategoryItemArticles(String categoryOrFeedId, boolean includeRead, boolean oldestFirst, String continuationKey) throws IOException, HttpCallFailedException, JSONException {
		List<Article> articles = new ArrayList<Article>();
		String continuation = null;
		Response response = RequestHelper.get(this, "streams/contents", true,
				new NameValuePair("streamId", categoryOrFeedId),
				new NameValuePair("unreadOnly", (includeRead ? "false" : "true")),
				new NameValuePair("ranked", (oldestFirst ? "oldest" : "newest")),
				new NameValuePair("continuation", continuationKey),
				new NameValuePair("count", Integer.toString(DailyFeed.ARTICLES_PER_CALL)));
		JSONObject items = new JSONObject(response.body().string());

		if (JsonHelper.hasKey(items, "continuation")) {
			continuation = items.getString("continuation");
		}
		if (JsonHelper.hasKey(items, "items")) {
			JSONArray feedItems = items.getJSONArray("items");
			for (int i = 0; i < feedItems.length(); i++) {
				JSONObject feedItem = feedItems.getJSONObject(i);
				Article a = parseArticle(feedItem);
				// The parent id is the stream the page was requested through, not the entry's
				// origin feed, which parseArticle stores separately.
				a.setParentId(categoryOrFeedId);
				articles.add(a);
			}
		}
		return new Pair<String, List<Article>>(continuation, articles);
	}

	@Override
	public List<Article> getArticles(String parentId, String... itemIds) throws IOException, HttpCallFailedException, JSONException {
		List<Article> articles = new ArrayList<Article>();

		NameValuePair[] itemIdPairs = new NameValuePair[itemIds.length];
		for(int ip = 0; ip < itemIds.length; ip++) itemIdPairs[ip] = new NameValuePair("i", itemIds[ip]);

		Response response = RequestHelper.get(this, "stream/items/contents", true, itemIdPairs);
		JSONObject items = new JSONObject(response.body().string());
		String baseUrl = items.getJSONObject("alternate").getString("href");
		JSONArray feedItems = items.getJSONArray("items");
		for (int i = 0; i < feedItems.length(); i++) {
			JSONObject feedItem = feedItems.getJSONObject(i);
			Article a = parseArticle(feedItem);
			a.setBaseUrl(baseUrl);
			a.setParentId(parentId);
			articles.add(a);
		}
		return articles;
	}

	@Override
	public Pair<String, List<Article>> getStarredArticles(boolean includeRead, boolean oldestFirst, String continuationKey) throws IOException, HttpCallFailedException, JSONException {
		return getCategoryItemArticles(starredCategoryId, includeRead, oldestFirst, continuationKey);
	}

	@Override
	public void starArticle(String id) throws IOException, HttpCallFailedException, JSONException {
		JSONObject postData = new JSONObject();
		postData.put("entryId", id);
		RequestHelper.putJson(this, "tags/" + URLEncoder.encode(getStarredCategoryId(), "utf-8"), postData.toString(), true);
	}

	@Override
	public void unstarArticle(String id) throws IOException, HttpCallFailedException, JSONException {
		// Both the tag id and the entry id are encoded so that each one stays a single path
		// segment.
		RequestHelper.delete(this, "tags/" + URLEncoder.encode(getStarredCategoryId(), "utf-8") + "/" + URLEncoder.encode(id, "utf-8"), true);
	}

	/**
	 * Maps one entry object to an Article. The body comes from content, falling back to summary.
	 * Most fields are optional and become null or an empty string, but crawled and unread are
	 * required, and their absence raises JSONException.
	 */
	private Article parseArticle(JSONObject item) throws JSONException {
		JSONObject content = null;
		if (item.has("content")) {
			content = item.getJSONObject("content");
		}
		else if (item.has("summary")) {
			content = item.getJSONObject("summary");
		}

		String id = item.has("id") ? item.getString("id") : null;
		String title = item.has("title") ? item.getString("title") : null;
		// The article body HTML, or "" when there is none.
		String contentHtml = content != null && content.has("content") ? content.getString("content") : "";

		// rtl is true only when the body object explicitly says direction rtl.
		boolean rtl = content != null && content.has("direction") && content.getString("direction").equals("rtl");

		// Only the first enclosure is used, as with the first alternate link below.
		String enclosureUrl = item.has("enclosure") ? item.getJSONArray("enclosure").getJSONObject(0).getString("href") : null;
		String author = item.has("author") ? Html.fromHtml(item.getString("author")).toString() : "";
		JSONObject origin = item.has("origin") ? item.getJSONObject("origin") : null;

		String originUrl = null;
		String originFeedId = null;
		String originTitle = null;

		if (origin != null) {
			originUrl = origin.has("htmlUrl") ? origin.getString("htmlUrl") : null;
			originFeedId = origin.has("streamId") ? origin.getString("streamId") : null;
			originTitle = origin.has("title") ? origin.getString("title") : null;
		}

		// timeStamp is crawled divided by 1000 with the remainder dropped, e.g. 1500000000123
		// gives 1500000000; fullTimeStamp keeps the whole value.
		long timeStamp = (item.getLong("crawled") / 1000);
		long fullTimeStamp = item.getLong("crawled");
		String articleUrl = null;
		if (item.has("alternate")) {
			articleUrl = item.getJSONArray("alternate").getJSONObject(0).getString("href");
		}

		// The required unread flag is inverted to give the read flag.
		boolean isRead = !item.getBoolean("unread");
		boolean isStarred = false;
		if (item.has("tags")) {
			JSONArray tags = item.getJSONArray("tags");
			for (int j = 0; j < tags.length(); j++) {
				String tagId = tags.getJSONObject(j).getString("id");
				// The entry counts as starred when any tag id matches the starred id, ignoring
				// case; the scan stops at the first match.
				if (tagId.equalsIgnoreCase(getStarredCategoryId())) {
					isStarred = true;
					break;
				}
			}
		}

		// Run HTML conversion on the title.
		if (title != null) {
			title = htmlHelper.fromHtml(title).toString().trim();
		}
		return new Article(id, title, contentHtml, rtl, enclosureUrl, author, timeStamp, fullTimeStamp, articleUrl, originUrl, isRead, isStarred, originFeedId, originTitle);
	}

	@Override
	public void markCategoryItemAsRead(final String categoryItem) throws IOException, HttpCallFailedException, JSONException {
		markCategoryItemAsReadBefore(categoryItem, null, -1);
	}

	@Override
	public void markCategoryItemAsReadBefore(final String categoryItemId, final String newestItemGuid, long newestItemTimeStamp) throws IOException, HttpCallFailedException, JSONException {
		JSONArray feedItemIds = new JSONArray();
		feedItemIds.put(categoryItemId);
		String type;
		String idType;

		// Ids starting with "feed" are sent as feeds and the starred tag as a tag; anything else is
		// sent as a category.
		if (categoryItemId.startsWith("feed")) {
			type = "feeds";
			idType = "feedIds";
		}
		else if (categoryItemId.equals(getStarredCategoryId())) {
			type = "tags";
			idType = "tagIds";
		}
		else {
			type = "categories";
			idType = "categoryIds";
		}

		// E.g. "feed/abc" is sent under feedIds, the starred id under tagIds and
		// "user/u1/category/news" under categoryIds.
		JSONObject postData = new JSONObject();
		postData.put("type", type);
		postData.put("action", "markAsRead");
		postData.put(idType, feedItemIds);
		if (newestItemGuid != null) {
			postData.put("lastReadEntryId", newestItemGuid);
		}

		RequestHelper.postJson(this, "markers", postData.toString(), true);
	}

	@Override
	public void moveFeedToCategory(CategoryItem feed, List<CategoryItem> existingCategories,  List<CategoryItem> newCategories) throws IOException, HttpCallFailedException, JSONException {
		editSubscription(feed, newCategories);
	}

	@Override
	public void moveFeedToRoot(CategoryItem feed, List<CategoryItem> existingCategories) throws IOException, HttpCallFailedException, JSONException {
		List<CategoryItem> newCategories = new ArrayList<CategoryItem>();
		newCategories.add(new Category(getRootCategoryId()));
		editSubscription(feed, newCategories);
	}

	@Override
	public void markArticlesAsRead(final String... articleIds) throws IOException, HttpCallFailedException, JSONException {
		JSONArray entryIds = new JSONArray();
		for (int i = 0; i < articleIds.length; i++) {
			entryIds.put(articleIds[i]);
		}

		JSONObject postData = new JSONObject();
		postData.put("type", "entries");
		postData.put("action", "markAsRead");
		postData.put("entryIds", entryIds);

		RequestHelper.postJson(this, "markers", postData.toString(), true);
	}

	@Override
	public void markArticlesAsUnread(final String... articleIds) throws IOException, HttpCallFailedException, JSONException {
		JSONArray entryIds = new JSONArray();
		for (int i = 0; i < articleIds.length; i++) {
			entryIds.put(articleIds[i]);
		}

		JSONObject postData = new JSONObject();
		postData.put("type", "entries");
		postData.put("action", "keepUnread");
		postData.put("entryIds", entryIds);

		RequestHelper.postJson(this, "markers", postData.toString(), true);
	}

	@Override
	public String subscribe(String id, String categoryId) throws IOException, HttpCallFailedException, JSONException {
		String feedId;
		if (!id.startsWith(FEED_ID_PREFIX)) {
			feedId = FEED_ID_PREFIX + id;
		}
		else {
			feedId = id;
		}

		JSONObject postData = new JSONObject();
		postData.put("id", feedId);
		if (!StringHelper.isEmpty(categoryId) && !categoryId.equalsIgnoreCase(getRootCategoryId())) {
			JSONArray categories = new JSONArray();
			JSONObject category = new JSONObject();
			category.put("id", categoryId);
			categories.put(category);
			postData.put("categories", categories);
		}

		RequestHelper.postJson(this, "subscriptions", postData.toString(), true);
		return null;
	}

	@Override
	public void unsubscribe(String feedId) throws IOException, HttpCallFailedException, JSONException {
		// Encoding keeps the slash inside a feed id within one path segment.
		RequestHelper.delete(this, "subscriptions/" + URLEncoder.encode(feedId, "utf-8"), true);
	}

	@Override
	public String renameCategory(String categoryId, String newName) throws IOException, HttpCallFailedException, JSONException {
		JSONObject postData = new JSONObject();
		postData.put("label", newName);
		RequestHelper.postJson(this, "categories/" + URLEncoder.encode(categoryId, "utf-8"), postData.toString(), true);
		return categoryId.substring(0, categoryId.lastIndexOf("/") + 1) + newName;
	}

	@Override
	public void renameFeed(CategoryItem feed, List<CategoryItem> existingCategories, String newName) throws IOException, HttpCallFailedException, JSONException {
		Feed feedCopy = new Feed(feed.getId(), newName, ((Feed)feed).getUrl(), 0);
		editSubscription(feedCopy, existingCategories);
	}

	@Override
	public Category createCategory(String categoryName) throws IOException, HttpCallFailedException {
		String id = categoryIdPrefix + "category/" + categoryName;
		return new Category(id, categoryName, 0);
	}

	/**
	 * Posts the feed id and title with each category as an id and label object. With a null or
	 * empty list the categories key is left out entirely.
	 */
	public void editSubscription(CategoryItem feed, List<CategoryItem> categories) throws IOException, HttpCallFailedException, JSONException {
		JSONObject postData = new JSONObject();
		postData.put("id", feed.getId());
		postData.put("title", feed.getName());

		JSONArray categoriesArray = new JSONArray();
		if (categories != null && categories.size() > 0) {
			for (CategoryItem category : categories) {
				JSONObject categoryObj = new JSONObject();
				categoryObj.put("id", category.getId());
				categoryObj.put("label", category.getName());
				categoriesArray.put(categoryObj);
			}
			postData.put("categories", categoriesArray);
		}

		RequestHelper.postJson(this, "subscriptions", postData.toString(), true);
	}

	@Override
	public String getApiUrl() {
		return API_URL;
	}
}
