/*
 * Bundles a category item id, its CategoryItem and a list of Article objects, all stored through
 * the setters. The list reference is kept as passed, so the event and the code that built it share
 * the same list.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.CategoryItem;

import java.util.List;

public class OnCategoryItemArticlesEvent {
    private String categoryItemId;
    private List<Article> articles;
    private CategoryItem categoryItem;

    /**
     * The argument order (id, item, articles) differs from the field order. The id is stored
     * separately from the item, with no check that the two match.
     */
    public OnCategoryItemArticlesEvent(String categoryItemId, CategoryItem categoryItem, List<Article> articles) {
        setCategoryItemId(categoryItemId);
        setCategoryItem(categoryItem);
        setArticles(articles);
    }

    /* Getters/Setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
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
