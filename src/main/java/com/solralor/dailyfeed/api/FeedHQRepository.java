/*
 * Configures the Google Reader style repository base for a second hosted service by returning its
 * enum value, API root and relative login path. The base class does all the request work.
 */
package com.solralor.dailyfeed.api;

import com.solralor.dailyfeed.api.base.GoogleReaderRepositoryBase;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;

public class FeedHQRepository extends GoogleReaderRepositoryBase {

	private static final String API_URL = "https://feedhq.org/api/0/";
	private static final String LOGIN_URL = "authentication.json";

	@Override
	public ApiEnum getApiEnum() {
		return ApiEnum.FeedHQ;
	}

	@Override
	protected String getLoginUrl() {
		return LOGIN_URL;
	}

	@Override
	public String getApiUrl() {
		return API_URL;
	}
}
