/*
 * Keeps an in-memory cache of the category tree, the feeds, the articles and pending read and
 * unread article ids, through one shared instance. loadCategoryItemTree resets the category and
 * feed indexes, then walks the tree depth-first: it indexes every item by id and each feed by its
 * lowercased URL. putCategoryItemArticles stores an article list for one category item, sets that
 * item's continuation and adds the list's articles to the flat article index. Read ids build up
 * through addReadArticleIds and are taken out in one batch by clearReadArticleIds, and the read-id
 * methods share one lock.
 */
package com.solralor.dailyfeed.business.repository;

import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.CategoryItem.Type;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheRepository {

    /**
     * Holds the article list for one category item together with its sort-order flag.
     */
    public static class CategoryItemArticles {
        private List<Article> articles;
        private boolean sortByOldest;

        /**
         * The list stays null here until the first getArticles call creates it.
         */
        public CategoryItemArticles(boolean sortByOldest) {
            this.setSortByOldest(sortByOldest);
        }

        public CategoryItemArticles(List<Article> articles, boolean sortByOldest) {
            this.setArticles(articles);
            this.setSortByOldest(sortByOldest);
        }

        public boolean isSortByOldest() {
            return sortByOldest;
        }
        public void setSortByOldest(boolean sortByOldest) {
            this.sortByOldest = sortByOldest;
        }

        public List<Article> getArticles() {
            // Creating the list on first access means callers never see null, and items added to
            // the returned list stay in this holder.
            if (articles == null) {
                articles = new ArrayList<>();
            }
            return articles;
        }
        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }
    }

    /* Static references */
    private static CacheRepository instance;

    /* Instance fields */
    private Map<String, CategoryItem> categoriesById = new HashMap<>();
    /**
     * Flat index filled by putArticles; a later article with the same id replaces the earlier one.
     */
    private Map<String, Article> articlesById = new HashMap<>();
    /**
     * One article list per category item id, replaced as a whole by putCategoryItemArticles.
     */
    private Map<String, CategoryItemArticles> articlesByCategoryItemId = new HashMap<>();
    /**
     * Keys are lowercased URLs; when two feeds share a URL, only the first one loaded is kept.
     */
    private Map<String, Feed> feedsByUrl = new HashMap<>();
    /**
     * Read ids waiting to be taken out by clearReadArticleIds; duplicates are kept.
     */
    private List<String> readArticleIds = new ArrayList<>();
    private List<String> unreadArticleIds = new ArrayList<>();
    private List<FeedMetadata> feedMetadata = new ArrayList<>();

    /* Constructors */
    private CacheRepository() {
    }

    public static CacheRepository getInstance() {
        // Creates the single instance on the first call; every later call returns that same
        // object.
        if (instance == null) {
            instance = new CacheRepository();
        }
        return instance;
    }

    /* Methods */
    public void clear() {
        // Empties every map and list in place, so references handed out earlier, such as the
        // getFeedMetadata list, see the empty state.
        this.categoriesById.clear();
        this.feedsByUrl.clear();
        this.articlesById.clear();
        this.articlesByCategoryItemId.clear();
        this.feedMetadata.clear();
        this.readArticleIds.clear();
        this.unreadArticleIds.clear();
    }

    public void loadFeedMetadata(List<FeedMetadata> data) {
        // A null argument keeps the current list; otherwise the caller's list itself is stored, so
        // the caller's later changes show up here.
        this.feedMetadata = (data == null) ? this.feedMetadata : data;
    }
    public List<FeedMetadata> getFeedMetadata() {
        return this.feedMetadata;
    }

    public void loadCategoryItemTree(CategoryItem categoryItem) {
        // Clearing first drops items from a previous tree; a null root leaves both indexes empty,
        // and articles stay cached.
        this.categoriesById.clear();
        this.feedsByUrl.clear();
        if (categoryItem != null) {
            this.loadCategoryItem(categoryItem);
        }
    }

    public void loadCategoryItem(CategoryItem categoryItem) {
        /* Add category */
        this.categoriesById.put(categoryItem.getId(), categoryItem);

        if (categoryItem.getType() == Type.Category) {
            Category cat = (Category) categoryItem;
            if (cat.getItems() != null) {
                for (CategoryItem subCategoryItem : cat.getItems()) {
                    this.loadCategoryItem(subCategoryItem);
                }
            }
        }
        else if (categoryItem.getType() == Type.Feed) {
            Feed feed = (Feed) categoryItem;
            if (feed.getUrl() != null && !this.feedsByUrl.containsKey(feed.getUrl().toLowerCase())) {
                this.feedsByUrl.put(feed.getUrl().toLowerCase(), feed);
            }
        }
    }

    /**
     * Removes the item and all its descendants from categoriesById only; feedsByUrl and the
     * article maps keep their entries.
     */
    public void removeCategoryItem(CategoryItem item) {
        this.categoriesById.remove(item.getId());
        if (item.getType() == Type.Category) {
            Category cat = (Category) item;
            if (cat.getItems() != null) {
                for (CategoryItem subCategoryItem : cat.getItems()) {
                    this.removeCategoryItem(subCategoryItem);
                }
            }
        }
    }

    public CategoryItem getCategoryItemById(String id) {
        return this.categoriesById.get(id);
    }

    public Article getArticleById(String id) {
        return this.articlesById.get(id);
    }

    public void putArticles(List<Article> articles) {
        if (articles != null) {
            for (Article article : articles) {
                // Each article's id is the key, so inserting the same article twice leaves one
                // entry.
                this.articlesById.put(article.getId(), article);
            }
        }
    }

    public CategoryItemArticles getCategoryItemArticles(String categoryItemId) {
        return this.articlesByCategoryItemId.get(categoryItemId);
    }

    public void clearCategoryItemArticles(String categoryItemId) {
        this.articlesByCategoryItemId.remove(categoryItemId);
    }

    /**
     * categoryItemArticles must not be null, since getArticles is called on it; a missing list
     * becomes an empty one and adds nothing to articlesById.
     */
    public void putCategoryItemArticles(String categoryItemId, CategoryItemArticles categoryItemArticles, String continuation) {
        this.articlesByCategoryItemId.remove(categoryItemId);
        this.articlesByCategoryItemId.put(categoryItemId, categoryItemArticles);
        // The continuation is set only on an item already loaded from the tree; for an unknown id
        // it is dropped.
        if (this.categoriesById.containsKey(categoryItemId)) {
            this.categoriesById.get(categoryItemId).setContinuation(continuation);
        }
        this.putArticles(categoryItemArticles.getArticles());
    }

    /**
     * Synchronized like the other read-id methods, so additions cannot interleave with a batch
     * being taken out.
     */
    public synchronized void addReadArticleIds(String[] articleIds) {
        if (articleIds != null) {
            for (String id : articleIds) {
                this.readArticleIds.add(id);
            }
        }
    }

    public int getReadArticlesCount() {
        return this.readArticleIds.size();
    }

    public synchronized String[] clearReadArticleIds() {
        // Copies the list and swaps in a new empty one under the lock, so any id added after this
        // call lands in the fresh list and none is lost.
        String[] result = this.readArticleIds.toArray(new String[this.readArticleIds.size()]);
        this.readArticleIds = new ArrayList<>();
        return result;
    }

    public synchronized String[] getAllReadArticleIds() {
        return this.readArticleIds.toArray(new String[this.readArticleIds.size()]);
    }

    /**
     * Matches ignoring case and removes only the first match: with ["abc", "ABC"], passing "Abc"
     * removes "abc" and returns true.
     */
    public synchronized boolean removeReadArticleIdIfExists(String articleId) {
        String target = null;
        for (String id : this.readArticleIds) {
            if (id.equalsIgnoreCase(articleId)) {
                target = id;
                break;
            }
        }
        if (target != null) {
            // Removing the exact element found deletes the first match, not a later equal entry.
            this.readArticleIds.remove(target);
            return true;
        }
        return false;
    }

    public void addUnreadArticleIds(String... articleIds) {
        if (articleIds != null) {
            for (String id : articleIds) {
                this.unreadArticleIds.add(id);
            }
        }
    }

    /**
     * Empties the list in place and returns nothing, unlike clearUnReadArticleIds.
     */
    public void clearUnreadArticleIds() {
        this.unreadArticleIds.clear();
    }

    public String[] clearUnReadArticleIds() {
        // Returns the pending unread ids and swaps in a new empty list.
        String[] result = this.unreadArticleIds.toArray(new String[this.unreadArticleIds.size()]);
        this.unreadArticleIds = new ArrayList<>();
        return result;
    }

    public List<Category> getAllCategories() {
        List<Category> categories = new ArrayList<>();
        // The order follows HashMap iteration, not the tree's order.
        for (CategoryItem categoryItem : this.categoriesById.values()) {
            if (categoryItem.getType() == Type.Category) {
                categories.add((Category) categoryItem);
            }
        }
        return categories;
    }

    public Feed getFeedByUrl(String url) {
        // Lowercased to match the keys stored by loadCategoryItem; url must not be null.
        return this.feedsByUrl.get(url.toLowerCase());
    }

    /**
     * Returns at most one feed per lowercased URL, since only indexed feeds are checked.
     */
    public List<Feed> getFeedsWithoutMetadata() {
        List<Feed> feeds = new ArrayList<>();
        for (Feed feed : this.feedsByUrl.values()) {
            if (feed.getMetadata() == null) {
                feeds.add(feed);
            }
        }
        return feeds;
    }
}
