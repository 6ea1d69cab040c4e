package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.Article;

/**
 * Answers a GetArticleAction. The article is null when it could not be loaded.
 */
public class OnArticleEvent {
    private String articleId;
    private Article article;

    public OnArticleEvent(String articleId, Article article) {
        setArticleId(articleId);
        setArticle(article);
    }

    /* Getters/Setters */

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }
}
