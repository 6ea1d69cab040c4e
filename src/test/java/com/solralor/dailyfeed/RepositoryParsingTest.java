/*
 * Calls each service repository directly against the local service and checks what it parses: the
 * subscription tree with unread counts, paged article streams, single articles, Feedly's OAuth
 * login and feed search, refused calls and request URLs. login and feedlyLogin return repositories
 * that are initialized and logged in. checkTree, checkHarbour, counts and flags turn parsed
 * objects into lists, so one assertEquals compares many fields at once. The Google Reader style
 * repositories and Feedly share these checks but differ in ids and in the unit of the newest-item
 * timestamp.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solralor.dailyfeed.api.FeedlyRepository;
import com.solralor.dailyfeed.api.FeedlySearchRepository;
import com.solralor.dailyfeed.api.InoReaderRepository;
import com.solralor.dailyfeed.api.TheOldReaderRepository;
import com.solralor.dailyfeed.api.base.GoogleReaderRepositoryBase;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.Pair;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;
import com.solralor.dailyfeed.api.entity.FeedSearchResult;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.solralor.dailyfeed.api.helper.LoggingInterceptor;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Each repository's reading of its service's answers, against the stand-in.
 */
public class RepositoryParsingTest extends AppTestBase {

    private static final String PACKAGE = "com.solralor.dailyfeed";
    private static final String VERSION = "1.8.1";
    private static final String WORLD = "feed/http://news.example/feed";
    private static final String CODE = "feed/http://code.example/atom.xml";
    /**
     * The Harbour article's date in seconds; the Google Reader repositories report its timestamp
     * times 1000000 (microseconds) and Feedly times 1000 (milliseconds).
     */
    private static final long HARBOUR_SECONDS = 1714980600L;

    @Test
    public void googleReaderServicesReadTheirLoginAndBuildTheTreeWithCounts() throws Exception {
        // The Old Reader's ids use - in place of the user, while InoReader's carry the numeric
        // user id.
        checkTree(login(new TheOldReaderRepository()), "user/-/state/com.google/reading-list", "user/-/label/", HARBOUR_SECONDS * 1000000);
        checkTree(login(new InoReaderRepository()), "user/1005921/state/com.google/reading-list", "user/1005921/label/", HARBOUR_SECONDS * 1000000);
    }

    @Test
    public void googleReaderStreamsPageOnTheContinuationAndCarryReadAndStarred() throws Exception {
        for (GoogleReaderRepositoryBase repo : Arrays.asList(login(new TheOldReaderRepository()), login(new InoReaderRepository()))) {
            Pair<String, List<Article>> first = repo.getCategoryItemArticles(CODE, false, false, null);
            // The continuation from the first page asks for the next one.
            Pair<String, List<Article>> last = repo.getCategoryItemArticles(CODE, false, false, first.first);
            // Google Reader style streams return 32 articles for CODE, newest first: 30 on the
            // first page, from note 35 down, and 2 on the last, ending at note 4. A null
            // continuation ends the stream.
            assertEquals(Arrays.asList(30, "Code Journal note 35", 2, "Code Journal note 4", null),
                    Arrays.asList(first.second.size(), first.second.get(0).getTitle(), last.second.size(),
                            last.second.get(1).getTitle(), last.first));

            List<Article> world = repo.getCategoryItemArticles(WORLD, true, true, null).second;
            // flags appends read and starred, so this one list checks titles, order and both
            // states.
            assertEquals(Arrays.asList("Museum & library share a new home read", "Council votes for a new tram line read",
                    "Rainfall record broken in the north", "Harbour bridge reopens after repairs starred"), flags(world));
            checkHarbour(world.get(3), WORLD, HARBOUR_SECONDS * 1000000);
            // Fetching the same article again by its id must give the same fields.
            checkHarbour(repo.getArticles(WORLD, world.get(3).getId()).get(0), WORLD, HARBOUR_SECONDS * 1000000);
        }
    }

