/*
 * Wraps one search query string. The constructor stores it as given, so null or empty queries pass
 * through unchanged.
 */
package com.solralor.dailyfeed.business.action;

public class SearchFeedAction {
    public String searchQuery;

    public SearchFeedAction(String searchQuery) {
        setSearchQuery(searchQuery);
    }

    /* Getters/Setters */

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }
}
