/*
 * Builds entities in memory, saves them through DataRepository and loads them back. The describe
 * helpers flatten each object into a list of getter values, recursing through a category's
 * children. One assertEquals then compares a whole tree and shows the field that differs. The
 * tests also pin down what is not kept: paging state, loaded articles and feed metadata are
 * dropped, and an empty metadata list loads as null.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;
import com.solralor.dailyfeed.business.repository.DataRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What DataRepository saves when the app is left and reads back when it starts again.
 */
public class EntityJsonTest extends AppTestBase {

    /**
     * Id of the root category, and the parent id of top-level items.
     */
    private static final String ROOT = "user/-/state/com.google/reading-list";

    private final DataRepository data = DataRepository.getInstance();

    @Test
    public void savedCategoryTreeComesBackAsTheListShowsIt() throws Exception {
        // The root gets an explicit colour. News uses the constructor without one, and its colour
        // must still survive the round trip.
        Category root = new Category(ROOT, "Daily Feed", 40, 0xFF1565C0);
        Category news = new Category("user/-/label/News", "News", 4);
        news.addParentId(ROOT);
        news.setNewestItemTimeStamp(1714980600000000L);
        Feed world = new Feed("feed/http://news.example/feed", "World Report", "http://news.example/feed", 2);
        world.addParentId(news.getId());
        world.setIconUrl("http://news.example/favicon.ico");
        // The continuation and a loaded article are set only to show that they are not saved.
        world.setContinuation("18f4c-1");
        world.getArticles().add(article("1", "Harbour bridge reopens", "Ana Ruiz", true));
        news.addItem(world);
        Feed notes = new Feed("feed/http://notes.example/feed", "Morning Notes", "http://notes.example/feed", 2);
        notes.addParentId(ROOT);
        notes.setIconUrl("http://notes.example/favicon.ico");
        // The metadata object itself is not saved, but its icon URL is: it replaces the favicon as
        // the feed's icon after loading.
        notes.setMetadata(new FeedMetadata("feed/http://notes.example/feed", "Small habits", "http://cdn.example/notes.png", null, null, null));
        root.addItem(news);
        root.addItem(notes);

        data.saveCategory(root);
        Category restored = data.loadCategory();

        assertEquals(describe(root), describe(restored));
        // Items keep their order, News and then Morning Notes.
        Feed restoredWorld = (Feed) ((Category) restored.getItems().get(0)).getItems().get(0);
        assertNull(restoredWorld.getContinuation());
        assertNull(restoredWorld.getArticles());
        Feed restoredNotes = (Feed) restored.getItems().get(1);
        assertNull(restoredNotes.getMetadata());
        assertEquals("http://cdn.example/notes.png", restoredNotes.getIconUrl());
    }

    @Test
    public void savedArticlesKeepTheirStateAndContent() throws Exception {
        Article starred = article("1", "Harbour bridge reopens", "Ana Ruiz", true);
        starred.setFormatted(true);
        // Article 2 has no title and an empty author. After loading, its author reads as null.
        Article plain = article("2", null, "", false);

        data.saveLastArticles(Arrays.asList(starred, plain));
        List<Article> restored = data.loadLastArticles();

        assertEquals(Arrays.asList(describe(starred), describe(plain)),
                Arrays.asList(describe(restored.get(0)), describe(restored.get(1))));
        assertNull(restored.get(1).getAuthor());
    }

    @Test
    public void savedFeedMetadataComesBackAndAnEmptyListIsNotKept() throws Exception {
        FeedMetadata full = new FeedMetadata("feed/http://news.example/feed", "Headlines", "http://news.example/icon.png",
                "http://news.example/visual.png", "http://news.example/cover.png", "#1565C0");
        // visualOnly has only a visual URL. On loading, that URL is also returned as the icon URL,
        // and getFeedId gives the id without its feed/ prefix.
        FeedMetadata visualOnly = new FeedMetadata("feed/http://city.example/rss", null, null, "http://city.example/visual.png", null, null);

        data.saveFeedMetadata(Arrays.asList(full, visualOnly));
        List<FeedMetadata> restored = data.loadFeedMetadata();

        assertEquals(Arrays.asList("http://news.example/feed", "Headlines", "http://news.example/icon.png",
                "http://news.example/visual.png", "http://news.example/cover.png", "#1565C0"), describe(restored.get(0)));
        assertEquals(Arrays.asList("http://city.example/rss", null, "http://city.example/visual.png",
                "http://city.example/visual.png", null, null), describe(restored.get(1)));

        // An empty list is not stored, so loading returns null rather than an empty list.
        data.saveFeedMetadata(new ArrayList<FeedMetadata>());
        assertNull(data.loadFeedMetadata());
    }

    /**
     * The one flag fills the read and starred states and the enclosure together, giving either a
     * full article or a sparse one.
     */
    private static Article article(String n, String title, String author, boolean readAndStarred) {
        return new Article("tag:google.com,2005:reader/item/" + n, title, "<p>The harbour bridge <b>reopened</b>.</p>",
                readAndStarred, readAndStarred ? "http://news.example/media/talk.mp3" : null, author,
                1714980600L, 1714980600000000L, "http://news.example/articles/" + n, "http://news.example/",
                readAndStarred, readAndStarred, "feed/http://news.example/feed", "World Report");
    }

    private static List<Object> describe(Article a) {
        // Includes isFormatted, which the constructor does not take, so the setFormatted(true)
        // call is covered too.
        return Arrays.<Object>asList(a.getId(), a.getTitle(), a.getContent(), a.isRtl(), a.getEnclosure(), a.getAuthor(),
                a.getDate(), a.getTimestamp(), a.getUri(), a.getBaseUrl(), a.isRead(), a.isStarred(), a.isFormatted(),
                a.getParentId(), a.getParentName());
    }

    private static List<Object> describe(FeedMetadata m) {
        return Arrays.<Object>asList(m.getFeedId(), m.getDescription(), m.getIconUrl(), m.getVisualUrl(), m.getCoverUrl(), m.getCoverColor());
    }

    private static List<Object> describe(CategoryItem item) {
        // Starts with the fields every item has. It then adds a feed's URL and icon, or a
        // category's colour and its described children. A feed's continuation and articles are
        // left out and checked separately.
        List<Object> fields = new ArrayList<>(Arrays.<Object>asList(item.getType(), item.getId(), item.getName(),
                item.getParentIds(), item.getUnreadCount(), item.getNewestItemTimeStamp(), item.getLastUpdate()));
        if (item instanceof Feed) {
            fields.addAll(Arrays.asList(((Feed) item).getUrl(), ((Feed) item).getIconUrl()));
        } else {
            fields.add(((Category) item).getColor());
            for (CategoryItem child : ((Category) item).getItems()) {
                fields.add(describe(child));
            }
        }
        return fields;
    }
}
