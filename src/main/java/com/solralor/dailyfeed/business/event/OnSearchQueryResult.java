/*
 * Pairs a search query with a list of FeedSearchResult items, both stored as given through the
 * setters. The list is shared with the caller and may be null or empty.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.entity.FeedSearchResult;

import java.util.List;

public class OnSearchQueryResult {
    public String searchQuery;
    public List<FeedSearchResult> results;

    public OnSearchQueryResult(String searchQuery, List<FeedSearchResult> results) {
        setSearchQuery(searchQuery);
        setResults(results);
    }

    /* Getters/Setters */

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public List<FeedSearchResult> getResults() {
        return results;
    }

    public void setResults(List<FeedSearchResult> results) {
        this.results = results;
    }
}
