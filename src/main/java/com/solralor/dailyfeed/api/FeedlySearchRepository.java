/*
 * Queries the Feedly cloud API for feed search results and for metadata about a batch of feeds,
 * and turns the JSON replies into entity lists. searchFeed URL-encodes the keyword, sends a GET
 * capped at a configured result count and parses the "results" array. getFeedsPresentationInfo
 * builds a JSON array of "feed/"-prefixed URLs, posts it and parses the top-level array that comes
 * back. Both pass the repository itself and a relative path to RequestHelper.
 */
package com.solralor.dailyfeed.api;

import com.solralor.dailyfeed.api.base.SearchApiRepositoryBase;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.api.entity.FeedMetadata;
import com.solralor.dailyfeed.api.entity.FeedSearchResult;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlySearchRepository extends SearchApiRepositoryBase {
    private static final String TAG = "FeedlySearchRepository";

    private static final String DOMAIN = "cloud.feedly.com";
    private static final String API_URL = "https://cloud.feedly.com/v3/";

    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String GZIP = "gzip";

    @Override
    public List<FeedSearchResult> searchFeed(String searchKeyword)
            throws IOException, JSONException, HttpCallFailedException {
        // Encoding keeps reserved characters from breaking the query string; for example "a&b c"
        // becomes "a%26b+c".
        searchKeyword = URLEncoder.encode(searchKeyword, "utf-8");

        // The n parameter caps the result count at DailyFeed.FEED_SEARCH_RESULTS_PER_CALL.
        Response response = RequestHelper.get(this, "search/feeds?n=" + DailyFeed.FEED_SEARCH_RESULTS_PER_CALL + "&q=" + searchKeyword, false);
        // The whole body is read into one string before parsing.
        JSONObject result = new JSONObject(response.body().string());
        // A reply without a "results" array throws JSONException.
        JSONArray jsonArray = result.getJSONArray("results");

        List<FeedSearchResult> ret = FeedSearchResult.fromJsonArray(jsonArray);
        LogHelper.getInstance().debug(TAG, "searchFeed got " + ret.size() + " items");
        return ret;
    }

    @Override
    public List<FeedMetadata> getFeedsPresentationInfo(List<Feed> feeds)
            throws IOException, JSONException, HttpCallFailedException {
        JSONArray body = new JSONArray();
        for(int i=0; i < feeds.size(); ++i) {
            body.put("feed/" + feeds.get(i).getUrl());
        }

        Response response = RequestHelper.postJson(this, "feeds/.mget", body.toString(), true);
        // The reply must be a top-level JSON array, or parsing throws JSONException.
        JSONArray jsonArray = new JSONArray(response.body().string());
        return FeedMetadata.fromJsonArray(jsonArray);
    }

    @Override
    public ApiEnum getApiEnum() {
        return ApiEnum.Feedly;
    }

    @Override
    public String getApiUrl() {
        return API_URL;
    }
}
