/*
 * Holds a category item id and the showRead and sortOldestFirst flags, the same options as
 * GetCategoryItemArticlesAction. It has no refresh flag and no action type, and it does not extend
 * ApiCallActionBase.
 */
package com.solralor.dailyfeed.business.action;

public class GetCategoryItemContinuationAction {
    private String categoryItemId;
    private boolean showRead;
    private boolean sortOldestFirst;

    /**
     * All three arguments are stored through the setters without checks, and each field remains
     * writable afterwards.
     */
    public GetCategoryItemContinuationAction(String categoryItemId,
                                             boolean showRead,
                                             boolean sortOldestFirst) {
        setCategoryItemId(categoryItemId);
        setShowRead(showRead);
        setSortOldestFirst(sortOldestFirst);
    }

    /* Getters/setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public boolean isShowRead() {
        return showRead;
    }

    public void setShowRead(boolean showRead) {
        this.showRead = showRead;
    }

    public boolean isSortOldestFirst() {
        return sortOldestFirst;
    }

    public void setSortOldestFirst(boolean sortOldestFirst) {
        this.sortOldestFirst = sortOldestFirst;
    }
}
