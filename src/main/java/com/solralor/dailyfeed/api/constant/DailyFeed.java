/*
 * Holds shared API constants: the root and starred category names, the root category color and
 * per-call result limits.
 */
package com.solralor.dailyfeed.api.constant;

public class DailyFeed {
	public static final String ROOT_CATEGORY_NAME = "Daily Feed";
	public static final int ROOT_CATEGORY_COLOR = 0xFF1565C0;
	public static final int FEED_SEARCH_RESULTS_PER_CALL = 100;
	public static final int ARTICLES_PER_CALL = 30;	
	public static final String STARRED_CATEGORY_NAME = "Starred";
}
