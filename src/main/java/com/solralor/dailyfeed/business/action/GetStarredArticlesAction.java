/*
 * Holds showRead, sortOldestFirst and refresh flags plus an action type given to the inherited
 * setActionType. It has the same shape as GetCategoryItemArticlesAction but no item id.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.common.ApiCallActionBase;

public class GetStarredArticlesAction extends ApiCallActionBase {
    private boolean showRead;
    private boolean sortOldestFirst;
    private boolean refresh;

    /**
     * This form delegates with refresh fixed at false, which leaves the four-argument constructor
     * as the only one that writes fields.
     */
    public GetStarredArticlesAction(boolean showRead, boolean sortOldestFirst, ApiCallActionType actionType) {
        this(showRead, sortOldestFirst, false, actionType);
    }

    /**
     * All three flags share the boolean type, so only their position at a call site tells them
     * apart; a swapped pair compiles without error.
     */
    public GetStarredArticlesAction(boolean showRead, boolean sortOldestFirst, boolean refresh, ApiCallActionType actionType) {
        setShowRead(showRead);
        setSortOldestFirst(sortOldestFirst);
        setRefresh(refresh);
        setActionType(actionType);
    }

    /* Getters/Setters */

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

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
