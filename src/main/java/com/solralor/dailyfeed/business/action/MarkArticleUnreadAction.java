/*
 * Wraps a single article id, which the constructor stores through setArticleId with no check, so
 * null is kept.
 */
package com.solralor.dailyfeed.business.action;

public class MarkArticleUnreadAction {
    private String articleId;

    public MarkArticleUnreadAction(String articleId) {
        setArticleId(articleId);
    }

    /* Getters/Setters */

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }
}
