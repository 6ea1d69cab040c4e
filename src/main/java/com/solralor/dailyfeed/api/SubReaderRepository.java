/*
 * Points the shared Google Reader-style base at SubReader by supplying its enum value, login URL
 * and API base URL; request building and response parsing come from the base.
 */
package com.solralor.dailyfeed.api;

import com.solralor.dailyfeed.api.base.GoogleReaderRepositoryBase;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;

public class SubReaderRepository extends GoogleReaderRepositoryBase {
    private static final String LOGIN_URL = "https://api.subreader.com/accounts/ClientLogin";
    private static final String API_URL = "https://api.subreader.com/reader/api/0/";

    @Override
    public ApiEnum getApiEnum() {
        return ApiEnum.SubReader;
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