    @Test
    public void googleReaderItemsCarryingTheirTextUnderContentAreRead() throws Exception {
        // An anonymous subclass gives the test a way to run parseArticle on one raw JSON item.
        var repo = new InoReaderRepository() {
            Article parse(String item) throws JSONException {
                return parseArticle(new JSONObject(item));
            }
        };
        Article article = repo.parse("{\"title\":\"Full text\",\"content\":{\"direction\":\"rtl\",\"content\":\"<p>All of it</p>\"},"
                + "\"crawlTimeMsec\":\"1714980600000\",\"timestampUsec\":\"1714980600000000\","
                + "\"canonical\":[{\"href\":\"http://news.example/articles/9\"}],\"categories\":[]}");
        // The item has only a content object, with direction rtl, so the text comes from
        // content.content and isRtl is true.
        assertEquals(Arrays.asList("Full text", "<p>All of it</p>", true), Arrays.asList(article.getTitle(), article.getContent(), article.isRtl()));
    }

    @Test
    public void feedlyLogsInWithTheCodeFromItsAuthPageAndBuildsTheTreeWithCounts() throws Exception {
        FeedlyRepository feedly = feedlyLogin();

        // 3600 * 1000 = 3600000, the expiration held after login.
        assertEquals(Long.valueOf(3600 * 1000L), feedly.getTokenExpiration());
        assertNotNull(feedly.getRefreshToken());
        // Feedly's ids use category/ and its newest-item timestamp is in milliseconds.
        checkTree(feedly, "user/1005921/category/global.all", "user/1005921/category/", HARBOUR_SECONDS * 1000);
    }

    @Test
    public void feedlyStreamsPageOnTheContinuationAndArticlesTakeTheAlternateLink() throws Exception {
        FeedlyRepository feedly = feedlyLogin();

        Pair<String, List<Article>> first = feedly.getCategoryItemArticles(CODE, true, true, null);
        Pair<String, List<Article>> last = feedly.getCategoryItemArticles(CODE, true, true, first.first);
        // Feedly returns 35 articles for CODE, 30 plus 5, running from note 1, which is read, to
        // note 35.
        assertEquals(Arrays.asList(30, "Code Journal note 1 read", 5, "Code Journal note 35", null),
                Arrays.asList(first.second.size(), flags(first.second).get(0), last.second.size(),
                        last.second.get(4).getTitle(), last.first));

        // In Feedly, the News category is addressed by its category id.
        String news = "user/1005921/category/News";
        List<Article> unread = feedly.getCategoryItemArticles(news, false, false, null).second;
        assertEquals(Arrays.asList("Harbour bridge reopens after repairs starred", "Rainfall record broken in the north",
                "Market square gets new benches", "Spring fair this weekend"), flags(unread));
        checkHarbour(unread.get(0), news, HARBOUR_SECONDS * 1000);
        // Listed under the category, the article's parent is the category id; fetched through
        // WORLD, its parent is the feed id.
        checkHarbour(feedly.getArticles(WORLD, unread.get(0).getId()).get(0), WORLD, HARBOUR_SECONDS * 1000);
    }

    @Test
    public void feedlySearchFindsFeedsAndTheirPresentation() throws Exception {
        FeedlySearchRepository search = new FeedlySearchRepository();

        List<FeedSearchResult> news = search.searchFeed("news");
        assertEquals(Arrays.asList("World Report", "Space Bulletin"), Arrays.asList(news.get(0).getName(), news.get(1).getName()));
        assertEquals(2, news.size());
        FeedSearchResult space = news.get(1);
        assertEquals(Arrays.asList("http://space.example/rss", "Launches, missions and night-sky news.", "http://space.example/favicon.ico"),
                Arrays.asList(space.getUrl(), space.getDescription(), space.getIconUrl()));
        // A two-word query finds the garden feed; only the first result's url is checked.
        assertEquals("http://garden.example/feed", search.searchFeed("garden weekly").get(0).getUrl());

        // The presentation info is keyed by the feed URL, not by the feed/ id passed in.
        List<FeedMetadata> info = search.getFeedsPresentationInfo(Collections.singletonList(
                new Feed("feed/http://garden.example/feed", "Garden Weekly", "http://garden.example/feed", 0)));
        assertEquals(Arrays.asList("http://garden.example/feed", "Seasonal tips for vegetable and flower gardens."),
                Arrays.asList(info.get(0).getFeedId(), info.get(0).getDescription()));
    }

