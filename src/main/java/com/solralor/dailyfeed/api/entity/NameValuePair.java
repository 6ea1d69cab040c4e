package com.solralor.dailyfeed.api.entity;

/**
 * One request parameter. A null value is sent as the bare name, as OkHttp's
 * HttpUrl.Builder.addQueryParameter does, and the services read that as absent.
 */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
