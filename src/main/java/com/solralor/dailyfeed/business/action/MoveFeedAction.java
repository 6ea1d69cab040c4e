/*
 * Holds a feed move request in one of two forms, chosen by the constructor: an existing target or
 * a category to create.
 */
package com.solralor.dailyfeed.business.action;

/**
 * Moves a feed to an existing category, or to a new category with the given name when createCategory
 * is set.
 */
public class MoveFeedAction {
    private String feedId;
    private String categoryId;
    private String newCategoryName;
    /**
     * Decides which of the two forms FeedManager reads: newCategoryName when true, categoryId when
     * false.
     */
    private boolean createCategory;

    /**
     * createCategory stays false and newCategoryName null, so FeedManager looks categoryId up in
     * the cache as the target.
     */
    public MoveFeedAction(String feedId, String categoryId) {
        setFeedId(feedId);
        setCategoryId(categoryId);
    }

    /**
     * categoryId stays null here; FeedManager asks the service to create the category only when
     * createCategory is true.
     */
    public MoveFeedAction(String feedId, String newCategoryName, boolean createCategory) {
        setFeedId(feedId);
        setNewCategoryName(newCategoryName);
        setCreateCategory(createCategory);
    }

    /* Getters/Setters */

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getNewCategoryName() {
        return newCategoryName;
    }

    public void setNewCategoryName(String newCategoryName) {
        this.newCategoryName = newCategoryName;
    }

    public boolean isCreateCategory() {
        return createCategory;
    }

    public void setCreateCategory(boolean createCategory) {
        this.createCategory = createCategory;
    }
}