    @Test
    public void refusedCallsSurfaceAsHttpCallFailed() throws Exception {
        TheOldReaderRepository wrongPassword = new TheOldReaderRepository();
        wrongPassword.initialize(null, null, null, null, PACKAGE, VERSION, null);
        assertThrows(HttpCallFailedException.class, () -> wrongPassword.login("reader@mail.example", "wrong"));

        TheOldReaderRepository repo = login(new TheOldReaderRepository());
        // Subscribing to a feed the service does not know must also surface as
        // HttpCallFailedException.
        assertThrows(HttpCallFailedException.class, () -> repo.subscribe("http://unknown.example/feed", null));
    }

    @Test
    public void refusedCallsGiveBackTheirConnectionAndLoggingLeavesTheErrorBodyReadable() throws Exception {
        TheOldReaderRepository repo = new TheOldReaderRepository();
        repo.initialize(null, null, null, null, PACKAGE, VERSION, null);
        // This is OkHttp's shared pool; evicting idle connections first gives the baseline count.
        ConnectionPool pool = ConnectionPool.getDefault();
        pool.evictAll();
        int held = pool.getConnectionCount();
        // Three refused logins in a row, each of which must hand its connection back.
        for (int i = 0; i < 3; i++) {
            assertThrows(HttpCallFailedException.class, () -> repo.login("reader@mail.example", "wrong"));
        }
        pool.evictAll();
        // After another eviction the count may not exceed the baseline, which only holds if no
        // refused call kept its connection open.
        assertTrue(pool.getConnectionCount() + " > " + held, pool.getConnectionCount() <= held); // earlier leaks may be collected meanwhile

        OkHttpClient logged = new OkHttpClient();
        // The logging interceptor reads the response, and the body must still be readable
        // afterwards.
        logged.interceptors().add(new LoggingInterceptor(LogHelper.getInstance()));
        Response refused = logged.newCall(RequestHelper.buildPostFormUrlRequest(repo, "https://theoldreader.com/accounts/ClientLogin",
                Arrays.asList(new NameValuePair("Email", "reader@mail.example"), new NameValuePair("Passwd", "wrong")), false).build()).execute();
        // Status 403 and the exact body text show that the body survived logging for the caller.
        assertEquals(Arrays.asList(403, "Error=BadAuthentication\n"), Arrays.asList(refused.code(), refused.body().string()));
    }

    @Test
    public void requestsGoToTheConfiguredServerAndANullValueIsSentBare() {
        TheOldReaderRepository repo = new TheOldReaderRepository();
        // A NameValuePair with a null value is sent as the bare name, so xt has no =. The
        // dailyfeed.server property is prefixed, with the service host as the first path segment.
        assertEquals(service.getUrl() + "/theoldreader.com/reader/api/0/x?xt&n=30",
                RequestHelper.buildGetRequest(repo, "x", false, new NameValuePair("xt", null), new NameValuePair("n", "30")).build().urlString());
        // Without the property, requests go straight to the service's own https URL; finally
        // restores the property so later tests keep using the local service.
        System.clearProperty("dailyfeed.server");
        try {
            assertEquals("https://theoldreader.com/reader/api/0/x", RequestHelper.buildGetRequest(repo, "x", false).build().urlString());
        } finally {
            System.setProperty("dailyfeed.server", service.getUrl());
        }
    }

    /**
     * Logs a Google Reader style repository in with the test account; the token must be exactly 32
     * lowercase hex digits.
     */
    private static <T extends GoogleReaderRepositoryBase> T login(T repo) throws Exception {
        repo.initialize(null, null, null, null, PACKAGE, VERSION, null);
        String token = repo.login("reader@mail.example", "secret");
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        return repo;
    }

