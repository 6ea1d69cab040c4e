/*
 * Holds the arguments for a request about one article. The constructor passes its four arguments
 * through the setters, and it hands the action type to the inherited setActionType.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.common.ApiCallActionBase;

public class GetArticleAction extends ApiCallActionBase {
    private String categoryItemId;
    private String articleId;
    private int highlightColor;

    /**
     * Nothing is validated here, so null ids and any int highlight value are stored exactly as
     * given. Each setter writes its own field, so the order of the calls does not matter.
     */
    public GetArticleAction(String categoryItemId, String articleId, int highlightColor, ApiCallActionType actionType) {
        setCategoryItemId(categoryItemId);
        setArticleId(articleId);
        setActionType(actionType);
        setHighlightColor(highlightColor);
    }

    /* Getters/Setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }
}
