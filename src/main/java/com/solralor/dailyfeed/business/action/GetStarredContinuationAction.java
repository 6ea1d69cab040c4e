/*
 * Carries only the showRead and sortOldestFirst flags. Unlike GetStarredArticlesAction, it has no
 * refresh flag and no action type.
 */
package com.solralor.dailyfeed.business.action;

public class GetStarredContinuationAction {
    private boolean showRead;
    private boolean sortOldestFirst;

    /**
     * Both flags are stored through the setters and stay writable afterwards.
     */
    public GetStarredContinuationAction(boolean showRead, boolean sortOldestFirst) {
        setShowRead(showRead);
        setSortOldestFirst(sortOldestFirst);
    }

    /* Getters/setters */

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
