/*
 * Declares the feed-search side of the API: subclasses find feeds matching a query and fetch
 * presentation metadata for a list of feeds, and either call can fail with I/O, JSON or HTTP call
 * errors.
 */
package com.solralor.dailyfeed.api.base;

import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;
import com.solralor.dailyfeed.api.entity.FeedSearchResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public abstract class SearchApiRepositoryBase extends ApiRepositoryBase {
    public abstract List<FeedSearchResult> searchFeed(String query) throws IOException, JSONException, HttpCallFailedException;
    public abstract List<FeedMetadata> getFeedsPresentationInfo(List<Feed> feedlist) throws IOException, JSONException, HttpCallFailedException;
}
