/*
 * Adapts the Google Reader-style base to TheOldReader. It reads the login token from a JSON "Auth"
 * field and adjusts parsed articles' timestamps and titles. Marking a category read before an
 * article also marks that article read. It returns a fixed user id instead of making a request.
 */
package com.solralor.dailyfeed.api;

import com.solralor.dailyfeed.api.base.GoogleReaderRepositoryBase;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TheOldReaderRepository extends GoogleReaderRepositoryBase {
    private static final String LOGIN_URL = "https://theoldreader.com/accounts/ClientLogin";
    private static final String API_URL = "https://theoldreader.com/reader/api/0/";

    @Override
    public ApiEnum getApiEnum() {
        return ApiEnum.TheOldReader;
    }

    @Override
    protected String parseToken(String content) throws JSONException {
        JSONObject jsonObj = new JSONObject(content);
        // A login reply without an "Auth" key throws JSONException.
        return jsonObj.getString("Auth");
    }

    @Override
    protected Article parseArticle(JSONObject obj) throws JSONException {
        Article a = super.parseArticle(obj);

        // The value of crawlTimeMsec is multiplied by 1000 before it is stored, so 1500 is stored
        // as 1500000.
        final long articleTimestamp = obj.getLong("crawlTimeMsec");
        a.setTimestamp(articleTimestamp * 1000);

        // The title from the base parse is passed through the HTML helper's fromHtml, and the
        // resulting text replaces it.
        a.setTitle(getHtmlHelper().fromHtml(a.getTitle()).toString());

        return a;
    }

    // also explicitly marks that article as read
    @Override
    public void markCategoryItemAsReadBefore(String categoryId, String articleId, long timestamp)
            throws IOException, HttpCallFailedException, JSONException {
        super.markCategoryItemAsReadBefore(categoryId, articleId, timestamp);
        // This runs only after the base call returns, so an exception there leaves the article
        // unmarked.
        markArticlesAsRead(articleId);
    }

    @Override
    public String getApiUrl() {
        return API_URL;
    }

    @Override
    protected String getLoginUrl() {
        return LOGIN_URL;
    }

    @Override
    protected String retrieveUserId() throws IOException, HttpCallFailedException, JSONException {
        // dummy user id, no request is made
        return "-";
    }
}
