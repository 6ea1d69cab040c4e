/*
 * Holds two shared integer thresholds, both set to 10.
 */
package com.solralor.dailyfeed.constant;

public class DailyFeed {
    public static final int DISTANCE_TO_GET_MORE_ARTICLES = 10;

    public static final int MARK_AS_READ_COUNT_THRESHOLD = 10;
}
