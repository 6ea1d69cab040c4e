/*
 * Adapts the shared Google Reader-style base to InoReader. It supplies its own login and API URLs
 * and appends app id and app key headers after the base auth headers. Category changes are sent as
 * subscription/edit form posts. moveFeedToCategory lets the base move the feed first and then
 * removes only the first previous parent. moveFeedToRoot sends a single edit carrying one removal
 * per old parent.
 */
package com.solralor.dailyfeed.api;

import com.solralor.dailyfeed.api.base.GoogleReaderRepositoryBase;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InoReaderRepository extends GoogleReaderRepositoryBase {
    private static final String LOGIN_URL = "https://www.inoreader.com/accounts/ClientLogin";
    private static final String API_URL = "https://www.inoreader.com/reader/api/0/";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";

    @Override
    public ApiEnum getApiEnum() {
        return ApiEnum.InoReader;
    }

    @Override
    public void addAuthHeaders(Request.Builder builder) {
        // The base headers go on first; the two app headers are then appended to the same builder.
        super.addAuthHeaders(builder);
        builder.addHeader("AppId", APP_ID);
        builder.addHeader("AppKey", APP_KEY);
    }

    @Override
    public void moveFeedToCategory(CategoryItem feed, List<CategoryItem> from, List<CategoryItem> to) throws IOException, HttpCallFailedException, JSONException {
        // The base class performs the move, and the edit below only clears the old category
        // afterward; if the base call throws, no removal is sent.
        super.moveFeedToCategory(feed, from, to);

        // Only the first old parent is used; an empty from list throws
        // IndexOutOfBoundsException. No edit is sent when that parent is the root category,
        // compared ignoring case.
        final String firstParentId = from.get(0).getId();
        if(!firstParentId.equalsIgnoreCase(getRootCategoryId())) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("ac", "edit"));
            params.add(new NameValuePair("s", feed.getId()));
            params.add(new NameValuePair("r", firstParentId));  // remove that category
            params.add(OUTPUT_JSON);
            RequestHelper.postForm(this, "subscription/edit", params, true);
        }
    }

    @Override
    public void moveFeedToRoot(CategoryItem feed, List<CategoryItem> oldParents)
            throws IOException, HttpCallFailedException, JSONException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("ac", "edit"));
        params.add(new NameValuePair("s", feed.getId()));
        // Each parent adds its own "r" pair, so two old parents produce two pairs. An empty list
        // sends an edit that removes nothing.
        for (CategoryItem parent : oldParents)
            params.add(new NameValuePair("r", parent.getId()));  // remove every old parent category
        params.add(OUTPUT_JSON);
        RequestHelper.postForm(this, "subscription/edit", params, true);
    }

    @Override
    public String getApiUrl() {
        return API_URL;
    }

    @Override
    protected String getLoginUrl() {
        return LOGIN_URL;
    }
}
