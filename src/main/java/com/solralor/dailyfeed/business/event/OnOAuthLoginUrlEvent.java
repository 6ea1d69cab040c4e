package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.enumeration.ApiEnum;

/**
 * The url at which the user logs in to an OAuth service.
 */
public class OnOAuthLoginUrlEvent {
    private ApiEnum api;
    private String url;

    public OnOAuthLoginUrlEvent(ApiEnum api, String url) {
        setApi(api);
        setUrl(url);
    }

    /* Getters/Setters */

    public ApiEnum getApi() {
        return api;
    }

    public void setApi(ApiEnum api) {
        this.api = api;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
