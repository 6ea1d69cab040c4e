/*
 * Holds a parent category id and a refresh flag, and gives the action type to the inherited
 * setActionType.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.common.ApiCallActionBase;

public class GetCategoryAction extends ApiCallActionBase {
    /**
     * Both constructors end in the three-argument one, so every instance has these initial null
     * and false values overwritten.
     */
    private String parentCategoryId = null;
    private boolean refresh = false;

    public GetCategoryAction(String parentCategoryId, boolean refresh, ApiCallActionType actionType) {
        setParentCategoryId(parentCategoryId);
        setActionType(actionType);
        setRefresh(refresh);
    }

    /**
     * This is the shorter form: it delegates with refresh fixed at false.
     */
    public GetCategoryAction(String parentCategoryId, ApiCallActionType actionType) {
        this(parentCategoryId, false, actionType);
    }

    /* Getters/Setters */

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
