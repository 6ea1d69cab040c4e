package com.solralor.dailyfeed.business.event;

/**
 * Sent once a feed was unsubscribed and dropped from the cache.
 */
public class OnUnsubscribedEvent {
    private String feedId;

    public OnUnsubscribedEvent(String feedId) {
        setFeedId(feedId);
    }

    /* Getters/Setters */

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }
}
