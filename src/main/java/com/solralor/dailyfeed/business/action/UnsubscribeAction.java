/*
 * Wraps one feed id, set by the constructor and changeable later through setFeedId.
 */
package com.solralor.dailyfeed.business.action;

public class UnsubscribeAction {
    private String feedId;

    public UnsubscribeAction(String feedId) {
        setFeedId(feedId);
    }

    /* Getters/setters */

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }
}
