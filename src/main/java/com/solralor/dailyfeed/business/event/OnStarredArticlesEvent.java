/*
 * Has the same shape as OnCategoryItemArticlesEvent but is keyed by a starred category id. It
 * holds the id, a CategoryItem and a list of Article objects, all stored through the setters.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.CategoryItem;

import java.util.List;

public class OnStarredArticlesEvent {
    private String starredCategoryId;
    private List<Article> articles;
    private CategoryItem categoryItem;

    /**
     * The list reference is kept, not copied, so later changes by the caller show in the event.
     * The id is stored separately from the CategoryItem, with no check that they match.
     */
    public OnStarredArticlesEvent(String starredCategoryId, CategoryItem categoryItem, List<Article> articles) {
        setStarredCategoryId(starredCategoryId);
        setCategoryItem(categoryItem);
        setArticles(articles);
    }

    /* Getters/Setters */

    public String getStarredCategoryId() {
        return starredCategoryId;
    }

    public void setStarredCategoryId(String starredCategoryId) {
        this.starredCategoryId = starredCategoryId;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }
}
