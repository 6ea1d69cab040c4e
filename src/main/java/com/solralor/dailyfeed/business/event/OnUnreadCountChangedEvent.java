/*
 * Pairs a category item id with an unread count, both stored through the setters.
 */
package com.solralor.dailyfeed.business.event;

public class OnUnreadCountChangedEvent {
    private String categoryItemId;
    private int unreadCount;

    /**
     * The count is a plain int with no range check, so zero or a negative value is stored exactly
     * as given.
     */
    public OnUnreadCountChangedEvent(String categoryItemId, int unreadCount) {
        setCategoryItemId(categoryItemId);
        setUnreadCount(unreadCount);
    }

    /* Getters/setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
