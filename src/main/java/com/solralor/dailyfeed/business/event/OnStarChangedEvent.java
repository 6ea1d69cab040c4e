/*
 * Carries an article id and the starred flag the service now holds for it.
 */
package com.solralor.dailyfeed.business.event;

/**
 * Sent once the service starred or unstarred an article.
 */
public class OnStarChangedEvent {
    private String articleId;
    /**
     * True when the article is now starred, false when it was unstarred.
     */
    private boolean starred;

    public OnStarChangedEvent(String articleId, boolean starred) {
        setArticleId(articleId);
        setStarred(starred);
    }

    /* Getters/Setters */

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
