/*
 * Carries one category and a separate list of the items to display, as built by
 * FeedManager.sendCategory.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;

import java.util.List;

/**
 * One category and the items to show in it, already filtered by the read setting.
 */
public class OnCategoryEvent {
    /**
     * The id the event was sent for; FeedManager posts it only when the cache found a category
     * under that id.
     */
    private String categoryId;
    private Category category;
    /**
     * A fresh list built per event; category.getItems() still holds every child, including those
     * left out here.
     */
    private List<CategoryItem> items;

    public OnCategoryEvent(String categoryId, Category category, List<CategoryItem> items) {
        setCategoryId(categoryId);
        setCategory(category);
        setItems(items);
    }

    /* Getters/Setters */

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<CategoryItem> getItems() {
        return items;
    }

    public void setItems(List<CategoryItem> items) {
        this.items = items;
    }
}
