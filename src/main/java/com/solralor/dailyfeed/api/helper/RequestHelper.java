/*
 * Builds and runs blocking OkHttp calls for an ApiRepositoryBase, which supplies the client, the
 * base API URL and the auth headers. Each public call method builds a Request.Builder through the
 * matching build method, runs it with execute() and passes the response to verifyResponse, so
 * callers only get back successful responses. Relative URLs are appended to getApiUrl(), while the
 * methods ending in Url take an absolute URL. Every build path ends in buildBaseRequest, which
 * applies the server override, the query parameters and, when asked, the auth headers.
 */
package com.solralor.dailyfeed.api.helper;

import com.solralor.dailyfeed.api.base.ApiRepositoryBase;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RequestHelper
{
    public static final String UTF8 = "utf-8";
    /**
     * Media type for every JSON body, so the JSON string is sent as UTF-8 text.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Runs a GET on getApiUrl() + url and logs each stage at debug level. It throws
     * HttpCallFailedException for a status outside 200-299, and the caller gets the returned body
     * to read and close.
     */
    public static Response get(ApiRepositoryBase apiRepository, String url, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        LogHelper.getInstance().debug("RequestHelper", "get building request");
        Request.Builder request = buildGetRequest(apiRepository, url, addAuthHeaders, urlParameters);
        LogHelper.getInstance().debug("RequestHelper", "get request");
        // execute() blocks the calling thread until the response arrives or an IOException is
        // thrown.
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        LogHelper.getInstance().debug("RequestHelper", "get verifying response");
        verifyResponse(response);
        LogHelper.getInstance().debug("RequestHelper", "get return");
        return response;
    }

    /**
     * Sends json as the body of a POST to getApiUrl() + url, with urlParameters in the query
     * string.
     */
    public static Response postJson(ApiRepositoryBase apiRepository, String url, String json, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPostJsonRequest(apiRepository, url, json, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * Same as postJson, but absoluteUrl is used as given, without the getApiUrl() prefix.
     */
    public static Response postJsonUrl(ApiRepositoryBase apiRepository, String absoluteUrl, String json, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPostJsonUrlRequest(apiRepository, absoluteUrl, json, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * Sends the form entries URL-encoded as the POST body, while the varargs go into the query
     * string, not the body.
     */
    public static Response postForm(ApiRepositoryBase apiRepository, String url, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPostFormRequest(apiRepository, url, form, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * Absolute-URL form of postForm.
     */
    public static Response postFormUrl(ApiRepositoryBase apiRepository, String absoluteUrl, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPostFormUrlRequest(apiRepository, absoluteUrl, form, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * PUT has no absolute-URL variant, so url is always prefixed with getApiUrl().
     */
    public static Response putJson(ApiRepositoryBase apiRepository, String url, String json, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPutJsonRequest(apiRepository, url, json, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    public static Response putForm(ApiRepositoryBase apiRepository, String url, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildPutFormRequest(apiRepository, url, form, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * Sends a DELETE with no body, so parameters travel only in the query string.
     */
    public static Response delete(ApiRepositoryBase apiRepository, String url, boolean addAuthHeaders, NameValuePair... urlParameters) throws IOException, HttpCallFailedException
    {
        Request.Builder request = buildDeleteRequest(apiRepository, url, addAuthHeaders, urlParameters);
        Response response = apiRepository.getOkClient().newCall(request.build()).execute();
        verifyResponse(response);
        return response;
    }

    /**
     * Plain concatenation: a base of A/ and a url of feed give A/feed, so any slash between them
     * must come from one of the two strings.
     */
    public static Request.Builder buildGetRequest(ApiRepositoryBase apiRepository, String url, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        return buildBaseRequest(apiRepository, apiRepository.getApiUrl() + url, addAuthHeaders, urlParameters);
    }

    public static Request.Builder buildPostJsonRequest(ApiRepositoryBase apiRepository, String url, String json, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        return buildPostJsonUrlRequest(apiRepository, apiRepository.getApiUrl() + url, json, addAuthHeaders, urlParameters);
    }

    public static Request.Builder buildPostFormRequest(ApiRepositoryBase apiRepository, String url, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        return buildPostFormUrlRequest(apiRepository, apiRepository.getApiUrl() + url, form, addAuthHeaders, urlParameters);
    }

    public static Request.Builder buildPostJsonUrlRequest(ApiRepositoryBase apiRepository, String absoluteUrl, String json, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
    	return buildPostUrlRequest(apiRepository, absoluteUrl, RequestBody.create(JSON, json), addAuthHeaders, urlParameters);
    }

    public static Request.Builder buildPostFormUrlRequest(ApiRepositoryBase apiRepository, String absoluteUrl, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        // Each entry is added in list order and duplicates are kept, so two entries named tag
        // yield two tag fields. A null form list throws NullPointerException.
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        for (NameValuePair entry : form)
            formBody.add(entry.name, entry.value);
        return buildPostUrlRequest(apiRepository, absoluteUrl, formBody.build(), addAuthHeaders, urlParameters);
    }
    
    /**
     * Shared by the JSON and form POST paths. A null body leaves the builder on its default GET
     * method.
     */
    private static Request.Builder buildPostUrlRequest(ApiRepositoryBase apiRepository, String absoluteUrl, RequestBody requestBody, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        Request.Builder request = buildBaseRequest(apiRepository, absoluteUrl, addAuthHeaders, urlParameters);
        if (requestBody != null)
            request.post(requestBody);
        return request;
    }

    public static Request.Builder buildPutJsonRequest(ApiRepositoryBase apiRepository, String url, String json, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        return buildPutRequest(apiRepository, url, RequestBody.create(JSON, json), addAuthHeaders, urlParameters);
    }

    public static Request.Builder buildPutFormRequest(ApiRepositoryBase apiRepository, String url, List<NameValuePair> form, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        for (NameValuePair entry : form)
            formBody.add(entry.name, entry.value);
        return buildPutRequest(apiRepository, url, formBody.build(), addAuthHeaders, urlParameters);
    }
    
    /**
     * Unlike buildPostUrlRequest, this one adds the getApiUrl() prefix itself, so its callers pass
     * a relative url.
     */
    private static Request.Builder buildPutRequest(ApiRepositoryBase apiRepository, String url, RequestBody requestBody, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        Request.Builder request = buildBaseRequest(apiRepository, apiRepository.getApiUrl() + url, addAuthHeaders, urlParameters);
        if (requestBody != null)
            request.put(requestBody);
        return request;
    }

    public static Request.Builder buildDeleteRequest(ApiRepositoryBase apiRepository, String url, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        Request.Builder request = buildBaseRequest(apiRepository, apiRepository.getApiUrl() + url, addAuthHeaders, urlParameters);
        request.delete();
        return request;
    }

    public static Request.Builder buildBaseRequest(ApiRepositoryBase apiRepository, String url, boolean addAuthHeaders, NameValuePair... urlParameters)
    {
        // With the dailyfeed.server setting every request goes to that server instead, the original
        // host becoming the first path segment.
        if (System.getProperty("dailyfeed.server") != null)
            url = System.getProperty("dailyfeed.server") + "/" + url.replaceFirst("^https?://", "");
        HttpUrl.Builder urlValues = HttpUrl.parse(url).newBuilder();
        // addQueryParameter percent-encodes each name and value and appends them in order. A
        // repeated name gives a repeated parameter, and a null or empty varargs array adds none.
        if (urlParameters != null && urlParameters.length > 0)

        {
            for (NameValuePair entry : urlParameters)
                urlValues.addQueryParameter(entry.name, entry.value);
        }
        
        Request.Builder requestBuilder = new Request.Builder().url(urlValues.build());
        // The repository adds its own headers to the builder only when asked. With false, the
        // request goes out without them.
        if (addAuthHeaders)
            apiRepository.addAuthHeaders(requestBuilder);
        return requestBuilder;
    }

    /**
     * Any status outside 200-299 closes the body, which releases the connection, and throws
     * HttpCallFailedException with reason Unknown. The status code and the error body are not
     * passed on to the caller.
     */
    private static void verifyResponse(Response response) throws HttpCallFailedException, IOException
    {
        if (!response.isSuccessful()){
            response.body().close();
            throw new HttpCallFailedException(HttpCallFailedException.CallFailedReason.Unknown);
        }
    }

    private static String encode(String str) {
        if (!StringHelper.isEmpty(str)) {
            try {
                str = URLEncoder.encode(str, UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }
}
