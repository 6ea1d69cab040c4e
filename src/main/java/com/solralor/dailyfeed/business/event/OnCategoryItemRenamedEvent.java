/*
 * Pairs a category item id with a CategoryItem object; the constructor stores both as given
 * through the setters.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.CategoryItem;

public class OnCategoryItemRenamedEvent {
    private String categoryItemId;
    private CategoryItem categoryItem;

    /**
     * The id and the item are set independently, so a null item can arrive alongside a valid id.
     * Readers cannot infer one from the other.
     */
    public OnCategoryItemRenamedEvent(String categoryItemId, CategoryItem categoryItem) {
        setCategoryItemId(categoryItemId);
        setCategoryItem(categoryItem);
    }

    /* Getters/setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }
}
