/*
 * Wraps one article id, which the constructor stores unchecked through setArticleId, so a null id
 * is kept.
 */
package com.solralor.dailyfeed.business.action;

public class UnstarArticleAction {
    private String articleId;

    public UnstarArticleAction(String articleId) {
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
