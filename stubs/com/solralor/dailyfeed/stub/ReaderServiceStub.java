/*
 * Stand-in for the three feed services Daily Feed talks to (The Old Reader, InoReader and Feedly),
 * for tests and the start example. It is a small in-memory HTTP server: the app sends
 * "https://HOST/path?query" as "http://127.0.0.1:PORT/HOST/path?query", so the first path segment
 * picks the service. Each service keeps its own copy of the state seeded from
 * stubs/reader-service-data.json (one account, subscribed feeds with articles, and a catalogue of
 * feeds that can be found and subscribed), and every change lasts until stop().
 */
package com.solralor.dailyfeed.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ReaderServiceStub {
    private static final String DATA_FILE = "stubs/reader-service-data.json";

    private final Map<String, Service> services = new HashMap<>();
    private HttpServer server;

    /** Loads fresh state and listens on 127.0.0.1; port 0 picks a free port. */
    public void start(int port) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            services.put("theoldreader.com", new GoogleReader(new JSONObject(text), true));
            services.put("www.inoreader.com", new GoogleReader(new JSONObject(text), false));
            services.put("cloud.feedly.com", new Feedly(new JSONObject(text)));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + DATA_FILE, e);
        }
    }

    public String getUrl() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange);
            Service service = req.path.isEmpty() ? null : services.get(req.path.get(0));
            if (service == null) throw new Fail(404, "unknown host");
            reply = service.handle(req);
        } catch (Fail f) {
            reply = Reply.text(f.status, f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            reply = Reply.text(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.text(500, e.toString());
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Reply(int status, String type, String body, String location) {
        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString(), null);
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text, null);
        }
    }

    /** A request: decoded path segments, query plus form parameters, body and auth header. */
    private static final class Req {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, List<String>> params = new HashMap<>();
        final String body;
        final String auth;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/"))
                if (!segment.isEmpty()) path.add(decode(segment));
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            addParams(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) addParams(body);
        }

        /** A parameter without a value ("&xt" or "&xt=") counts as absent. */
        private void addParams(String raw) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0 || eq == pair.length() - 1) continue;
                params.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<>()).add(decode(pair.substring(eq + 1)));
            }
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        String need(String name) {
            String value = get(name);
            if (value == null) throw new Fail(400, "missing parameter " + name);
            return value;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        /** Route key such as "GET reader/api/0/user-info", built from the segments after the host. */
        String route(int from) {
            return method + " " + String.join("/", path.subList(Math.min(from, path.size()), path.size()));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static int pageSize(String value) {
        return value == null ? 20 : Math.max(1, Math.min(1000, Integer.parseInt(value)));
    }

    // ---------------------------------------------------------------- state

    private record Feed(String url, String title, String site, String description, int subscribers) {}

    private static final class Article {
        final int n;
        final Feed feed;
        final String title, content, author;
        final long time; // published and crawled, in milliseconds
        boolean read, starred;

        Article(int n, Feed feed, String title, String content, String author, long time, boolean read, boolean starred) {
            this.n = n;
            this.feed = feed;
            this.title = title;
            this.content = content;
            this.author = author;
            this.time = time;
            this.read = read;
            this.starred = starred;
        }

        String url() {
            return feed.site() + "articles/" + n;
        }
    }

    /** A subscription: the feed, the user's title for it and its labels (Feedly: category ids). */
    private static final class Sub {
        final Feed feed;
        String title;
        final List<String> cats;

        Sub(Feed feed, String title, List<String> cats) {
            this.feed = feed;
            this.title = title;
            this.cats = cats;
        }
    }

    private record Page(List<Article> items, String continuation) {}

    /** One service's copy of the account, the known feeds, the subscriptions and the articles. */
    private abstract static class Service {
        final String userId, email, password, name;
        final Map<String, Feed> feeds = new LinkedHashMap<>();       // every known feed by URL
        final Map<String, Sub> subs = new LinkedHashMap<>();         // subscribed feeds by URL
        final Map<String, Article> articles = new LinkedHashMap<>(); // by this service's item id
        final Set<String> tokens = new HashSet<>();
        private int counter;

        Service(JSONObject data) throws JSONException {
            JSONObject account = data.getJSONObject("account");
            userId = account.getString("id");
            email = account.getString("email");
            password = account.getString("password");
            name = account.getString("name");
            JSONArray seeded = data.getJSONArray("feeds");
            for (int i = 0; i < seeded.length(); i++) {
                Feed feed = load(seeded.getJSONObject(i));
                List<String> labels = new ArrayList<>();
                JSONArray names = seeded.getJSONObject(i).optJSONArray("labels");
                for (int j = 0; names != null && j < names.length(); j++) labels.add(names.getString(j));
                subs.put(feed.url(), new Sub(feed, feed.title(), labels));
            }
            JSONArray catalogue = data.getJSONArray("catalogue");
            for (int i = 0; i < catalogue.length(); i++) load(catalogue.getJSONObject(i));
        }

        private Feed load(JSONObject o) throws JSONException {
            Feed feed = new Feed(o.getString("url"), o.getString("title"), o.getString("site"),
                    o.has("description") ? o.getString("description") : null, o.optInt("subscribers"));
            feeds.put(feed.url(), feed);
            JSONArray list = o.optJSONArray("articles");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                add(new Article(++counter, feed, a.getString("title"), a.getString("content"), a.optString("author"),
                        Instant.parse(a.getString("published")).toEpochMilli(), a.optBoolean("read"), a.optBoolean("starred")));
            }
            JSONObject gen = o.optJSONObject("generate"); // numbered articles, one every few hours
            if (gen != null) {
                long first = Instant.parse(gen.getString("first")).toEpochMilli();
                for (int k = 1; k <= gen.getInt("count"); k++)
                    add(new Article(++counter, feed, String.format(gen.getString("title"), k), String.format(gen.getString("content"), k),
                            gen.optString("author"), first + (k - 1) * gen.getLong("everyHours") * 3_600_000L, k <= gen.optInt("read"), false));
            }
            return feed;
        }

        private void add(Article article) {
            articles.put(idOf(article), article);
        }

        abstract String idOf(Article article);

        abstract Reply handle(Req req) throws JSONException;

        /** The article with this id, or null. */
        Article lookup(String id) {
            return articles.get(id);
        }

        Article find(String id) {
            Article article = lookup(id);
            if (article == null) throw new Fail(404, "unknown item " + id);
            return article;
        }

        Feed knownFeed(String feedId) {
            Feed feed = feedId.startsWith("feed/") ? feeds.get(feedId.substring(5)) : null;
            if (feed == null) throw new Fail(404, "unknown feed " + feedId);
            return feed;
        }

        boolean subscribed(Article article) {
            return subs.containsKey(article.feed.url());
        }

        boolean inCategory(Article article, String cat) {
            Sub sub = subs.get(article.feed.url());
            return sub != null && sub.cats.contains(cat);
        }

        String feedTitle(Feed feed) {
            Sub sub = subs.get(feed.url());
            return sub != null ? sub.title : feed.title();
        }

        List<Article> select(Predicate<Article> filter) {
            return articles.values().stream().filter(filter).collect(Collectors.toList());
        }

        static long newest(List<Article> list) {
            return list.stream().mapToLong(a -> a.time).max().orElse(0);
        }

        static long unread(List<Article> list) {
            return list.stream().filter(a -> !a.read).count();
        }

        /**
         * Sorts by time (then number) and returns at most n items after the continuation. The
         * continuation names the last item sent, so marking items read between pages skips none.
         */
        static Page page(List<Article> list, boolean oldestFirst, String continuation, int n) {
            Comparator<Article> order = Comparator.<Article>comparingLong(a -> a.time).thenComparingInt(a -> a.n);
            if (!oldestFirst) order = order.reversed();
            list.sort(order);
            int from = 0;
            if (continuation != null) {
                String[] key = continuation.split("-");
                if (key.length != 2) throw new Fail(400, "bad continuation");
                Article last = new Article(Integer.parseInt(key[1], 36), null, null, null, null, Long.parseLong(key[0], 36), false, false);
                while (from < list.size() && order.compare(list.get(from), last) <= 0) from++;
            }
            int to = Math.min(list.size(), from + n);
            List<Article> items = list.subList(from, to);
            Article last = items.isEmpty() ? null : items.get(items.size() - 1);
            String next = to < list.size() ? Long.toString(last.time, 36) + "-" + Integer.toString(last.n, 36) : null;
            return new Page(items, next);
        }
    }

    // ---------------------------------------------------------------- Google Reader style (The Old Reader, InoReader)

    private static final class GoogleReader extends Service {
        private static final String ITEM_PREFIX = "tag:google.com,2005:reader/item/";
        private static final List<String> API = List.of("reader", "api", "0");
        /**
         * Besides ClientLogin, only the calls in this set are answered and any other gives 404 in
         * this stub, unlike The Old Reader and InoReader, whose APIs also offer calls such as
         * tag/list.
         */
        private static final Set<String> ROUTES = Set.of("GET user-info", "GET subscription/list", "GET unread-count",
                "GET stream/contents", "GET stream/items/contents", "POST edit-tag", "POST mark-all-as-read",
                "POST subscription/edit", "POST subscription/quickadd", "POST rename-tag");

        /** The Old Reader: one folder per feed, JSON login answer, "-" as user in stream ids. */
        private final boolean oldReader;
        private final String me;

        GoogleReader(JSONObject data, boolean oldReader) throws JSONException {
            super(data);
            this.oldReader = oldReader;
            this.me = oldReader ? "-" : userId;
            if (oldReader) for (Sub sub : subs.values()) sub.cats.subList(Math.min(1, sub.cats.size()), sub.cats.size()).clear();
        }

        @Override
        String idOf(Article article) {
            return ITEM_PREFIX + String.format("%016x", article.n);
        }

        @Override
        Article lookup(String id) {
            // The short form (just the hex number) is accepted too.
            Article article = articles.get(id);
            return article != null || id.contains("/") ? article : articles.get(ITEM_PREFIX + "0".repeat(Math.max(0, 16 - id.length())) + id);
        }

        private String state(String name) {
            return "user/" + me + "/state/com.google/" + name;
        }

        private String labelId(String label) {
            return "user/" + me + "/label/" + label;
        }

        private static String labelName(String id) {
            int at = id.indexOf("/label/");
            if (!id.startsWith("user/") || at < 0) throw new Fail(400, "not a label: " + id);
            return id.substring(at + 7);
        }

        /** Articles of a stream id; users in ids are matched loosely, by suffix. */
        private Predicate<Article> stream(String id) {
            if (id.startsWith("feed/")) {
                Feed feed = knownFeed(id);
                return a -> a.feed == feed;
            }
            if (id.endsWith("/state/com.google/reading-list")) return this::subscribed;
            if (id.endsWith("/state/com.google/starred")) return a -> a.starred;
            if (id.endsWith("/state/com.google/read")) return a -> a.read;
            String label = labelName(id);
            return a -> inCategory(a, label);
        }

        @Override
        Reply handle(Req req) throws JSONException {
            if (req.route(1).equals("POST accounts/ClientLogin")) return login(req);
            String route = req.route(4);
            if (req.path.size() < 5 || !req.path.subList(1, 4).equals(API) || !ROUTES.contains(route))
                throw new Fail(404, "no such call");
            if (req.auth == null || !req.auth.startsWith("GoogleLogin auth=") || !tokens.contains(req.auth.substring(17)))
                throw new Fail(401, "Unauthorized");
            switch (route) {
                case "GET user-info":
                    return Reply.json(new JSONObject().put("userId", userId).put("userName", name)
                            .put("userProfileId", userId).put("userEmail", email));
                case "GET subscription/list":
                    return subscriptionList();
                case "GET unread-count":
                    return unreadCount();
                case "GET stream/contents":
                    return streamContents(req);
                case "GET stream/items/contents": {
                    JSONArray items = new JSONArray();
                    for (String id : req.all("i")) if (lookup(id) != null) items.put(item(lookup(id))); // unknown ids are left out
                    return Reply.json(new JSONObject().put("direction", "ltr").put("items", items));
                }
                case "POST edit-tag":
                    return editTag(req);
                case "POST mark-all-as-read": {
                    Predicate<Article> filter = stream(req.need("s"));
                    String ts = req.get("ts");
                    if (ts != null) {
                        long limit = Long.parseLong(ts);
                        filter = filter.and(a -> a.time * 1000 <= limit);
                    }
                    select(filter).forEach(a -> a.read = true);
                    return Reply.text(200, "OK");
                }
                case "POST subscription/edit":
                    return editSubscription(req);
                case "POST subscription/quickadd": {
                    String query = req.need("quickadd");
                    String url = query.startsWith("feed/") ? query.substring(5) : query;
                    Feed feed = feeds.get(url);
                    JSONObject answer = new JSONObject().put("query", query);
                    if (feed == null) return Reply.json(answer.put("numResults", 0));
                    subs.putIfAbsent(url, new Sub(feed, feed.title(), new ArrayList<>()));
                    return Reply.json(answer.put("numResults", 1).put("streamId", "feed/" + url).put("streamName", feed.title()));
                }
                case "POST rename-tag": {
                    String from = labelName(req.need("s")), to = labelName(req.need("dest"));
                    for (Sub sub : subs.values()) {
                        int at = sub.cats.indexOf(from);
                        if (at < 0) continue;
                        if (sub.cats.contains(to)) sub.cats.remove(at);
                        else sub.cats.set(at, to);
                    }
                    return Reply.text(200, "OK");
                }
                default:
                    throw new Fail(404, "no such call");
            }
        }

        private Reply login(Req req) throws JSONException {
            String user = req.get("Email"), pass = req.get("Passwd");
            if (user == null || pass == null || !user.equalsIgnoreCase(email) || !pass.equals(password))
                return Reply.text(403, "Error=BadAuthentication\n");
            String token = newToken();
            tokens.add(token);
            if (oldReader) return Reply.json(new JSONObject().put("SID", "none").put("LSID", "none").put("Auth", token));
            return Reply.text(200, "SID=none\nLSID=none\nAuth=" + token + "\n");
        }

        private Reply subscriptionList() throws JSONException {
            JSONArray list = new JSONArray();
            for (Sub sub : subs.values()) {
                JSONArray cats = new JSONArray();
                for (String label : sub.cats) cats.put(new JSONObject().put("id", labelId(label)).put("label", label));
                List<Article> items = select(a -> a.feed == sub.feed);
                long first = items.stream().mapToLong(a -> a.time).min().orElse(0);
                list.put(new JSONObject().put("id", "feed/" + sub.feed.url()).put("title", sub.title).put("categories", cats)
                        .put("sortid", Integer.toHexString(sub.feed.url().hashCode())).put("firstitemmsec", String.valueOf(first))
                        .put("url", sub.feed.url()).put("htmlUrl", sub.feed.site()));
            }
            return Reply.json(new JSONObject().put("subscriptions", list));
        }

        private Reply unreadCount() throws JSONException {
            List<String> ids = new ArrayList<>();
            Set<String> labels = new LinkedHashSet<>();
            for (Sub sub : subs.values()) {
                ids.add("feed/" + sub.feed.url());
                labels.addAll(sub.cats);
            }
            for (String label : labels) ids.add(labelId(label));
            ids.add(state("reading-list"));
            JSONArray counts = new JSONArray();
            for (String id : ids) {
                List<Article> items = select(stream(id));
                counts.put(new JSONObject().put("id", id).put("count", unread(items))
                        .put("newestItemTimestampUsec", String.valueOf(newest(items) * 1000)));
            }
            return Reply.json(new JSONObject().put("max", 1000).put("unreadcounts", counts));
        }

        private Reply streamContents(Req req) throws JSONException {
            String id = req.need("s");
            Predicate<Article> filter = stream(id);
            for (String excluded : req.all("xt")) filter = filter.and(stream(excluded).negate());
            Page page = page(select(filter), "o".equals(req.get("r")), req.get("c"), pageSize(req.get("n")));
            JSONArray items = new JSONArray();
            for (Article article : page.items()) items.put(item(article));
            JSONObject answer = new JSONObject().put("direction", "ltr").put("id", id)
                    .put("updated", System.currentTimeMillis() / 1000).put("items", items);
            if (page.continuation() != null) answer.put("continuation", page.continuation());
            return Reply.json(answer);
        }

        private JSONObject item(Article a) throws JSONException {
            JSONArray cats = new JSONArray();
            Sub sub = subs.get(a.feed.url());
            if (sub != null) cats.put(state("reading-list"));
            if (a.read) cats.put(state("read"));
            if (a.starred) cats.put(state("starred"));
            if (sub != null) for (String label : sub.cats) cats.put(labelId(label));
            JSONArray link = new JSONArray().put(new JSONObject().put("href", a.url()).put("type", "text/html"));
            return new JSONObject().put("id", idOf(a)).put("crawlTimeMsec", String.valueOf(a.time))
                    .put("timestampUsec", String.valueOf(a.time * 1000)).put("published", a.time / 1000).put("updated", a.time / 1000)
                    .put("title", a.title).put("summary", new JSONObject().put("direction", "ltr").put("content", a.content))
                    .put("author", a.author).put("canonical", link).put("alternate", link).put("categories", cats)
                    .put("origin", new JSONObject().put("streamId", "feed/" + a.feed.url()).put("title", feedTitle(a.feed))
                            .put("htmlUrl", a.feed.site()));
        }

        private Reply editTag(Req req) {
            List<Article> items = req.all("i").stream().map(this::find).collect(Collectors.toList());
            if (items.isEmpty()) throw new Fail(400, "missing parameter i");
            for (String tag : req.all("a")) tag(items, tag, true);
            for (String tag : req.all("r")) tag(items, tag, false);
            return Reply.text(200, "OK");
        }

        private static void tag(List<Article> items, String tag, boolean on) {
            // Only the read and starred states can be set here and any label gives 400, while
            // InoReader also lets edit-tag put the user's labels on items.
            if (tag.endsWith("/state/com.google/read")) items.forEach(a -> a.read = on);
            else if (tag.endsWith("/state/com.google/starred")) items.forEach(a -> a.starred = on);
            else throw new Fail(400, "unsupported tag " + tag);
        }

        private Reply editSubscription(Req req) {
            String action = req.need("ac");
            List<Sub> targets = new ArrayList<>();
            for (String id : req.all("s")) {
                Sub sub = subs.get(knownFeed(id).url());
                if (sub == null) throw new Fail(404, "not subscribed: " + id);
                targets.add(sub);
            }
            if (targets.isEmpty()) throw new Fail(400, "missing parameter s");
            if (action.equals("unsubscribe")) {
                targets.forEach(sub -> subs.remove(sub.feed.url()));
                return Reply.text(200, "OK");
            }
            if (!action.equals("edit")) throw new Fail(400, "unsupported ac " + action);
            for (Sub sub : targets) {
                if (req.get("t") != null) sub.title = req.get("t");
                for (String id : req.all("a")) {
                    boolean root = id.endsWith("/state/com.google/reading-list");
                    if (oldReader) sub.cats.clear(); // The Old Reader: the folder replaces the old one
                    if (!root && !sub.cats.contains(labelName(id))) sub.cats.add(labelName(id));
                }
                for (String id : req.all("r")) {
                    if (!id.endsWith("/state/com.google/reading-list")) sub.cats.remove(labelName(id)); // a state is no folder
                }
            }
            return Reply.text(200, "OK");
        }
    }

    // ---------------------------------------------------------------- Feedly style

    private static final class Feedly extends Service {
        private static final Set<String> OPEN = Set.of("GET auth/auth", "POST auth/token", "GET search/feeds", "POST feeds/.mget");
        /**
         * Any call outside these two sets gives 404 in this stub, though Feedly offers more calls,
         * such as v3/profile.
         */
        private static final Set<String> ROUTES = Set.of("GET subscriptions", "POST subscriptions", "DELETE subscriptions/*",
                "GET markers/counts", "POST markers", "GET streams/contents", "GET stream/items/contents",
                "PUT tags/*", "DELETE tags/*/*", "POST categories/*");

        private final Map<String, String> categories = new LinkedHashMap<>(); // id -> label
        private final Set<String> codes = new HashSet<>();
        private final Set<String> refreshTokens = new HashSet<>();

        Feedly(JSONObject data) throws JSONException {
            super(data);
            for (Sub sub : subs.values())
                sub.cats.replaceAll(label -> {
                    String id = "user/" + userId + "/category/" + label;
                    categories.putIfAbsent(id, label);
                    return id;
                });
        }

        @Override
        String idOf(Article article) {
            return String.format("%x_%x", article.time, article.n);
        }

        private String saved() {
            return "user/" + userId + "/tag/global.saved";
        }

        private static String lastSegment(String id) {
            return id.substring(id.lastIndexOf('/') + 1);
        }

        private Predicate<Article> stream(String id) {
            if (id.startsWith("feed/")) {
                Feed feed = knownFeed(id);
                return a -> a.feed == feed;
            }
            if (id.endsWith("/category/global.all")) return this::subscribed;
            if (id.endsWith("/tag/global.saved")) return a -> a.starred;
            if (id.startsWith("user/") && id.contains("/category/")) return a -> inCategory(a, id);
            throw new Fail(404, "unknown stream " + id);
        }

        @Override
        Reply handle(Req req) throws JSONException {
            if (req.path.size() < 2 || !req.path.get(1).equals("v3")) throw new Fail(404, "no such call");
            List<String> p = req.path.subList(2, req.path.size());
            String first = p.isEmpty() ? "" : p.get(0);
            boolean variable = first.equals("tags") || first.equals("categories") || (first.equals("subscriptions") && p.size() > 1);
            String route = variable ? req.method + " " + first + "/*".repeat(p.size() - 1) : req.route(2);
            if (!OPEN.contains(route)) {
                if (!ROUTES.contains(route)) throw new Fail(404, "no such call");
                if (req.auth == null || !req.auth.startsWith("OAuth ") || !tokens.contains(req.auth.substring(6)))
                    throw new Fail(401, "Unauthorized");
            }
            switch (route) {
                case "GET auth/auth": {
                    String redirect = req.need("redirect_uri"), state = req.get("state");
                    req.need("client_id");
                    if (!"code".equals(req.get("response_type"))) throw new Fail(400, "response_type must be code");
                    String code = newToken();
                    codes.add(code);
                    String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                            + (state != null ? "&state=" + encode(state) : "");
                    return new Reply(302, "text/plain; charset=utf-8", "", location);
                }
                case "POST auth/token":
                    return token(req);
                case "GET search/feeds":
                    return search(req);
                case "POST feeds/.mget": {
                    JSONArray ids = new JSONArray(req.body), answer = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.getString(i);
                        Feed feed = id.startsWith("feed/") ? feeds.get(id.substring(5)) : null;
                        if (feed != null) answer.put(feedInfo(feed).put("id", id));
                    }
                    return Reply.json(answer);
                }
                case "GET subscriptions": {
                    JSONArray list = new JSONArray();
                    for (Sub sub : subs.values()) list.put(subscription(sub));
                    return Reply.json(list);
                }
                case "POST subscriptions":
                    return subscribe(req.json());
                case "DELETE subscriptions/*":
                    if (subs.remove(knownFeed(p.get(1)).url()) == null) throw new Fail(404, "not subscribed: " + p.get(1));
                    return Reply.json(new JSONObject());
                case "GET markers/counts": {
                    List<String> ids = new ArrayList<>();
                    for (Sub sub : subs.values()) ids.add("feed/" + sub.feed.url());
                    ids.addAll(categories.keySet());
                    ids.add("user/" + userId + "/category/global.all");
                    JSONArray counts = new JSONArray();
                    for (String id : ids) {
                        List<Article> items = select(stream(id));
                        counts.put(new JSONObject().put("id", id).put("count", unread(items)).put("updated", newest(items)));
                    }
                    return Reply.json(new JSONObject().put("unreadcounts", counts));
                }
                case "POST markers":
                    return markers(req.json());
                case "GET streams/contents": {
                    String id = req.need("streamId");
                    Predicate<Article> filter = stream(id);
                    if ("true".equals(req.get("unreadOnly"))) filter = filter.and(a -> !a.read);
                    Page page = page(select(filter), "oldest".equals(req.get("ranked")), req.get("continuation"), pageSize(req.get("count")));
                    JSONArray items = new JSONArray();
                    for (Article article : page.items()) items.put(item(article));
                    JSONObject answer = new JSONObject().put("id", id).put("updated", System.currentTimeMillis()).put("items", items);
                    if (page.continuation() != null) answer.put("continuation", page.continuation());
                    return Reply.json(answer);
                }
                case "GET stream/items/contents": {
                    if (req.all("i").isEmpty()) throw new Fail(400, "missing parameter i");
                    List<Article> found = req.all("i").stream().filter(articles::containsKey).map(articles::get).collect(Collectors.toList());
                    JSONArray items = new JSONArray();
                    for (Article article : found) items.put(item(article));
                    String site = found.isEmpty() ? "" : found.get(0).feed.site();
                    return Reply.json(new JSONObject().put("alternate", new JSONObject().put("href", site)).put("items", items));
                }
                case "PUT tags/*": {
                    // Only the saved tag is accepted here, unlike Feedly, where entries can also
                    // carry the user's own tags.
                    if (!p.get(1).endsWith("/tag/global.saved")) throw new Fail(400, "only the saved tag is supported");
                    JSONObject body = req.json();
                    List<String> ids = new ArrayList<>();
                    if (body.has("entryId")) ids.add(body.getString("entryId"));
                    JSONArray many = body.optJSONArray("entryIds");
                    for (int i = 0; many != null && i < many.length(); i++) ids.add(many.getString(i));
                    if (ids.isEmpty()) throw new Fail(400, "missing entryId");
                    ids.stream().map(this::find).collect(Collectors.toList()).forEach(a -> a.starred = true);
                    return Reply.json(new JSONObject());
                }
                case "DELETE tags/*/*": {
                    if (!p.get(1).endsWith("/tag/global.saved")) throw new Fail(400, "only the saved tag is supported");
                    Arrays.stream(p.get(2).split(",")).map(this::find).collect(Collectors.toList()).forEach(a -> a.starred = false);
                    return Reply.json(new JSONObject());
                }
                case "POST categories/*":
                    return renameCategory(p.get(1), req.json().getString("label"));
                default:
                    throw new Fail(404, "no such call");
            }
        }

        private Reply token(Req req) throws JSONException {
            JSONObject body = req.body.isEmpty() ? new JSONObject() : req.json();
            String grant = req.get("grant_type") != null ? req.get("grant_type") : body.optString("grant_type");
            JSONObject answer = new JSONObject();
            if (grant.equals("refresh_token")) {
                if (!refreshTokens.contains(body.optString("refresh_token"))) throw new Fail(400, "unknown refresh token");
            } else if (grant.equals("authorization_code")) {
                if (!codes.remove(body.optString("code"))) throw new Fail(400, "unknown code");
                String refresh = newToken();
                refreshTokens.add(refresh);
                answer.put("refresh_token", refresh);
            } else {
                throw new Fail(400, "unsupported grant_type");
            }
            String access = newToken();
            tokens.add(access);
            // expires_in says one hour, but this stub never drops an access token, so each token
            // works until stop(); Feedly refuses an access token once it has expired.
            return Reply.json(answer.put("access_token", access).put("expires_in", 3600).put("id", userId).put("token_type", "Bearer"));
        }

        /** Every word of the query must occur in the title, URL or description, ignoring case. */
        private Reply search(Req req) throws JSONException {
            String[] words = req.need("q").toLowerCase(Locale.ROOT).trim().split("\\s+");
            JSONArray results = new JSONArray();
            feeds.values().stream()
                    .filter(f -> Arrays.stream(words).allMatch(w -> (f.title() + " " + f.url() + " "
                            + (f.description() == null ? "" : f.description())).toLowerCase(Locale.ROOT).contains(w)))
                    .sorted(Comparator.comparingInt(Feed::subscribers).reversed())
                    .limit(pageSize(req.get("n")))
                    .forEach(f -> results.put(feedInfo(f)));
            return Reply.json(new JSONObject().put("hint", req.get("q")).put("results", results));
        }

        private JSONObject feedInfo(Feed feed) {
            try {
                JSONObject info = new JSONObject().put("feedId", "feed/" + feed.url()).put("title", feed.title())
                        .put("website", feed.site()).put("subscribers", feed.subscribers());
                return feed.description() == null ? info : info.put("description", feed.description());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject subscription(Sub sub) throws JSONException {
            JSONArray cats = new JSONArray();
            for (String id : sub.cats) cats.put(new JSONObject().put("id", id).put("label", categories.get(id)));
            return new JSONObject().put("id", "feed/" + sub.feed.url()).put("title", sub.title).put("website", sub.feed.site())
                    .put("categories", cats).put("updated", newest(select(a -> a.feed == sub.feed)));
        }

        /** Subscribes, or updates title and (when sent) the categories of an existing subscription. */
        private Reply subscribe(JSONObject body) throws JSONException {
            Feed feed = knownFeed(body.getString("id"));
            Sub sub = subs.computeIfAbsent(feed.url(), url -> new Sub(feed, feed.title(), new ArrayList<>()));
            if (!body.optString("title").isEmpty()) sub.title = body.getString("title");
            JSONArray cats = body.optJSONArray("categories");
            if (cats != null) {
                sub.cats.clear();
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject cat = cats.getJSONObject(i);
                    String id = cat.getString("id");
                    if (lastSegment(id).startsWith("global.")) continue; // global.all etc.: no category
                    String label = cat.optString("label");
                    categories.putIfAbsent(id, label.isEmpty() ? lastSegment(id) : label);
                    if (!sub.cats.contains(id)) sub.cats.add(id);
                }
            }
            return Reply.json(new JSONArray().put(subscription(sub)));
        }

        private Reply markers(JSONObject body) throws JSONException {
            String type = body.getString("type"), action = body.getString("action");
            if (type.equals("entries")) {
                if (!action.equals("markAsRead") && !action.equals("keepUnread")) throw new Fail(400, "unsupported action " + action);
                JSONArray ids = body.getJSONArray("entryIds");
                List<Article> items = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) items.add(find(ids.getString(i)));
                items.forEach(a -> a.read = action.equals("markAsRead"));
            } else if (type.equals("feeds") || type.equals("categories") || type.equals("tags")) {
                if (!action.equals("markAsRead")) throw new Fail(400, "unsupported action " + action);
                JSONArray ids = body.getJSONArray(type.equals("feeds") ? "feedIds" : type.equals("tags") ? "tagIds" : "categoryIds");
                Predicate<Article> filter = a -> false;
                for (int i = 0; i < ids.length(); i++) filter = filter.or(stream(ids.getString(i)));
                if (body.has("lastReadEntryId")) {
                    long limit = find(body.getString("lastReadEntryId")).time;
                    filter = filter.and(a -> a.time <= limit);
                }
                select(filter).forEach(a -> a.read = true);
            } else {
                throw new Fail(400, "unsupported type " + type);
            }
            return Reply.json(new JSONObject());
        }

        /** The new id is the old one with its last segment replaced by the label. */
        private Reply renameCategory(String id, String label) {
            if (!categories.containsKey(id)) throw new Fail(404, "unknown category " + id);
            if (label.isEmpty() || label.contains("/")) throw new Fail(400, "bad label");
            String newId = id.substring(0, id.lastIndexOf('/') + 1) + label;
            Map<String, String> renamed = new LinkedHashMap<>();
            categories.forEach((key, value) -> renamed.putIfAbsent(key.equals(id) ? newId : key, key.equals(id) ? label : value));
            categories.clear();
            categories.putAll(renamed);
            for (Sub sub : subs.values()) {
                int at = sub.cats.indexOf(id);
                if (at < 0) continue;
                if (sub.cats.contains(newId)) sub.cats.remove(at);
                else sub.cats.set(at, newId);
            }
            return Reply.json(new JSONObject());
        }

        private JSONObject item(Article a) throws JSONException {
            JSONArray tags = new JSONArray();
            if (a.starred) tags.put(new JSONObject().put("id", saved()).put("label", "global.saved"));
            JSONArray cats = new JSONArray();
            Sub sub = subs.get(a.feed.url());
            if (sub != null) for (String id : sub.cats) cats.put(new JSONObject().put("id", id).put("label", categories.get(id)));
            return new JSONObject().put("id", idOf(a)).put("originId", a.url()).put("title", a.title)
                    .put("content", new JSONObject().put("direction", "ltr").put("content", a.content)).put("author", a.author)
                    .put("origin", new JSONObject().put("streamId", "feed/" + a.feed.url()).put("title", feedTitle(a.feed))
                            .put("htmlUrl", a.feed.site()))
                    .put("crawled", a.time).put("published", a.time)
                    .put("alternate", new JSONArray().put(new JSONObject().put("href", a.url()).put("type", "text/html")))
                    .put("unread", !a.read).put("tags", tags).put("categories", cats);
        }
    }
}