    private static FeedlyRepository feedlyLogin() throws Exception {
        FeedlyRepository feedly = new FeedlyRepository();
        feedly.initialize(null, null, null, null, PACKAGE, VERSION, null);
        OkHttpClient browser = new OkHttpClient();
        browser.setFollowRedirects(false);
        String callback = browser.newCall(RequestHelper.buildBaseRequest(feedly, feedly.getOAuthUrl(), false).build())
                .execute().header("Location");
        assertTrue(callback, callback.startsWith("dailyfeed://localhost?code="));
        String token = feedly.login(callback);
        assertEquals("1005921", feedly.getUserId());
        // The token, refresh token, expiration and user id from the login are passed back through
        // initialize, so the calls that follow start from them.
        feedly.initialize(token, feedly.getRefreshToken(), feedly.getTokenExpiration(), feedly.getUserId(), PACKAGE, VERSION, null);
        return feedly;
    }

    /**
     * getUnreadCount fills counts into the tree it is given, so it must run after getSubscriptions
     * and before the checks.
     */
    private static void checkTree(ServiceApiRepositoryBase repo, String rootId, String labelPrefix, long worldNewest) throws Exception {
        Category root = repo.getSubscriptions();
        repo.getUnreadCount(root);

        // The root's 40 is News 4 + Tech 34 + Morning Notes 2.
        assertEquals(Arrays.asList(rootId, 40), Arrays.asList(root.getId(), root.getUnreadCount()));
        assertEquals(Arrays.asList("News 4", "Tech 34", "Morning Notes 2"), counts(root));
        Category news = (Category) root.getItems().get(0);
        assertEquals(Arrays.asList(labelPrefix + "News", Collections.singletonList(rootId)), Arrays.asList(news.getId(), news.getParentIds()));
        // News 4 is World Report 2 + City Daily 2.
        assertEquals(Arrays.asList("World Report 2", "City Daily 2"), counts(news));
        Feed world = (Feed) news.getItems().get(0);
        assertEquals(Arrays.asList(WORLD, "http://news.example/feed", "http://news.example/favicon.ico", Collections.singletonList(news.getId()), worldNewest),
                Arrays.asList(world.getId(), world.getUrl(), world.getIconUrl(), world.getParentIds(), world.getNewestItemTimeStamp()));
        // Morning Notes is a feed directly under the root, so its only parent is the root id.
        Feed notes = (Feed) root.getItems().get(2);
        assertEquals(Collections.singletonList(rootId), notes.getParentIds());
    }

    /**
     * Compares eleven fields as one list, so a failure shows them all; the date is in seconds,
     * while the timestamp's unit is set by the caller per service.
     */
    private static void checkHarbour(Article a, String parentId, long timestamp) {
        assertEquals(Arrays.<Object>asList("Harbour bridge reopens after repairs", "Ana Ruiz",
                        "<p>The harbour bridge <b>reopened</b> on Monday after six weeks of repairs.</p>", false, true, parentId,
                        "World Report", "http://news.example/articles/1", "http://news.example/", HARBOUR_SECONDS, timestamp),
                Arrays.<Object>asList(a.getTitle(), a.getAuthor(), a.getContent(), a.isRead(), a.isStarred(), a.getParentId(),
                        a.getParentName(), a.getUri(), a.getBaseUrl(), a.getDate(), a.getTimestamp()));
    }

    /**
     * One "name count" entry per child, such as "News 4", in the tree's order.
     */
    private static List<String> counts(Category category) {
        List<String> items = new ArrayList<>();
        for (CategoryItem item : category.getItems()) {
            items.add(item.getName() + " " + item.getUnreadCount());
        }
        return items;
    }

    /**
     * One entry per article, such as "Harbour bridge reopens after repairs starred"; read comes
     * before starred when both hold.
     */
    private static List<String> flags(List<Article> articles) {
        List<String> items = new ArrayList<>();
        for (Article a : articles) {
            items.add(a.getTitle() + (a.isRead() ? " read" : "") + (a.isStarred() ? " starred" : ""));
        }
        return items;
    }
}
