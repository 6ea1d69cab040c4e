/*
 * Holds a category item id and three flags (showRead, sortOldestFirst, refresh), and passes the
 * action type to the inherited setActionType. Both constructors end in the five-argument one, so
 * fields are set in one place. Every value stays writable through its setter after construction.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.common.ApiCallActionBase;

public class GetCategoryItemArticlesAction extends ApiCallActionBase {
    private String categoryItemId;
    private boolean showRead;
    private boolean sortOldestFirst;
    private boolean refresh;

    /**
     * This four-argument form delegates with refresh fixed at false. The two flags are positional
     * booleans, so swapping showRead and sortOldestFirst at a call site still compiles and
     * silently changes behaviour.
     */
    public GetCategoryItemArticlesAction(String categoryItemId,
                                         boolean showRead,
                                         boolean sortOldestFirst,
                                         ApiCallActionType actionType)
    {
        this(categoryItemId, showRead, sortOldestFirst, false, actionType);
    }

    /**
     * The setter calls touch separate fields, so their order has no effect. No argument is
     * checked, and a null categoryItemId is kept.
     */
    public GetCategoryItemArticlesAction(String categoryItemId,
                                         boolean showRead,
                                         boolean sortOldestFirst,
                                         boolean refresh,
                                         ApiCallActionType actionType) {
        setCategoryItemId(categoryItemId);
        setShowRead(showRead);
        setSortOldestFirst(sortOldestFirst);
        setRefresh(refresh);
        setActionType(actionType);
    }

    /* Getters/Setters */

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

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
