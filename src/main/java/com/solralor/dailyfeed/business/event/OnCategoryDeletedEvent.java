/*
 * Carries one category id, stored unchecked through setCategoryId. The object stays mutable after
 * creation.
 */
package com.solralor.dailyfeed.business.event;

public class OnCategoryDeletedEvent {
    private String categoryId;

    public OnCategoryDeletedEvent(String categoryId) {
        setCategoryId(categoryId);
    }

    /* Getters/Setters */

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
