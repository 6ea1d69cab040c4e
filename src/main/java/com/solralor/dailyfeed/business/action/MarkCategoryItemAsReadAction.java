/*
 * Holds the item to mark read and, optionally, the article and timestamp that bound how far back
 * the marking goes.
 */
package com.solralor.dailyfeed.business.action;

/**
 * Marks a whole category item as read, or with an article id only the articles up to that article's
 * timestamp.
 */
public class MarkCategoryItemAsReadAction {
    private String categoryItemId;
    private String articleId;
    private long timestamp;

    /**
     * Leaves articleId null and timestamp 0; FeedManager takes a null articleId as marking every
     * article of the item.
     */
    public MarkCategoryItemAsReadAction(String categoryItemId) {
        setCategoryItemId(categoryItemId);
    }

    /**
     * FeedManager sends both values to the service and uses the timestamp to mark cached articles
     * read up to and including it.
     */
    public MarkCategoryItemAsReadAction(String categoryItemId, String articleId, long timestamp) {
        setCategoryItemId(categoryItemId);
        setArticleId(articleId);
        setTimestamp(timestamp);
    }

    /* Getters/Setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
