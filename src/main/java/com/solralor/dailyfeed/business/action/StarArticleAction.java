/*
 * Wraps one article id, set by the constructor through setArticleId. Nothing is validated, so null
 * is kept.
 */
package com.solralor.dailyfeed.business.action;

public class StarArticleAction {
    private String articleId;

    public StarArticleAction(String articleId) {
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
