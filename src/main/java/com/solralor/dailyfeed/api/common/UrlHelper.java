package com.solralor.dailyfeed.api.common;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlHelper {

    private static UrlHelper instance;

    private UrlHelper() {
    }

    public static UrlHelper getInstance() {
        if (instance == null) {
            instance = new UrlHelper();
        }
        return instance;
    }

    /**
     * The site's own favicon: "http://news.example/world" gives "http://news.example/favicon.ico".
     * Null when the url is null or names no host.
     */
    public String getFaviconUrl(String siteUrl) throws URISyntaxException {
        if (siteUrl == null) {
            return null;
        }
        URI uri = new URI(siteUrl);
        if (uri.getHost() == null) {
            return null;
        }
        return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), uri.getHost(), "/favicon.ico", null).toString();
    }

    /**
     * The decoded value of a query parameter, or null when the url does not have it.
     */
    public String getQueryParameter(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }
}
