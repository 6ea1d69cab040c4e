package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.Category;

import java.util.List;

/**
 * The root and every real category, for choosing a feed's category.
 */
public class OnCategoriesListEvent {
    private List<Category> categories;

    public OnCategoriesListEvent(List<Category> categories) {
        setCategories(categories);
    }

    /* Getters/Setters */

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
