/*
 * Wraps one ApiEnum value, which the constructor stores through setApi; a null value is kept
 * unchanged.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.enumeration.ApiEnum;

public class GetOAuthLoginUrlAction {
    private ApiEnum api;

    public GetOAuthLoginUrlAction(ApiEnum api) {
        setApi(api);
    }

    /* Getters/Setters */

    public ApiEnum getApi() {
        return api;
    }

    public void setApi(ApiEnum api) {
        this.api = api;
    }
}
