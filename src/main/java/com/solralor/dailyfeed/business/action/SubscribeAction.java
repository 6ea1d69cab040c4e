package com.solralor.dailyfeed.business.action;

/**
 * Subscribes to a feed url. A null category id subscribes in the root.
 */
public class SubscribeAction {
    private String url;
    private String categoryId;

    public SubscribeAction(String url, String categoryId) {
        setUrl(url);
        setCategoryId(categoryId);
    }

    /* Getters/Setters */

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
